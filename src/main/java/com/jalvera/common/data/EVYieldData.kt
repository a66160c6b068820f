/*
 * Pairs a PBO pokedex number with its set of stat yields.
 */
package com.jalvera.common.data

data class EVYieldData(
    val pboPokedexNum: Int,
    val yields: Set<Yield>
)
