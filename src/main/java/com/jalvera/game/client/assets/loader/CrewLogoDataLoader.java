/*
 * Adapts the common-data crew logo loader to AssetManager. loadAsync pulls an integer-keyed map of
 * CrewLogoData, and loadSync wraps it in a CrewLogoDataWrapper. The asset path, file handle and
 * parameters are not used.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.jalvera.common.data.CrewLogoData;
import com.jalvera.game.client.assets.data.CrewLogoDataWrapper;
import com.jalvera.game.client.injector.ClientModule;

import java.util.Map;

public class CrewLogoDataLoader extends AsynchronousAssetLoader<CrewLogoDataWrapper, CrewLogoDataLoader.Parameter> {
    /**
     * Fully qualified because the common-data class shares this loader's simple name. The instance
     * comes from ClientModule once, at class initialisation.
     */
    private static final com.jalvera.common.data.CrewLogoDataLoader LOADER = ClientModule.getInstance(com.jalvera.common.data.CrewLogoDataLoader.class);
    private Map<Integer, CrewLogoData> data;

    public CrewLogoDataLoader(InternalFileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String s, FileHandle fileHandle, Parameter parameter) {
        return null;
    }

    @Override
    public void loadAsync(AssetManager assetManager, String s, FileHandle fileHandle, Parameter parameter) {
        // Unlike the other data loaders there is no try block here, so any unchecked exception
        // from get propagates unwrapped.
        data = LOADER.get();
    }

    @Override
    public CrewLogoDataWrapper loadSync(AssetManager assetManager, String s, FileHandle fileHandle, Parameter parameter) {
        return new CrewLogoDataWrapper(data);
    }

    public static class Parameter extends AssetLoaderParameters<CrewLogoDataWrapper> {
    }
}
