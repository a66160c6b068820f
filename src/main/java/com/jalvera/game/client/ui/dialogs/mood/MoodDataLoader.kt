/*
 * Loads the mood pack CSV as a libGDX asynchronous asset and resolves each row's optional item
 * name against the item table that is already loaded. getDependencies makes the AssetManager load
 * "assets/data/items.csv" first, so loadAsync can fetch it with manager.get. loadAsync parses the
 * file into a map keyed by pack id and stores the result in a field. loadSync later returns that
 * field as a MoodDataWrapper.
 */
package com.jalvera.game.client.ui.dialogs.mood

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Array
import com.jalvera.game.client.assets.data.ItemDataWrapper
import java.io.InputStreamReader
import javax.inject.Inject
import org.apache.commons.csv.CSVFormat

class MoodDataLoader @Inject constructor(resolver: FileHandleResolver) : AsynchronousAssetLoader<MoodDataWrapper, MoodDataLoader.Parameter>(resolver) {
    /**
     * loadAsync writes this field and loadSync reads it, so loadSync must run after loadAsync for
     * the same load.
     */
    private lateinit var moodPackData: MoodDataWrapper

    override fun loadAsync(manager: AssetManager, fileName: String?, file: FileHandle, parameter: Parameter?) {
        val itemDataWrapper: ItemDataWrapper = manager.get("assets/data/items.csv")
        moodPackData = getMoodPackData(itemDataWrapper, file)
    }

    override fun loadSync(manager: AssetManager?, fileName: String?, file: FileHandle?, parameter: Parameter?): MoodDataWrapper {
        return moodPackData
    }

    private fun getMoodPackData(itemDataWrapper: ItemDataWrapper, file: FileHandle): MoodDataWrapper {
        val moodMap = mutableMapOf<Int, MoodPackData>()
        InputStreamReader(file.read(), Charsets.UTF_8).use {
            val parse = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(it)
            parse.forEach {
                val packId = it["Pack ID"].toInt()
                // An empty "Item Name" cell gives a null item id; any other value must be a name
                // the item table knows.
                val itemId = it["Item Name"].let { itemName -> if (itemName.isNotEmpty()) itemDataWrapper.getItem(itemName).itemId else null }
                // Rows with the same pack id overwrite each other, so the last such row wins.
                MoodPackData(itemId, packId, it["Display Name"].toString(), it["Premium"].toBoolean(), it["Requires Base"].toBoolean())
                        .let { moodPackData -> moodMap[packId] = moodPackData }
            }
        }
        return MoodDataWrapper(moodMap)
    }

    class Parameter : AssetLoaderParameters<MoodDataWrapper>()

    override fun getDependencies(fileName: String?, file: FileHandle?, parameter: Parameter?): Array<AssetDescriptor<Any>> {
        return Array<AssetDescriptor<Any>>().also { it.add(AssetDescriptor("assets/data/items.csv", ItemDataWrapper::class.java) as AssetDescriptor<Any>) }
    }
}
