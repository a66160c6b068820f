/*
 * Extends the EV and IV maps with per-stat unallocated EV amounts.
 */
package com.jalvera.common.stats

import com.jalvera.common.data.StatType

interface EVGainingPokemonStats: PokemonStats {
    val unallocatedEVs: Map<StatType, Int>
}
