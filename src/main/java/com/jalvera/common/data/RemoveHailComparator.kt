/*
 * Compares PokemonData only by pokedexNumber, ascending; equal numbers yield zero.
 */
package com.jalvera.common.data

class RemoveHailComparator: Comparator<PokemonData> {
    override fun compare(a: PokemonData, b: PokemonData) =
        compareValues(a.pokedexNumber, b.pokedexNumber)
}
