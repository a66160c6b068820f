/*
 * Converts ladder date-range ids to enum values and shows each value as a title-cased label; an
 * unknown id is an error.
 */
package com.jalvera.common.ladder

import java.util.Locale

enum class LadderDateRange(val id: Int) {
    DAILY(1),
    WEEKLY(2),
    MONTHLY(3),
    ALL_TIME(4);

    companion object {
        private val lookup = entries.associateBy(LadderDateRange::id)

        @JvmStatic
        fun get(id: Int): LadderDateRange {
            // Ids other than 1 to 4 throw IllegalStateException.
            return checkNotNull(lookup[id]) { "No date range with $id." }
        }
    }

    /**
     * The English locale keeps the casing independent of the default locale; for example, ALL_TIME
     * becomes "All Time".
     */
    private val displayName: String = name.lowercase(Locale.ENGLISH)
        .replace("_", " ")
        .split(" ")
        .joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(Locale.ENGLISH) } }

    override fun toString(): String {
        return displayName
    }
}
