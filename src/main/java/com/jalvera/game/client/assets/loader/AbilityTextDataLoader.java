/*
 * Supplies ability text data to libGDX's AssetManager as an AbilityTextDataWrapper. The background
 * loadAsync step pulls the whole map from a shared AbilityDataLoader, and the later loadSync step
 * wraps that map. The two calls must therefore run in that order for the same asset.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.jalvera.common.data.AbilityDataLoader;
import com.jalvera.common.data.AbilityTextData;
import com.jalvera.game.client.assets.data.AbilityTextDataWrapper;
import com.jalvera.game.client.injector.ClientModule;

import java.util.Map;

public class AbilityTextDataLoader extends AsynchronousAssetLoader<AbilityTextDataWrapper, AbilityTextDataLoader.Parameter> {
    /**
     * Fetched from ClientModule once, when this class is initialised, and shared by every
     * instance.
     */
    private static final AbilityDataLoader ABILITY_DATA_LOADER = ClientModule.getAbilityDataLoader();
    private Map<String, AbilityTextData> data;

    AbilityTextDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager assetManager, String s, FileHandle fileHandle, Parameter parameter) {
        try {
            // The requested path and file handle are ignored, and the map always comes from the
            // shared loader. Any failure is rethrown as a GdxRuntimeException so the asset manager
            // reports it as a load error.
            data = ABILITY_DATA_LOADER.get();
        } catch (Exception error) {
            throw new GdxRuntimeException(error);
        }
    }

    @Override
    public AbilityTextDataWrapper loadSync(AssetManager assetManager, String s, FileHandle fileHandle, Parameter parameter) {
        return new AbilityTextDataWrapper(data);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String s, FileHandle fileHandle, Parameter parameter) {
        return null;
    }

    static class Parameter extends AssetLoaderParameters<AbilityTextDataWrapper> {
    }
}
