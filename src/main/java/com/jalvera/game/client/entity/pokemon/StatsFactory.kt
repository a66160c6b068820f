/*
 * Converts stat data from network messages into client-side stat objects. The OurPokemonMessage
 * variant builds mutable maps and adds base stats looked up by Pokedex number, producing
 * OurPokemonStats. The other three variants build read-only maps and wrap them in
 * DefaultEVGainingPokemonStats. Every stat list is keyed by using each entry's statNum as an index
 * into StatType.entries.
 */
package com.jalvera.game.client.entity.pokemon

import com.jalvera.common.data.StatType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.stats.DefaultEVGainingPokemonStats
import com.jalvera.common.stats.EVGainingPokemonStats
import com.jalvera.common.utils.toMutableStatTypeMap
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils

/**
 * The base stats come from the local Pokedex data for message.pokedexNum, not from the message, so
 * the client's data must contain that number.
 */
fun createClientPokemonStats(message: NetworkProtocol.NetworkMessage.OurPokemonMessage) : CustomisableEVIVStats {
    val baseStats = PokemonUIUtils.getData(message.pokedexNum).stats.toMutableStatTypeMap()

    val evs = message.pokemonStats.evsList.toStatMap()
    val ivs = message.pokemonStats.ivsList.toStatMap()
    val unassignedEvs = message.pokemonStats.unassignedEvsList.toStatMap()

    // OurPokemonStats takes IVs before EVs, while DefaultEVGainingPokemonStats below takes EVs
    // first. All the maps share one type, so swapping arguments would compile and silently mix the
    // two.
    return OurPokemonStats(ivs, evs, unassignedEvs, baseStats)
}

fun createClientPokemonStats(pokemonStats: NetworkProtocol.NetworkMessage.PokemonStats) : EVGainingPokemonStats {
    val evs = pokemonStats.evsList.toImmutableStatMap()
    val unAssignedEvs = pokemonStats.unassignedEvsList.toImmutableStatMap()
    val ivs = pokemonStats.ivsList.toImmutableStatMap()

    return DefaultEVGainingPokemonStats(evs, ivs, unAssignedEvs)
}

fun createClientPokemonStats(pokemon: NetworkProtocol.NetworkMessage.ChatPokemon) : EVGainingPokemonStats {
    val evs = pokemon.pokemonStats.evsList.toImmutableStatMap()
    val unAssignedEvs = pokemon.pokemonStats.unassignedEvsList.toImmutableStatMap()
    val ivs = pokemon.pokemonStats.ivsList.toImmutableStatMap()

    return DefaultEVGainingPokemonStats(evs, ivs, unAssignedEvs)
}

fun createClientPokemonStats(pokemon: NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon) : EVGainingPokemonStats {
    val evs = pokemon.pokemonStats.evsList.toImmutableStatMap()
    val unAssignedEvs = pokemon.pokemonStats.unassignedEvsList.toImmutableStatMap()
    val ivs = pokemon.pokemonStats.ivsList.toImmutableStatMap()

    return DefaultEVGainingPokemonStats(evs, ivs, unAssignedEvs)
}

/**
 * statNum is an ordinal into StatType.entries, so an entry with statNum 0 and stat 31 maps
 * StatType.entries[0] to 31. A statNum outside the enum's range throws IndexOutOfBoundsException.
 * associate keeps the last value for a repeated statNum, and an empty list yields an empty map.
 */
fun List<NetworkProtocol.NetworkMessage.PokemonStatValue>.toStatMap() : MutableMap<StatType, Int> = this.associate { StatType.entries[it.statNum] to it.stat }.toMutableStatTypeMap()

/**
 * This is the same mapping as toStatMap, but it returns the map from associate directly, without
 * the mutable stat-type conversion.
 */
private fun List<NetworkProtocol.NetworkMessage.PokemonStatValue>.toImmutableStatMap() : Map<StatType, Int> = this.associate { StatType.entries[it.statNum] to it.stat }
