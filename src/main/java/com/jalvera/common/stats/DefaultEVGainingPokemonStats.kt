/*
 * Holds fixed EV, IV and unallocated-EV maps; `unallocatedEVs` returns the constructor's
 * `unassignedEvs` map as given.
 */
package com.jalvera.common.stats

import com.jalvera.common.data.StatType

class DefaultEVGainingPokemonStats(
    override val evs: Map<StatType, Int>,
    override val ivs: Map<StatType, Int>,
    private val unassignedEvs: Map<StatType, Int>
): EVGainingPokemonStats {
    override val unallocatedEVs: Map<StatType, Int>
        get() = unassignedEvs

}
