/*
 * Holds one Pokémon's combined record as an immutable data class: typing, gender ratios, base
 * stats, abilities, learnsets grouped by method, and flags; only type2 is nullable.
 */
package com.jalvera.common.data

/**
 * Being a data class, its equality and hashCode compare every field, including the nested sets and
 * maps.
 */
data class ShowdownPokemonAggregatedData(
    val showdownId: String,
    val name: String,
    val nintendoPokedexNum: Int,
    val type1: PokemonType,
    val type2: PokemonType?,
    val maleRatio: Double,
    val femaleRatio: Double,
    val formes: Set<String>,
    val baseStats: Map<StatType, Int>,
    val ability1: String,
    val ability2: String,
    val hiddenAbility: String,
    val weightInKg: Double,
    val gen: Int,
    val levelUpMoves: Map<Int, Set<String>>,
    val tmMoves: Set<String>,
    val eggMoves: Set<String>,
    val tutorMoves: Set<String>,
    val bannedInGen9: Boolean,
    val megaOrGMax: Boolean,
    val prevo: String,
    val height: Double,
    val hmMoves: Set<String>,
    val tutorAndTmMovesByGenBeforeCurrentGen: Map<Int, TransferMoves>
)
