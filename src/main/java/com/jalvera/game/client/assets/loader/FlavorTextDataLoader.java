/*
 * Supplies the flavor text asset by wrapping what a shared flavor text loader returns. The
 * wrapping happens in loadAsync off the render thread, and loadSync hands back the stored wrapper.
 * getDependencies makes the AssetManager load the item data from items.csv before this asset.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.jalvera.game.client.assets.data.FlavorTextDataWrapper;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.injector.ClientModule;

public class FlavorTextDataLoader extends AsynchronousAssetLoader<FlavorTextDataWrapper, FlavorTextDataLoader.Parameter> {

    private static final com.jalvera.common.data.FlavorTextDataLoader LOADER = ClientModule.getFlavorTextDataLoader();

    /**
     * Holds the result of loadAsync until loadSync returns it, so one load must complete before
     * the next begins.
     */
    private FlavorTextDataWrapper wrapper;

    FlavorTextDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        wrapper = new FlavorTextDataWrapper(LOADER.get());
    }

    @Override
    public FlavorTextDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        return wrapper;
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
        Array<AssetDescriptor> descriptors = new Array<>();
        // The AssetManager identifies assets by path and type, so these must match the item data
        // load elsewhere for both to refer to the same asset.
        descriptors.add(new AssetDescriptor<>("assets/data/items.csv", ItemDataWrapper.class));
        return descriptors;
    }

    public static class Parameter extends AssetLoaderParameters<FlavorTextDataWrapper> {

    }

}
