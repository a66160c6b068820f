/*
 * Builds the data loaders and providers, then runs one move sync.
 */
package com.jalvera.common.data

import com.google.gson.Gson

fun main() {
    val itemDataLoader = ItemDataLoader()

    // The lambda defers item loading; this one loader instance also reaches the syncer.
    val tmDataLoader = MachineDataLoader { itemDataLoader.get() }
    val showdownMoveDataProvider = ShowdownMoveDataProvider(Gson())
    // Sync starts only after all dependencies exist.
    ShowdownToPBOSyncer(
        showdownAggregatedPokemonDataProvider = ShowdownAggregatedPokemonDataProvider(
            tmDataLoader,
            showdownMoveDataProvider,
            Gson()
        ),
        pboPokemonDataLoader = PBOPokemonDataLoader(Gson()),
        moveDataProvider = ShowdownMoveDataProvider(Gson()),
        machineDataLoader = tmDataLoader,
    ).syncAllFormMoves()
}
