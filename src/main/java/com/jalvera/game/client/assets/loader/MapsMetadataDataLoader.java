/*
 * Builds map metadata for the AssetManager without reading the requested file. loadAsync, on the
 * manager's background thread, combines data from the shared MapsMetadataLoader with map-name
 * translations for each non-English language, and loadSync hands back the result. The wrapper sits
 * in an instance field between those two calls, so they must run as a pair for one asset.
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
import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.utils.LanguageKeys;
import com.jalvera.game.client.assets.data.MapMetadataDataWrapper;
import com.jalvera.game.client.injector.ClientModule;

import java.io.IOException;

public class MapsMetadataDataLoader extends AsynchronousAssetLoader<MapMetadataDataWrapper, MapsMetadataDataLoader.Parameter> {

    /**
     * Resolved once from ClientModule when the class loads, and shared by every instance.
     */
    private static final MapsMetadataLoader LOADER = ClientModule.getInstance(MapsMetadataLoader.class);

    private MapMetadataDataWrapper mapMetadataDataWrapper;

    MapsMetadataDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        try {
            // The asset name and file are ignored; the result depends only on LOADER and the
            // translation CSVs.
            mapMetadataDataWrapper = new MapMetadataDataWrapper(LOADER.get(), loadMapNameTranslations());
        } catch (IOException e) {
            // An IOException from either source becomes a GdxRuntimeException, which the manager
            // reports as a failed load.
            throw new GdxRuntimeException("Could not load map metadata.", e);
        }
    }

    @Override
    public MapMetadataDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        return mapMetadataDataWrapper;
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
        // Returning null means there are no dependencies to load first.
        return null;
    }

    private ObjectMap<String, ObjectMap<String, String>> loadMapNameTranslations() {
        ObjectMap<String, ObjectMap<String, String>> translations = new ObjectMap<>();

        // Reads one CSV per language key into the same outer map through PokemonDataLoader's
        // helper; for example, a key of de reads assets/i18n/maps_de.csv.
        for (String language : LanguageKeys.INSTANCE.getNON_ENGLISH()) {
            String path = "assets/i18n/maps_" + language + ".csv";
            PokemonDataLoader.loadTranslationData(translations, language, path);
        }

        return translations;
    }

    public static class Parameter extends AssetLoaderParameters<MapMetadataDataWrapper> {

    }
}
