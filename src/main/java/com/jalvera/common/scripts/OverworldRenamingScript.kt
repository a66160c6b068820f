/*
 * Moves follower sprite PNGs whose file name matches a species name, ignoring case, into output
 * folders and renames each to its Pokédex number padded to three digits. It first builds a lookup
 * from lowercase species name to species data. It then walks the normal and shiny source folders
 * in turn, using the same match-and-move steps for each. Each pass has its own try/catch, so a
 * failure in the first pass still lets the shiny pass run.
 */
package com.jalvera.common.scripts

import com.google.gson.Gson
import com.jalvera.common.data.PBOPokemonDataLoader
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger

fun main() {
    val pboPokemonDataLoader = PBOPokemonDataLoader(Gson())
    // associateBy keeps the last species when two names lowercase to the same key, so duplicates
    // collapse to one entry.
    val data = pboPokemonDataLoader.get().values.associateBy { it.name.lowercase() }

    val counter = AtomicInteger()
    try {
        Files.walk(Paths.get("common/Followers/")).use { paths ->
            paths
                .filter { Files.isRegularFile(it) }
                .forEach {
                    // Every ".png" in the name is removed, so "Pikachu.png" becomes "pikachu";
                    // files that match no species stay where they are.
                    val nameToSearch = it.fileName.toString().replace(".png", "").lowercase()
                    val pokemonMaybe = data[nameToSearch]
                    if (pokemonMaybe != null) {
                        // move this to a folder
                        counter.addAndGet(1)

                        // Pads the number to three digits: 7 becomes "007", 25 becomes "025" and
                        // 150 stays "150"; numbers of 1000 or more keep all their digits.
                        var nameToSet = if(pokemonMaybe.pokedexNumber < 10) {
                            "00${pokemonMaybe.pokedexNumber}"
                        } else if(pokemonMaybe.pokedexNumber < 100) {
                            "0${pokemonMaybe.pokedexNumber}"
                        } else {
                            pokemonMaybe.pokedexNumber.toString()
                        }

                        val target = Paths.get("common/out_followers_front_fixed/${nameToSet}.png")
                        // REPLACE_EXISTING means a later file that maps to the same number
                        // overwrites the earlier one; if the target folder is absent, the move
                        // throws and ends this pass.
                        Files.move(it, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
        }
    } catch (e: Exception) {
        // Any exception, such as a missing source folder, skips the rest of this folder but not
        // the next pass.
        e.printStackTrace()
    }

    try {
        // Uses the same matching and padding as the first pass, with the shiny source and target
        // folders.
        Files.walk(Paths.get("common/Followers shiny/")).use { paths ->
            paths
                .filter { Files.isRegularFile(it) }
                .forEach {
                    val nameToSearch = it.fileName.toString().replace(".png", "").lowercase()
                    val pokemonMaybe = data[nameToSearch]
                    if (pokemonMaybe != null) {
                        // move this to a folder
                        counter.addAndGet(1)
                        val nameToSet = if(pokemonMaybe.pokedexNumber < 10) {
                            "00${pokemonMaybe.pokedexNumber}"
                        } else if(pokemonMaybe.pokedexNumber < 100) {
                            "0${pokemonMaybe.pokedexNumber}"
                        } else {
                            pokemonMaybe.pokedexNumber.toString()
                        }
                        val target = Paths.get("common/out_followers_shiny/${nameToSet}.png")
                        Files.move(it, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
