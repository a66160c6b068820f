/*
 * Builds a forum guide in BBCode of wild spawns on Hoenn maps and writes it to spawns.txt.
 * createSpawnGuide groups the spawn CSV rows by map name and passes them on with the map metadata.
 * createSpawnGuideForJvaloh walks the maps in ascending key order and, for each Hoenn map with
 * spawns, writes a title, a table header, one row per spawn and closing lines. Each spawn is
 * joined to species data by exact name and to EV yields by Pokédex number.
 */
package com.jalvera.common.scripts

import com.google.gson.Gson
import com.jalvera.common.data.EVYieldDataLoader
import com.jalvera.common.data.MapsMetadataLoader
import com.jalvera.common.data.PBOPokemonDataLoader
import com.jalvera.common.data.PokemonData
import com.jalvera.common.data.Yield
import com.jalvera.common.region.PBORegion
import com.jalvera.common.utils.loadCSVWithHeaders
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

const val spawnFileLocation = "pbo_spawns.csv"
const val mapCsvPath = "maps/maps.csv"

const val headerFormat = "[tr][td][b]Sprite[/b][/td][td][b]Pokemon[/b][/td][td][b]Rarity[/b][/td][td][b]Time[/b][/td][td][b]Method[/b][/td][td][b]Level[/b][/td][td][b]EV[/b][/td][/tr]"
/**
 * Takes seven values in column order: sprite URL, name, rarity, time, method, level and EV.
 */
const val dataFormat = "[tr][td][img]%s[/img][/td][td]%s[/td][td]%s[/td][td]%s[/td][td]%s[/td][td]%s[/td][td]%s[/td][/tr]"
const val titleFormat = "[b][size=150][color=#FDFD96]%s[/color][/size][/b]"
const val spriteFormat = "https://play.pokemonshowdown.com/sprites/ani/%s.gif"

fun createSpawnGuide() {
    val mapsToRegion = MapsMetadataLoader().get()

    val mapNameToSpawnData = mutableMapOf<String, MutableList<SpawnData>>()
    loadCSVWithHeaders(spawnFileLocation) {
        // Rows are appended as they are read, so each map keeps its spawns in CSV order.
        mapNameToSpawnData
                .computeIfAbsent(it.get("Map_Name")) { mutableListOf() }
                .add(SpawnData(it.get("Pokemon"), it.get("Type"), it.get("Level"), it.get("Time"), it.get("Rarity")))
    }
    createSpawnGuideForJvaloh(mapsToRegion, mapNameToSpawnData)
}

private fun Set<Yield>.toReadableString(): String {
    // Uses the default ", " separator, so two yields read as "ev NAME, ev NAME".
    return this.joinToString { "${it.ev} ${it.statType.name}" }
}

fun createSpawnGuideForJvaloh(
    mapsToRegion: Map<Int, MapsMetadataLoader.MapMetaData>,
    mapNameToSpawnData: Map<String, List<SpawnData>>
) {
    val evData = EVYieldDataLoader().get()
    val pokemonData: Map<Int, PokemonData> = PBOPokemonDataLoader(Gson()).get()

    val csvLines = mutableListOf<String>()
    val s: MutableSet<String> = mutableSetOf()
    // toSortedMap orders maps by their Int key, so tables appear in ascending id order.
    mapsToRegion.toSortedMap().values.forEach { map ->
        // Only Hoenn
        if (map.region == PBORegion.HOENN) {
            // The set s makes sure a map name shared by several ids gets only one table.
            if (mapNameToSpawnData.containsKey(map.name) && !s.contains(map.name)) {
                s.add(map.name)
                csvLines.add(String.format(titleFormat, map.name))
                csvLines.add("[table]")
                csvLines.add(String.format(headerFormat))
                mapNameToSpawnData[map.name]!!.forEach { spawnData ->
                    println(spawnData)

                    // first throws if no species name matches exactly, with case counted, which
                    // ends the run before any file is written.
                    val species = pokemonData.values.first { it.name == spawnData.name }
                    // A species with no EV entry gets an empty EV cell.
                    val yields  = evData[species.pokedexNumber]?.yields ?: emptySet()
                    val imageUrl = String.format(spriteFormat, species.showdownId)
                    val formattedLine = String.format(
                        dataFormat,
                        imageUrl,
                        spawnData.name,
                        spawnData.rarity,
                        spawnData.time,
                        spawnData.type,
                        spawnData.levelRange,
                        yields.toReadableString()
                    )
                    csvLines.add(formattedLine)
                }
                csvLines.add("[/table]")
                // Two blank lines separate each table from the next title.
                csvLines.add("")
                csvLines.add("")
            }
        }
    }
    // CREATE_NEW makes the write fail if spawns.txt already exists.
    Files.write(Paths.get("spawns.txt"), csvLines, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW)
}

fun main() {
    createSpawnGuide()
}
