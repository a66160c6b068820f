/*
 * Rewrites each Pokémon's Gen 7 TM move set into Gen 8 TM and TR sets and writes the result as
 * JSON. mapGen7ToGen8TMTR first calls getCompatibleMachines to build a lookup from each Gen 7
 * machine to the Gen 8 machines that teach the same move. It then changes each loaded Pokémon's
 * tmMovesByMachineType in place and drops the Gen 7 entry. Finally it uses Gson to write all
 * Pokémon to pokemondata.json in the working directory.
 */
package com.jalvera.common.data

import com.google.gson.Gson
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

class Gen8TRTMCompatibilityFixer(
    val machineDataLoader: MachineDataLoader,
    val pokemonDataLoader: PBOPokemonDataLoader
) {
    @Throws(IOException::class)
    fun mapGen7ToGen8TMTR() {

        val pboPokemonByShowdownId = pokemonDataLoader.get()
        val mappedMachines = getCompatibleMachines(
            machineDataLoader.get()
        )

        pboPokemonByShowdownId.forEach { (_, data) ->

            val tmMovesByMachineType = data.tmMovesByMachineType

            val areGen7MovesPresent =
                tmMovesByMachineType[MachineType.GEN_7_TM]?.isEmpty() == false

            if (areGen7MovesPresent) {

                // A move with no Gen 8 match adds nothing. For example, a move taught by both a
                // Gen 8 TM and a Gen 8 TR is added to both sets.
                tmMovesByMachineType[MachineType.GEN_7_TM]?.forEach { tmToReplace ->

                    val machinesForReplacement = mappedMachines
                        .entries
                        .firstOrNull { it.key.moveName == tmToReplace }

                    machinesForReplacement?.value?.forEach { tmOrTr ->

                        val machineType = tmOrTr.machineType

                        tmMovesByMachineType.computeIfAbsent(machineType) { HashSet() }
                            .add(tmOrTr.moveName)

                    }
                }
            }

            //remove gen 7
            data.tmMovesByMachineType.remove(MachineType.GEN_7_TM)

        }

        val gson = Gson()
        val json = gson.toJson(pboPokemonByShowdownId.values)

        val path: Path = Paths.get("pokemondata.json")

        // With CREATE_NEW the write throws if pokemondata.json already exists, so earlier output
        // is never overwritten.
        Files.write(path, json.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
    }


    fun getCompatibleMachines(
        machineData: Map<Int, Machine>
    ): Map<Machine, Set<Machine>> {

        val toReturn = mutableMapOf<Machine, Set<Machine>>()

        val machinesGroupedByType = machineData.values.groupBy { it.machineType }
        // The !! assertions throw if the machine data has no Gen 7 TM, Gen 8 TM or Gen 8 TR
        // entries at all.
        val gen7Machines = machinesGroupedByType[MachineType.GEN_7_TM]!!

        gen7Machines.forEach { gen7Machine ->

            val gen8TM = machinesGroupedByType[MachineType.GEN_8_TM]!!
                .firstOrNull { it.moveName == gen7Machine.moveName }

            val gen8TR = machinesGroupedByType[MachineType.GEN_8_TR]!!
                .firstOrNull { it.moveName == gen7Machine.moveName }


            // A Gen 7 machine with no Gen 8 machine of the same move name is only logged and is
            // left out of the returned map.
            if (gen8TM == null && gen8TR == null) {
                println("Missing $gen7Machine")
            } else {

                val mappedGen8Machines = mutableSetOf<Machine>()

                if (gen8TM != null) {
                    mappedGen8Machines += gen8TM
                }

                if (gen8TR != null) {
                    mappedGen8Machines += gen8TR
                }

                toReturn[gen7Machine] = mappedGen8Machines
            }

        }

        return toReturn
    }

}
