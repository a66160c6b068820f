/*
 * Adds mutators to battle stats that replace base stats, IVs, assigned EVs or unassigned EVs, set
 * a single unassigned EV, and zero EVs.
 */
package com.jalvera.game.client.entity.pokemon

import com.jalvera.common.data.StatType
import com.jalvera.common.stats.EVGainingPokemonStats

interface CustomisableEVIVStats : BattlePokemonStats, EVGainingPokemonStats {
    fun updateBaseStats(newBaseStats: Map<StatType, Int>)

    fun updateIvs(newIvs: Map<StatType, Int>)

    fun updateEvs(newEvs: MutableMap<StatType, Int>)

    fun updateUnAssignedEvs(unassignedEvMap: MutableMap<StatType, Int>)

    fun updateUnAssignedForStatType(statType: StatType, updatedEvs: Int)

    fun resetAllEvs()

    fun resetUnAssignedEvs()
}
