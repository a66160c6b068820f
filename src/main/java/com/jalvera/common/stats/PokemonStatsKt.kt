/*
 * Helpers over `EVGainingPokemonStats` that total the unallocated EVs and work out how many more
 * EVs one stat can take.
 */
@file:JvmName("PokemonStatsKt")

package com.jalvera.common.stats

import com.jalvera.common.data.StatType

/**
 * Returns 0 when the map is empty.
 */
fun getTotalUnAssignableEvs(stats: EVGainingPokemonStats): Int = stats.unallocatedEVs.values.sum()

fun getPossibleAssignableEvsOnStat(stats: EVGainingPokemonStats, statType: StatType): Int {
    // Both maps must contain the stat; a missing key throws instead of defaulting to zero.
    val statValue = stats.evs[statType] ?: throw IllegalStateException("$statType is missing in ${stats.evs}")
    // Example: evs 200 with 80 unallocated gives min(80, 52) = 52.
    if (statValue == MAX_EV_PER_STAT) {
        return 0
    }

    val maxAllowedEvsOnStat = stats.unallocatedEVs[statType] ?: throw IllegalStateException("$statType is missing in ${stats.unallocatedEVs}")
    // Returns that stat's unallocated amount, capped to the room left below 252.
    return minOf(maxAllowedEvsOnStat, MAX_EV_PER_STAT - statValue)
}
