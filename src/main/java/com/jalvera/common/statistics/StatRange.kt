/*
 * Names the time windows a statistic covers, each with an id and a locale key; get maps unknown
 * ids to ALL_TIME.
 */
package com.jalvera.common.statistics

enum class StatRange(
    val id: Int,
    val localeKey: String,
) {
    ALL_TIME(1, "all_time"),
    DAILY(2,"daily"),
    WEEKLY(3,"weekly"),
    MONTHLY(4, "monthly"),
    ;

    companion object {
        private val lookup: Map<Int, StatRange> = values().associateBy { it.id }

        fun get(id: Int): StatRange {
            return lookup[id] ?: ALL_TIME
        }
    }
}
