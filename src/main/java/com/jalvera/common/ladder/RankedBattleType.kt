/*
 * Maps battle type id 1 to CASUAL and 2 to RANKED; any other id throws.
 */
package com.jalvera.common.ladder

enum class RankedBattleType(val id: Int) {
    CASUAL(1),
    RANKED(2);

    companion object {
        private val lookup = entries.associateBy(RankedBattleType::id)

        fun get(id: Int): RankedBattleType {
            return checkNotNull(lookup[id]) { "No battle type with $id." }
        }
    }
}
