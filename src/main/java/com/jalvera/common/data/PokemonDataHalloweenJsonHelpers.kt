/*
 * Adds new named forms of an existing Pokémon to the data set and writes the whole set back out as
 * pretty-printed JSON. Each builder reloads the full list through PBOPokemonDataLoader, keys it by
 * showdownId, copies the base entry's stats, moves and abilities into a new PokemonData with the
 * next free pokedex number, then sorts and rewrites the file. canCreateForm is a read-only
 * pre-check, and main runs canCreateForm then createForm for a hard-coded list of names.
 */
package com.jalvera.common.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/**
 * Returns true only when no loaded entry's name equals "$originalName-$suffix", ignoring case, so
 * "Mew" with "H4" is blocked by an existing "mew-h4".
 */
fun canCreateForm(originalName: String, suffix: String): Boolean {
    val pboPokemonDataLoader = PBOPokemonDataLoader(Gson())
    val pboPokemonByShowdownId = pboPokemonDataLoader.get().entries.associate { it.value.showdownId to it }
    return !(pboPokemonByShowdownId.values.any {
        it.value.name.equals("$originalName-$suffix", true) })
}

fun createForm(originalName: String, suffix: String, fileNameAndPath: String): PokemonData? {
    // The adapter is registered so that the Map<MachineType, Set<String>> field serializes the
    // same way it is read back by the loader.
    val gson = GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(object : TypeToken<Map<MachineType, Set<String>>>() {}.type, MachineTypeMapAdapter())
        .create()

    val pboPokemonDataLoader = PBOPokemonDataLoader(gson)

    val pboPokemonByShowdownId = pboPokemonDataLoader.get().entries.associate { it.value.showdownId to it }

    val toAdd = mutableListOf<PokemonData>()
    toAdd.addAll(pboPokemonDataLoader.get().values.toList())

    // New numbers start above the current maximum: if the highest is 1025 the form gets 1026. An
    // empty data set fails here with IllegalStateException.
    var pokedexNumberToStartFrom = (pboPokemonByShowdownId.values.maxByOrNull { it.value.pokedexNumber }?.value?.pokedexNumber
        ?: error("No max pokedex number found")) + 1

    // first throws NoSuchElementException if no entry has originalName. Inside apply, bare names
    // such as showdownId and stats are read from that base entry, and return exits createForm
    // itself.
    pboPokemonByShowdownId.values.first { it.value.name.equals(originalName, true) }.value.apply {
        if (pboPokemonByShowdownId.values.any { it.value.name.equals("$originalName-$suffix", true) }) {
            println("Form exists with name $originalName... Returning")
            return null
        }

        // Seasonal flags are derived from the suffix (e.g. H..H4, C/C2, E/E2, S/S2)
        val pokemonToAdd = PokemonData(
            pokedexNumberToStartFrom,
            nintendoPokedexNumber,
            "$showdownId${suffix.lowercase()}",
            "$name-$suffix",
            stats,
            type1,
            type2,
            weight,
            levelUpMoves,
            evoMoves,
            eggMoves,
            tutorMoves,
            illegalMoves,
            ability1,
            ability2,
            hiddenAbility,
            height.toString(),
            "",
            setOf(),
            tmMovesByMachineType,
            hmMoves,
            isMegaOrGmax,
            true,
            suffix.lowercase() == "h" || suffix.lowercase() == "h2" || suffix.lowercase() == "h3" || suffix.lowercase() == "h4",
            suffix.lowercase() == "c" || suffix.lowercase() == "c2",
            suffix.lowercase() == "e" || suffix.lowercase() == "e2",
            suffix.lowercase() == "s" || suffix.lowercase() == "s2",
        )

        toAdd.add(pokemonToAdd)

        // Links the base entry to the new form by showdownId, e.g. "mew" plus "h4" gives "mewh4".
        // The entry is looked up by name in toAdd, so the change is what gets serialized.
        toAdd.first { it.name.equals(originalName, true) }.otherFormes.add(pokemonToAdd.showdownId)

        if (toAdd.size > 1) {
            toAdd.sortBy { it.pokedexNumber }
        }

        val json = gson.toJson(toAdd)
        // CREATE plus TRUNCATE_EXISTING replaces the whole file with the full list, not just the
        // new form. The same JSON is then written to a second fixed location.
        Files.write(Paths.get(fileNameAndPath), json.toByteArray(StandardCharsets.UTF_8),StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        Files.write(Paths.get("C:\\Users\\devuser\\IdeaProjects\\pbo\\common\\out\\production\\resources\\pokedex\\pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8),StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        return pokemonToAdd
    }
}

/**
 * Unlike createForm, a name clash throws instead of returning null, and nothing is written unless
 * every suffix passes.
 */
@Throws(IOException::class)
fun createUnownForm(originalName: String, suffixes: Set<String>): MutableList<PokemonData> {
    val gson = GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(object : TypeToken<Map<MachineType, Set<String>>>() {}.type, MachineTypeMapAdapter())
        .create()

    val pboPokemonDataLoader = PBOPokemonDataLoader(gson)

    val pboPokemonByShowdownId = pboPokemonDataLoader.get().entries.associate { it.value.showdownId to it }

    val toAdd = mutableListOf<PokemonData>()
    toAdd.addAll(pboPokemonDataLoader.get().values.toList())

    var pokedexNumberToStartFrom = (pboPokemonByShowdownId.values.maxByOrNull { it.value.pokedexNumber }?.value?.pokedexNumber
        ?: error("No max pokedex number found")) + 1

    pboPokemonByShowdownId.values.first { it.value.name.equals(originalName, true) }.value.apply {
        // Each suffix takes the next consecutive number, so with a maximum of 1025 and suffixes
        // {A, B} the forms get 1026 and 1027. Clashes are checked only against the data loaded
        // before the loop.
        for (suffix in suffixes) {
            if (pboPokemonByShowdownId.values.any { it.value.name.equals("$originalName-$suffix", true) }) {
                println("Form exists with name $originalName... Returning")
                error("Form exists with name $originalName... Returning")
            }

            val pokemonToAdd = PokemonData(
                pokedexNumberToStartFrom,
                nintendoPokedexNumber,
                "$showdownId${suffix.lowercase()}",
                "$name-$suffix",
                stats,
                type1,
                type2,
                weight,
                levelUpMoves,
                evoMoves,
                eggMoves,
                tutorMoves,
                illegalMoves,
                ability1,
                ability2,
                hiddenAbility,
                height.toString(),
                "",
                setOf(),
                tmMovesByMachineType,
                hmMoves,
                isMegaOrGmax,
                true,
                false,
                false,
                false,
                false,
            )

            toAdd.add(pokemonToAdd)

            pokedexNumberToStartFrom++
        }

        if (toAdd.size > 1) {
            toAdd.sortBy { it.pokedexNumber }
        }

        val json = gson.toJson(toAdd)
        // The relative path resolves against the working directory, and the returned list holds
        // every entry, not only the new ones.
        Files.write(Paths.get("pokemondata.json"), json.toByteArray(StandardCharsets.UTF_8),StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        return toAdd
    }
}

@Throws(IOException::class)
fun main() {
    val pokemonDataLoader = PBOPokemonDataLoader(Gson())

    val associateByShowdownId = pokemonDataLoader.get().values.associateBy { it.showdownId }
    Paths.get("sprites-2025/front")
        val dataToCreate = mutableListOf<PokemonData>()
        listOf(
            "Mew-H4"
        ).map {
            // Turns a display name into a lookup key: "Mew-H4" becomes "Mew-", then "Mew", then
            // "mew". The !! below throws if no entry has that showdownId.
            it.replace("H4", "").replace("-", "").lowercase()
        }.forEach {
            println(it)
            dataToCreate.add(
                    associateByShowdownId[it]!!
            )
        }
        dataToCreate.sortedBy {
            it.nintendoPokedexNumber
        }.forEach {
            val suffix = "H4"
            // Entries are handled in national dex order, and each createForm call reloads the
            // data.
            if (canCreateForm(it.name, suffix)) {
                createForm(it.name, suffix, "C:\\Users\\devuser\\IdeaProjects\\pbo\\common\\src\\main\\resources\\pokedex\\pokemondata.json")
                println("Created form for id ${it.showdownId}")
            } else {
                println("Can't create form for ${it.showdownId}")
            }
        }
}
