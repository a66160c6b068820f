/*
 * Common read-only view of a Pokémon's EV and IV maps.
 */
package com.jalvera.common.stats

import com.jalvera.common.data.StatType

interface PokemonStats {
    val evs: Map<StatType, Int>
    val ivs: Map<StatType, Int>
}
