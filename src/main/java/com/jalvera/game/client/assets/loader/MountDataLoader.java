/*
 * Builds mount data for the AssetManager from the shared common mount loader plus mount box data
 * that looks items up by name. getDependencies makes items.csv load first. loadAsync then reads
 * that item data and builds the wrapper into an instance field, and loadSync returns it; the
 * requested file name plays no part.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.mount.MountBoxDataLoader;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.MountDataWrapper;
import com.jalvera.game.client.injector.ClientModule;

import kotlin.jvm.functions.Function1;

public class MountDataLoader extends AsynchronousAssetLoader<MountDataWrapper, MountDataLoader.Parameter> {
    /**
     * Fully qualified because this class has the same simple name; resolved once from
     * ClientModule.
     */
    private static final com.jalvera.common.data.MountDataLoader LOADER =
            ClientModule.getInstance(com.jalvera.common.data.MountDataLoader.class);

    private MountDataWrapper mountDataWrapper;

    MountDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        // Already loaded at this point, because getDependencies declared this asset and the
        // manager finishes dependencies before calling loadAsync.
        final ItemDataWrapper itemDataWrapper = manager.get("assets/data/items.csv", ItemDataWrapper.class);

        // Adapts the item wrapper to the Kotlin function type that MountBoxDataLoader expects: an
        // item name goes in, and getItem's result comes out.
        Function1<String, ItemData> itemDataFun = new Function1<String, ItemData>() {
            @Override
            public ItemData invoke(String itemName) {
                return itemDataWrapper.getItem(itemName);
            }
        };
        // Both sources are read here, in the background step, so loadSync only has to return the
        // stored wrapper.
        mountDataWrapper = new MountDataWrapper(
                LOADER.get(),
                new MountBoxDataLoader(itemDataFun).get());
    }

    @Override
    public MountDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        return mountDataWrapper;
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
        // Declaring items.csv here is what lets loadAsync call manager.get on it.
        Array<AssetDescriptor> descriptors = new Array<>();
        descriptors.add(new AssetDescriptor<>("assets/data/items.csv", ItemDataWrapper.class));

        return descriptors;
    }

    public static class Parameter extends AssetLoaderParameters<MountDataWrapper> {
    }
}
