/*
 * Loads pickaxe skin data for the AssetManager by wrapping the result of an injected common-data
 * loader in a PickaxeSkinDataWrapper. getDependencies makes the manager load the items CSV as an
 * ItemDataWrapper before this asset. loadAsync then builds the wrapper into an instance field, and
 * loadSync returns that same object.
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
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.PickaxeSkinDataWrapper;
import com.jalvera.game.client.injector.ClientModule;

import kotlin.jvm.functions.Function1;

public class PickaxeSkinDataLoader extends AsynchronousAssetLoader<PickaxeSkinDataWrapper, PickaxeSkinDataLoader.Parameter> {
    /**
     * Fully qualified because it has the same simple name as this class. It is resolved from the
     * injector when the class is initialised.
     */
    private static final com.jalvera.common.data.PickaxeSkinDataLoader LOADER = ClientModule.getInstance(com.jalvera.common.data.PickaxeSkinDataLoader.class);

    PickaxeSkinDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    private PickaxeSkinDataWrapper pickaxeSkinDataWrapper;

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        // This fetch relies on getDependencies listing the same path and type. Without that entry
        // the asset would not be loaded yet, and AssetManager.get would throw.
        final ItemDataWrapper itemDataWrapper = manager.get("assets/data/items.csv", ItemDataWrapper.class);
        Function1<String,ItemData> itemDataFun = new Function1<String, ItemData>() {
            @Override
            public ItemData invoke(String itemName) {
                return itemDataWrapper.getItem(itemName);
            }
        };

        this.pickaxeSkinDataWrapper = new PickaxeSkinDataWrapper(LOADER.get());
    }

    @Override
    public PickaxeSkinDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        // Returns the object built in loadAsync, so it is null if loadAsync has not run.
        return pickaxeSkinDataWrapper;
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
        Array<AssetDescriptor> descriptors = new Array<>();
        descriptors.add(new AssetDescriptor("assets/data/items.csv", ItemDataWrapper.class));

        return descriptors;
    }

    public static class Parameter extends AssetLoaderParameters<PickaxeSkinDataWrapper> {
    }
}
