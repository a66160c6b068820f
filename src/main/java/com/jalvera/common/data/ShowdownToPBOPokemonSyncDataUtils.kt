package com.jalvera.common.data

import com.google.gson.Gson

fun main() {
    val itemDataLoader = ItemDataLoader()

    // The loader takes a supplier, so item data is fetched when machines are loaded rather than
    // here.
    val tmDataLoader = MachineDataLoader { itemDataLoader.get() }
    val showdownMoveDataProvider = ShowdownMoveDataProvider(Gson())
    // Move data comes from two separate provider instances with the same settings.
    ShowdownToPBOSyncer(
        showdownPokemonDataProvider = ShowdownAggregatedPokemonDataProvider(
            tmDataLoader,
            showdownMoveDataProvider,
            Gson()
        ),
        pokemonDataLoader = PBOPokemonDataLoader(Gson()),
        moveDataLoader = ShowdownMoveDataProvider(Gson()),
        tmDataLoader = tmDataLoader,
    ).syncAllFormMoves()
}
