/*
 * Reads the expedition mapping JSON and parses it with Gson into atlases, then flattens each
 * atlas's expeditions into a set keyed by atlas name. Every call to get re-reads and re-parses the
 * file.
 */
package com.jalvera.common.expeditions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MapExpeditionsDataProvider @Inject constructor(
    private val gson: Gson,
) :
    MappedDataLoader<String, Set<MapExpeditionData>> {
    override fun get(): Map<String, Set<MapExpeditionData>> {
        val mapMappingFile: String =
            getResourceAsStream("expeditions/map_item_mapping.json").bufferedReader()
                .use { it.readText() }

        // TypeToken keeps the List element type, which erasure would otherwise lose, so Gson
        // builds AtlasExpedition objects.
        val atlasExpeditions: List<AtlasExpedition> = gson.fromJson<List<AtlasExpedition>>(
            mapMappingFile,
            object : TypeToken<List<AtlasExpedition>>() {}.type,
        )

        // LinkedHashMap keeps atlases in file order. Atlases with the same name merge into one
        // set, and each HashSet holds only one copy of expeditions equal in all four fields.
        val toReturn: MutableMap<String, MutableSet<MapExpeditionData>> = LinkedHashMap();
        atlasExpeditions.forEach { atlas ->
            atlas.expeditions.forEach { expedition ->
                toReturn.computeIfAbsent(atlas.atlasName) { _ -> HashSet() }.add(
                    MapExpeditionData(
                        atlas.atlasName,
                        expedition.mapItemName,
                        expedition.mapName,
                        expedition.objectives
                    )
                )
            }
        }
        return toReturn
    }
}

/**
 * Prints the parsed map when run on its own.
 */
fun main() {
    val get = MapExpeditionsDataProvider(Gson()).get()
    println(get)
}
