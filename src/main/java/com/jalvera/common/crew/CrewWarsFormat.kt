/*
 * Maps crew war format ids to formats, and getById returns UNKNOWN for any unmatched id, such as
 * 7, rather than throwing.
 */
package com.jalvera.common.crew

enum class CrewWarsFormat(val id: Int) {
    UNKNOWN(-1),
    BASE_CAPTURE(0),
    BATTLE_ROYALE(1),
    HARD_POINT(2);

    companion object {
        private val formatMap: Map<Int, CrewWarsFormat> = entries.associateBy { it.id }

        /**
         * Lets Java callers use CrewWarsFormat.getById without going through Companion.
         */
        @JvmStatic
        fun getById(id: Int): CrewWarsFormat {
            return formatMap[id] ?: UNKNOWN
        }
    }
}
