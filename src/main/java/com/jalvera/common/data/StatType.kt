/*
 * Names the stats the server sends and computes a Pokemon's stat at a level from its base, IV, EV
 * and nature.
 */
package com.jalvera.common.data

/**
 * The server sends a stat as its ordinal, so the order of the constants must not change.
 */
enum class StatType {
    BASE_HP,
    ATK,
    DEF,
    SP_ATK,
    SP_DEF,
    SPEED,
    ACCURACCY,
    EVASION,
    NONE;

    /**
     * The stat at a level: (2 * base + iv + ev / 4) * level / 100, then + level + 10 for HP, or
     * + 5 scaled by the nature for the others, rounded down. The nature must be loaded in
     * NatureService.
     */
    fun getBattleStat(base: Int, ev: Int, iv: Int, level: Int, nature: String): Int {
        // Every division is integer division, e.g. base 100, IV 31, EV 252 and level 50 give (200
        // + 31 + 63) * 50 / 100 = 147, so HP is 147 + 50 + 10 = 207.
        val core = (2 * base + iv + ev / 4) * level / 100
        if (this == BASE_HP) {
            return core + level + 10
        }
        // In tenths (9, 10 or 11), so that 0.9f does not round 100 down to 89.
        val tenths = Math.round(NatureService.getNatureModifier(nature, this) * 10)
        // With a boosting nature (11 tenths) the same Pokemon gets (147 + 5) * 11 / 10 = 167,
        // rounded down from 167.2.
        return (core + 5) * tenths / 10
    }

    companion object {
        /**
         * The six stats a Pokemon keeps outside battle, in declaration order.
         */
        val PERMANENT_STATS: List<StatType> = listOf(BASE_HP, ATK, DEF, SP_ATK, SP_DEF, SPEED)

        val ORDERED_STAT_TYPES: List<StatType> = PERMANENT_STATS

        /**
         * Null for an ordinal outside the enum.
         */
        fun fromOrdinal(ordinal: Int): StatType? = entries.getOrNull(ordinal)
    }
}
