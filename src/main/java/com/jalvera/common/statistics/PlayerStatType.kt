/*
 * Lists every player statistic kind with a fixed numeric id and three flags: whether it is
 * tracked, whether it is shown on leaderboards, and whether it is aggregated. The companion lookup
 * map resolves an id back to its constant and throws for unknown ids. The aggregation flag is
 * private and is read only through shouldAggregate().
 */
package com.jalvera.common.statistics

import kotlin.jvm.JvmStatic

enum class PlayerStatType(
    val id: Int,
    val shouldTrack: Boolean,
    val shouldShowInLeaderboards: Boolean,
    private val shouldAggregate: Boolean,
) {
    BASIC_WILD_POKE_FAINTING(1, true, true, true),
    SHINY_WILD_POKE_FAINTING(2, true, true, true),
    ULTRA_RARE_WILD_POKE_FAINTING(3, true, true, true),
    SIMPLE_POKEMON_CATCHING(4, true, true, true),
    SHINY_CATCHING(5, true, true, true),
    ULTRA_RARE_POKEMON_CATCHING(6, true, true, true),
    WILD_POKEMON_SPAWNING(7, true, true, true),
    UR_POKEMON_SPAWNING(8, true, true, true),
    SHINY_POKEMON_SPAWNING(9, true, true, true),
    POKEMON_RELEASING(10, true, true, true),
    PVP_VICTORY(11, true, true, true),
    /**
     * Losses are tracked but kept off leaderboards, and NPC_LOSS follows the same pattern.
     */
    PVP_LOSS(12, true, false, true),
    NPC_VICTORY(13, true, true, true),
    NPC_LOSS(14, true, false, true),
    ITEM_USED(15, true, true, true),
    MONEY_MADE(16, true, true, true),
    ITEM_DROP(17, true, true, true),
    EXP_GAINED(18, true, true, true),
    WILD_FLEE(19, true, true, true),
    BOX_POKEMON_SPAWNED(20, true, true, true),
    SUPER_RARE_POKEMON_CATCHING(21, true, true, true),
    LEGENDARY_POKEMON_CATCHING(22, true, true, true),
    /**
     * UNIQUE_CAUGHT_POKEMON, UNIQUE_SEEN_POKEMON and BADGES_RECEIVED are the only untracked types,
     * so the description loader fails if its CSV lists any of them.
     */
    UNIQUE_CAUGHT_POKEMON(23, false, false, true),
    UNIQUE_SEEN_POKEMON(24, false, false, true),
    MONEY_SPENT(25, true, true, true),
    BADGES_RECEIVED(26, false, false, true),
    RANKED_PVP_VICTORY(27, true, true, true),
    CW_PVP_VICTORY(28, true, true, true),
    RARE_POKEMON_CATCHING(29, true, true, true),

    /**
     * DYNAMAX_MAX_DAMAGE and BATTLE_TOWER_WIN_STREAK are the only types whose shouldAggregate is
     * false.
     */
    DYNAMAX_MAX_DAMAGE(30, true, true, false),
    DYNAMAX_TOTAL_DAMAGE(31, true, true, true),
    BATTLE_TOWER_WIN_STREAK(32, true, true, false),
    BATTLE_TOWER_TOTAL_WINS(33, true, true, true),
    RANDOM_PVP_VICTORY(34, true, true, true),
    TOTAL_ORES_MINED_SUCCESS(35, true, true, true),
    TOTAL_ORES_MINED_FAILURE(36, true, true, true),
    TOTAL_DARK_ORES_MINED_SUCCESS(37, true, true, true),
    TOTAL_DARK_ORES_MINED_FAILURE(38, true, true, true),
    TOTAL_FISHES_CAUGHT(39, true, true, true),
    TOTAL_FOSSILS_EXCHANGED(40, true, true, true),

    G_MAX_CHARIZARD_TOTAL_DMAX_DAMAGE(41, true, true, true),
    G_MAX_VENUSAUR_TOTAL_DMAX_DAMAGE(42, true, true, true),
    G_MAX_BLASTOISE_TOTAL_DMAX_DAMAGE(43, true, true, true),

    ALPHA_POKEMON_SPAWNING(44, true, true, true),
    ALPHA_WILD_POKE_FAINTING(45, true, true, true),
    ALPHA_CATCHING(46, true, true, true),
    ;

    companion object {
        /**
         * associateBy keeps the last constant when ids repeat; the ids currently run from 1
         * through 46 with no gaps or duplicates.
         */
        val lookup: Map<Int, PlayerStatType> = values().associateBy { it.id }

        @JvmStatic
        fun from(id: Int): PlayerStatType {
            // An unknown id such as 0 or 47 throws IllegalStateException, whereas StatRange.get
            // falls back to a default.
            return lookup[id] ?: error("Could not find type from id $id")
        }
    }

    fun shouldAggregate(): Boolean {
        return this.shouldAggregate
    }
}
