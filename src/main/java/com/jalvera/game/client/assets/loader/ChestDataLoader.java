/*
 * Builds the surprise chest table for AssetManager, keyed by integer, from a SurpriseChestLoader
 * fed with the injected Gson and an item lookup. getDependencies declares the item CSV asset, so
 * the manager loads the ItemDataWrapper first. loadAsync then reads that wrapper, resolves chest
 * contents through it and stores the map that loadSync wraps.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.google.gson.Gson;
import com.jalvera.common.chest.SurpriseBox;
import com.jalvera.common.chest.SurpriseChestLoader;
import com.jalvera.common.data.ItemData;
import com.jalvera.game.client.assets.data.ChestDataWrapper;
import com.jalvera.game.client.assets.data.ItemDataWrapper;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * Loads the surprise chest data.
 */
public class ChestDataLoader extends AsynchronousAssetLoader<ChestDataWrapper, ChestDataLoader.Parameter> {

    private Map<Integer, SurpriseBox> surpriseBoxMap;
    private final Gson gson;

    ChestDataLoader(FileHandleResolver resolver, Gson gson) {
        super(resolver);
        this.gson = gson;
    }

    @Override
    public void loadAsync(AssetManager assetManager, String s, FileHandle fileHandle, Parameter parameter) {
        // Works only because ITEMS is declared as a dependency below, since AssetManager.get
        // throws if that asset has not been loaded yet.
        ItemDataWrapper itemDataWrapper = assetManager.get(AssetLoader.ITEMS, ItemDataWrapper.class);

        // Adapts item lookups by id to the Kotlin function type that SurpriseChestLoader expects.
        // Each call goes straight to ItemDataWrapper.getItem.
        Function1<Integer, ItemData> idFunction = new Function1<Integer, ItemData>() {
            @Override
            public ItemData invoke(Integer itemId) {
                return itemDataWrapper.getItem(itemId);
            }
        };

        SurpriseChestLoader surpriseChestLoader = new SurpriseChestLoader(gson, idFunction);
        surpriseBoxMap = surpriseChestLoader.get();
    }

    @Override
    public ChestDataWrapper loadSync(AssetManager assetManager, String s, FileHandle fileHandle, Parameter parameter) {
        return new ChestDataWrapper(surpriseBoxMap);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String s, FileHandle fileHandle, Parameter parameter) {
        Array<AssetDescriptor> assetDescriptors = new Array<>();
        assetDescriptors.add(new AssetDescriptor(AssetLoader.ITEMS, ItemDataWrapper.class));
        return assetDescriptors;
    }

    static class Parameter extends AssetLoaderParameters<ChestDataWrapper> {
    }
}
