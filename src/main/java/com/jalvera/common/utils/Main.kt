/*
 * Reads a spawn CSV and adds to each row the EV yields and a Halloween-form sprite link taken from
 * loaded Pokémon data. It then groups the rows by location and renders them as BBCode tables. main
 * loads the EV data, and processCsv parses and groups the rows. processCsv passes the grouped map
 * and its name lookup to buildBbCodeOutput, and main prints the resulting string. urlExists is a
 * standalone HEAD check.
 */
package com.jalvera.common.utils

import com.google.gson.Gson
import com.jalvera.common.data.EVYieldData
import com.jalvera.common.data.EVYieldDataLoader
import com.jalvera.common.data.PBOPokemonDataLoader
import com.jalvera.common.data.PokemonData
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths
import java.util.Locale

@Throws(IOException::class)
fun main() {
    val csvFilePath = Paths.get("scripts/pbo_spawns.csv").toFile()
    // EV yields are keyed by Pokédex number, and processCsv looks them up with each matched
    // Pokémon's pokedexNumber.
    val output = processCsv(csvFilePath, EVYieldDataLoader().get())
    println(output)
}

@Throws(IOException::class)
fun processCsv(file: File, evYieldData: Map<Int, EVYieldData>): String {
    // The lookup is keyed by display name; if two entries share a name, toMap keeps the later one.
    val pokemonDataLookup: Map<String, PokemonData> =
        PBOPokemonDataLoader(Gson()).get().map { it.value.name to it.value }.toMap()

    // mutableMapOf keeps insertion order, so location tables appear in the order each location
    // first occurs in the file.
    val locations = mutableMapOf<String, MutableList<Map<String, String>>>()

    // The first line is the header and is dropped.
    var isFirstLine = true
    file.forEachLine { line ->
        if (isFirstLine) {
            isFirstLine = false
            return@forEachLine
        }

        val columns = line.split(",").map { it.trim() }
        // Rows need at least seven columns even though only six are read, so a row of six fields
        // ending in a time is skipped, as is a line of only commas.
        if (columns.size < 7 || columns.all { it.isBlank() }) return@forEachLine

        val location = columns[0]
        val pokemon = columns[1]
        val method = columns[2]
        val rarity = columns[3]
        val level = columns[4]
        val time = columns[5]

        val pokemonData = pokemonDataLookup[pokemon]

        // Each yield becomes statType: ev, joined by comma and space; the value is N/A when the
        // name, its Pokédex entry or its yields is missing.
        val evInfo = if (pokemonData != null) {
            // Get EVs for the base form
            val expYieldEntry = evYieldData[pokemonData.pokedexNumber]
            expYieldEntry?.yields?.joinToString(", ") { "${it.statType}: ${it.ev}" } ?: "N/A"
        } else "N/A"

        // Column 11 optionally names a Halloween form and is read only when the row has at least
        // twelve columns.
        val halloweenFormName = if (columns.size > 11 && columns[11].isNotBlank()) columns[11] else null

        // N/A when the form name is not in the lookup or the form has no showdownId.
        val halloweenFormUrl = if (halloweenFormName != null) {
            val halloweenForm = pokemonDataLookup[halloweenFormName]
            val showdownId = halloweenForm?.showdownId
            val generatedUrl = if (showdownId != null) "https://sprites.example/halloween/front/$showdownId.png" else null
            if (generatedUrl != null) generatedUrl else "N/A"
        } else "N/A"

        val spawnData = mapOf(
            "Pokemon" to pokemon,
            "Method" to method,
            "Rarity" to rarity,
            "Time" to time,
            "Level" to level,
            "EV" to evInfo,
            "Halloween Form" to halloweenFormUrl,
        )

        locations.getOrPut(location) { mutableListOf() }.add(spawnData)
    }

    return buildBbCodeOutput(locations, pokemonDataLookup)
}

/**
 * Emits a title, then for each location a heading and a table whose header cells follow the same
 * order as each spawn row's cells.
 */
fun buildBbCodeOutput(locations: Map<String, List<Map<String, String>>>, pokemonDataByName: Map<String, PokemonData>): String {
    val spriteBaseUrl = "https://play.pokemonshowdown.com/sprites/ani/"
    val halloweenSpriteBaseUrl = "https://sprites.example/halloween/front/"

    val bbCodeOutput = StringBuilder()

    // Add global title at the beginning
    bbCodeOutput.append("[color=#EC9707][b][size=200]Sinnoh Spawns and Locations[/color][/size]\n\n")

    for ((location, spawns) in locations) {
        // This goes to stdout while building, so main shows these lines before the BBCode.
        println("location: $location")

        // Add location name (bold, bigger, light yellow)
        bbCodeOutput.append("[b][size=150][color=#FDFD96]$location[/color][/size][/b]\n") // Light yellow

        // Add table for this location
        bbCodeOutput.append("[table]\n")

        // Add table headers
        bbCodeOutput.append("[tr][td][b]Sprite[/b][/td][td][b]Pokemon[/b][/td][td][b]Rarity[/b][/td][td][b]Time[/b][/td][td][b]Method[/b][/td][td][b]Level[/b][/td][td][b]EV[/b][/td][td][b]Halloween Form[/b][/td][/tr]\n")

        // Add rows for each spawn
        for (spawn in spawns) {
            // Locale.ROOT keeps the lowercased sprite file name independent of the default locale.
            val pokemon = spawn["Pokemon"]?.lowercase(Locale.ROOT) ?: ""
            val spriteUrl = "$spriteBaseUrl$pokemon.gif"
            // Spawn names missing from the lookup fall back to the standard animated sprite.
            val halloweenSpriteUrl = "$halloweenSpriteBaseUrl${pokemonDataByName[spawn["Pokemon"]!!]?.showdownId}.png"

            // Ensure only one image is displayed
            val spriteImage = if (pokemonDataByName[spawn["Pokemon"]!!]?.isHalloween != true) {
                "[img]$spriteUrl[/img]"
            } else {
                "[img]$halloweenSpriteUrl[/img]"
            }

            // Format the Halloween form URL and check if it's 'N/A'
            val halloweenFormUrl = spawn["Halloween Form"] ?: "N/A"
            // Only a real link is wrapped in a 43-pixel image tag; otherwise the cell shows N/A.
            val halloweenFormImage = if (halloweenFormUrl != "N/A") "[img width=43 height=43]$halloweenFormUrl[/img]" else "N/A"

            bbCodeOutput.append("[tr][td]${spriteImage}[/td][td]${spawn["Pokemon"]}[/td][td]${spawn["Rarity"]}[/td][td]${spawn["Time"]}[/td][td]${spawn["Method"]}[/td][td]${spawn["Level"]}[/td][td]${spawn["EV"]}[/td][td]$halloweenFormImage[/td][/tr]\n")
        }

        // End the table for this location
        bbCodeOutput.append("[/table]\n\n") // Two newlines after the table for spacing
    }

    return bbCodeOutput.toString()
}

/**
 * Sends a HEAD request with one-millisecond connect and read timeouts; it returns true only for
 * status 200, and any exception, timeouts included, gives false.
 */
fun urlExists(url: String): Boolean {
    return try {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"
            connectTimeout = 1
            readTimeout = 1
        }
        val responseCode = connection.responseCode
        connection.disconnect()
        responseCode == 200
    } catch (e: Exception) {
        false
    }
}
