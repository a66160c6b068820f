/*
 * Extends PokemonStats with base stats and with battle values computed from a nature string and a
 * level, plus copies that can swap in new base stats.
 */
package com.jalvera.game.client.entity.pokemon

import com.jalvera.common.data.StatType
import com.jalvera.common.stats.PokemonStats

/**
 * Provides quick access to battle stats across pokemon
 */
interface BattlePokemonStats : PokemonStats {
    val baseStats: Map<StatType, Int>

    fun getBattleMaxHp(nature: String, level: Int): Int

    fun getBattleStats(nature: String, level: Int): Map<StatType, Int>

    fun copy(): BattlePokemonStats

    fun copyWithNewBaseStats(newBaseStats: Map<StatType, Int>): BattlePokemonStats
}
