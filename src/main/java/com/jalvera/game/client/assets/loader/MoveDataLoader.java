/*
 * Builds the client's move lookup tables for the libGDX AssetManager from the move data returned
 * by an injected provider; the asset file passed in is not read. The manager calls loadAsync
 * first, which fills three maps held in instance fields. loadSync then hands those same maps to a
 * new MoveListDataWrapper, so it depends on that order. getDependencies returns null, so no other
 * asset has to load first.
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
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.ShowdownMoveData;
import com.jalvera.common.data.ShowdownMoveDataProvider;
import com.jalvera.game.client.assets.data.MoveListDataWrapper;
import com.jalvera.game.client.injector.ClientModule;

import java.util.HashMap;
import java.util.Map;

public class MoveDataLoader extends AsynchronousAssetLoader<MoveListDataWrapper, MoveDataLoader.Parameter> {
    /**
     * Resolved once, when the class is initialised, so the injector must be ready before this
     * loader class is first used.
     */
    private static final ShowdownMoveDataProvider SHOWDOWN_MOVE_DATA_PROVIDER = ClientModule.getInstance(ShowdownMoveDataProvider.class);

    private Map<String, MoveListDataWrapper.MoveData> moveDataMap;

    MoveDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    private Map<Integer, ShowdownMoveData> moveData;
    private Map<String, PokemonType> moveTypeData;

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        Map<Integer, ShowdownMoveData> showdownMoveDataMap = SHOWDOWN_MOVE_DATA_PROVIDER.get();
        // New maps are made on each load, so a second load replaces the previous tables rather
        // than adding to them.
        this.moveData = new HashMap<>();
        this.moveTypeData = new HashMap<>();
        this.moveDataMap = new HashMap<>();

        try {
            for (Map.Entry<Integer, ShowdownMoveData> moveDataEntry : showdownMoveDataMap.entrySet()) {
                final int moveId = moveDataEntry.getKey();
                final String moveName = moveDataEntry.getValue().getName();
                final PokemonType moveType = moveDataEntry.getValue().getType();

                this.moveData.put(moveId, moveDataEntry.getValue());
                // Both name-keyed maps are keyed by move name. If two moves share a name, the one
                // met later in the provider's iteration order is the one kept.
                this.moveTypeData.put(moveName, moveType);
                this.moveDataMap.put(moveName, new MoveListDataWrapper.MoveData(moveDataEntry.getValue()));
            }
        } catch (Exception e) {
            // Any failure while copying the entries is rethrown as a libGDX runtime exception, so
            // the AssetManager sees it as a load failure.
            throw new GdxRuntimeException(e);
        }
    }

    @Override
    public MoveListDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        return new MoveListDataWrapper(this.moveData, this.moveTypeData, this.moveDataMap);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
        return null;
    }

    static class Parameter extends AssetLoaderParameters<MoveListDataWrapper> {
    }
}
