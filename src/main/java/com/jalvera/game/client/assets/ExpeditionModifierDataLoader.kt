/*
 * Loads the expedition prefix and suffix tables as a libGDX asset. The AssetManager calls
 * loadAsync on a worker thread, which takes both maps from providers fetched once from
 * ClientModule and stores them in loader fields. It then calls loadSync, which wraps them in an
 * ExpeditionModifierDataWrapper. The given file name and handle are never read, and the two fields
 * carry state between the phases, so loadSync depends on loadAsync having run first.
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
import com.jalvera.common.expeditions.PrefixData
import com.jalvera.common.expeditions.SuffixData
import com.jalvera.game.client.injector.ClientModule

class ExpeditionModifierDataLoader(resolver: FileHandleResolver) :
    AsynchronousAssetLoader<ExpeditionModifierDataWrapper, ExpeditionModifierDataLoader.Parameter>(resolver) {

    /**
     * Written by loadAsync and read by loadSync; null here means the async phase stored nothing.
     */
    private var prefixData: Map<String, PrefixData>? = null
    private var suffixData: Map<String, SuffixData>? = null

    override fun loadAsync(
        manager: AssetManager,
        fileName: String,
        file: FileHandle,
        parameter: Parameter?
    ) {
        try {
            prefixData = PREFIX_DATA_PROVIDER.get()
            suffixData = SUFFIX_DATA_PROVIDER.get()
        } catch (e: Exception) {
            // Rethrowing as GdxRuntimeException lets the AssetManager report a provider failure as
            // this asset's load error.
            throw GdxRuntimeException(e)
        }
    }

    override fun loadSync(
        manager: AssetManager,
        fileName: String,
        file: FileHandle,
        parameter: Parameter?
    ): ExpeditionModifierDataWrapper {
        val prefix = prefixData ?: throw GdxRuntimeException("Prefix data was not loaded properly")
        val suffix = suffixData ?: throw GdxRuntimeException("Suffix data was not loaded properly")
        return ExpeditionModifierDataWrapper(prefix, suffix)
    }

    /**
     * Returning null declares no dependencies, so the manager loads nothing else before this
     * asset.
     */
    override fun getDependencies(
        fileName: String,
        file: FileHandle,
        parameter: Parameter?
    ): Array<AssetDescriptor<Any>>? = null

    class Parameter : AssetLoaderParameters<ExpeditionModifierDataWrapper>()

    companion object {
        /**
         * Created once, when the companion is initialized, and shared by every loader instance;
         * get() runs again on each load.
         */
        private val PREFIX_DATA_PROVIDER = ClientModule.getPrefixDataProvider()
        private val SUFFIX_DATA_PROVIDER = ClientModule.getSuffixDataProvider()
    }
}
