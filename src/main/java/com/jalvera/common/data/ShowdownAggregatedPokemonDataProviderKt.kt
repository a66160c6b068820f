/*
 * Holds the current generation constant and the conversion of Showdown base stats into StatType
 * values. A main function wires the loaders together and prints one entry.
 */
@file:JvmName("ShowdownAggregatedPokemonDataProviderKt")

package com.jalvera.common.data

import com.google.gson.Gson

internal const val CURRENT_GENERATION = 9

/**
 * Values arrive as Double from Gson, so 100.0 becomes 100; an unknown stat key throws.
 */
fun getBaseStats(stats: Map<*, *>): Map<StatType, Int> = stats.entries
    .map {
        getStatType(it.key.toString()) to it.value.toString().toDouble().toInt()
    }
    .toMap()

private fun getStatType(showdownStatType: String) = when (showdownStatType) {
    "hp" -> StatType.BASE_HP
    "atk" -> StatType.ATK
    "def" -> StatType.DEF
    "spa" -> StatType.SP_ATK
    "spd" -> StatType.SP_DEF
    "spe" -> StatType.SPEED
    else -> throw IllegalArgumentException("Showdown stat type is illegal $showdownStatType")
}

fun main() {
    val itemDataLoader = ItemDataLoader()
    val tmDataLoader = MachineDataLoader { itemDataLoader.get() }
    val showdownAggregatedPokemonDataProvider = ShowdownAggregatedPokemonDataProvider(
        tmDataLoader,
        ShowdownMoveDataProvider(Gson()),
        Gson(),
    ).get()
    // This is null if no entry has that id.
    val victini = showdownAggregatedPokemonDataProvider["victini"]
    println(victini)
}
