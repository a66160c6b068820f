/*
 * Plugs map objective data into the libGDX AssetManager as an asynchronous loader. loadAsync,
 * which the AssetManager runs off the render thread, fetches the whole map from the provider into
 * the data field. loadSync, which runs afterwards on the render thread, wraps that map in a
 * MapObjectiveDataWrapper. The file name and handle are never read, so the data does not come from
 * the asset file.
 */
package com.jalvera.game.client.assets

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.GdxRuntimeException
import com.jalvera.common.expeditions.MapObjectiveData
import com.jalvera.common.expeditions.MapObjectiveDataProvider
import com.jalvera.game.client.injector.ClientModule

class MapObjectiveDataLoader(resolver: FileHandleResolver) : AsynchronousAssetLoader<MapObjectiveDataWrapper, MapObjectiveDataLoader.Parameter>(resolver) {
    
    class Parameter : AssetLoaderParameters<MapObjectiveDataWrapper>()
    
    companion object {
        /**
         * Resolved once, when the companion is first initialised, and shared by every loader
         * instance.
         */
        private val MAP_OBJECTIVE_DATA_PROVIDER: MapObjectiveDataProvider = ClientModule.getMapObjectiveDataProvider()
    }
    
    /**
     * Hands the map from loadAsync to loadSync. It stays null if loadAsync threw, and loadSync
     * then fails with its own message.
     */
    private var data: Map<String, MapObjectiveData>? = null
    
    override fun loadAsync(manager: AssetManager, fileName: String, file: FileHandle, parameter: Parameter?) {
        try {
            data = MAP_OBJECTIVE_DATA_PROVIDER.get()
        } catch (e: Exception) {
            // Any provider exception is rethrown wrapped in an unchecked GdxRuntimeException.
            throw GdxRuntimeException(e)
        }
    }
    
    override fun loadSync(manager: AssetManager, fileName: String, file: FileHandle, parameter: Parameter?): MapObjectiveDataWrapper {
        val mapData = data ?: throw GdxRuntimeException("Map objective data was not loaded properly")
        return MapObjectiveDataWrapper(mapData)
    }
    
    /**
     * No dependencies are declared, so the AssetManager loads nothing else before this asset.
     */
    override fun getDependencies(fileName: String, file: FileHandle, parameter: Parameter?): Array<AssetDescriptor<Any>>? {
        return null
    }
}
