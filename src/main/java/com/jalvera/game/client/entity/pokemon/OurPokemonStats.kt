/*
 * Holds a Pokemon's IVs, assigned and unassigned EVs and base stats, and computes battle stats
 * from them through StatType.getBattleStat. getBattleStats caches its result per level, and every
 * mutator clears that cache so the next call recomputes from the current maps. copy and
 * copyWithNewBaseStats build a new instance from maps produced by toMutableStatTypeMap.
 */
package com.jalvera.game.client.entity.pokemon

import com.jalvera.common.data.StatType
import com.jalvera.common.utils.toImmutableStatTypeMap
import com.jalvera.common.utils.toMutableStatTypeMap

class OurPokemonStats(
    ivs: Map<StatType, Int>,
    assignedEvs: MutableMap<StatType, Int>,
    unassignedEvs: MutableMap<StatType, Int>,
    baseStats: Map<StatType, Int>,
) : CustomisableEVIVStats {
    override var ivs: Map<StatType, Int> = ivs
        private set
    override var evs: MutableMap<StatType, Int> = assignedEvs
        private set
    override var unallocatedEVs: MutableMap<StatType, Int> = unassignedEvs
        private set
    override var baseStats: Map<StatType, Int> = baseStats
        private set

    /**
     * Keyed by level alone, so a later call with another nature at the same level returns the
     * first cached map.
     */
    private val cachedBattleStats: HashMap<Int, Map<StatType, Int>> = hashMapOf()

    override fun updateBaseStats(newBaseStats: Map<StatType, Int>) {
        baseStats = newBaseStats
        cachedBattleStats.clear()
    }

    override fun updateUnAssignedEvs(unassignedEvMap: MutableMap<StatType, Int>) {
        unallocatedEVs = unassignedEvMap
        cachedBattleStats.clear()
    }

    override fun updateIvs(newIvs: Map<StatType, Int>) {
        ivs = newIvs // TODO: Check if copy is needed here
        cachedBattleStats.clear()
    }

    override fun updateEvs(newEvs: MutableMap<StatType, Int>) {
        evs = newEvs // TODO: Make sure this does things wel.
        cachedBattleStats.clear()
    }

    override fun updateUnAssignedForStatType(statType: StatType, updatedEvs: Int) {
        unallocatedEVs[statType] = updatedEvs
        cachedBattleStats.clear()
    }

    override fun resetAllEvs() {
        // Zeroes only keys already present in each map; no stat is added.
        resetUnAssignedEvs()
        for (stat in evs.keys) {
            evs[stat] = 0
        }
        cachedBattleStats.clear()
    }

    override fun resetUnAssignedEvs() {
        for (stat in unallocatedEVs.keys) {
            unallocatedEVs[stat] = 0
        }
        cachedBattleStats.clear()
    }

    override fun getBattleMaxHp(nature: String, level: Int): Int {
        // Goes straight to the per-stat calculation and does not read or fill the cache.
        return getBattleStat(StatType.BASE_HP, nature, level)
    }

    private fun getBattleStat(
        statType: StatType,
        nature: String,
        level: Int
    ): Int {
        // A missing base stat throws IllegalStateException, while a missing EV or IV throws
        // NullPointerException from the !! checks.
        val base = baseStats[statType] ?: throw IllegalStateException("Base stats are missing for $statType")
        val ev = evs[statType]!!
        val iv = ivs[statType]!!
        return statType.getBattleStat(base, ev, iv, level, nature)
    }

    override fun getBattleStats(nature: String, level: Int): Map<StatType, Int> {
        // Cached per level only; the nature is assumed not to change
        if (cachedBattleStats.containsKey(level)) {
            return cachedBattleStats[level]!!
        }

        // One entry per StatType.PERMANENT_STATS; for example, a call at level 50 stores its map
        // under key 50 and later level 50 calls reuse it until a mutator clears the cache.
        val stats = StatType.PERMANENT_STATS.associateWith { getBattleStat(it, nature, level) }.toMutableStatTypeMap()

        cachedBattleStats[level] = stats
        return stats
    }

    /**
     * Carries over IVs and both EV maps, and uses newBaseStats exactly as passed.
     */
    override fun copyWithNewBaseStats(newBaseStats: Map<StatType, Int>): BattlePokemonStats {
        return OurPokemonStats(
            ivs.toMutableStatTypeMap(),
            evs.toMutableStatTypeMap(),
            unallocatedEVs.toMutableStatTypeMap(),
            newBaseStats
        )
    }

    override fun copy(): BattlePokemonStats {
        return OurPokemonStats(
            ivs.toMutableStatTypeMap(),
            evs.toMutableStatTypeMap(),
            unallocatedEVs.toMutableStatTypeMap(),
            baseStats.toImmutableStatTypeMap()
        )
    }
}
