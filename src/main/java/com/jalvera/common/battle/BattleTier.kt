/*
 * Maps the tier ids the server sends to constants and labels; get searches the entries in
 * declaration order, so each id must stay unique.
 */
package com.jalvera.common.battle

/**
 * A ranked battle tier; id is the value the server sends and toString is the label.
 */
enum class BattleTier(val id: Int, val displayName: String) {
    RANDOM(0, "Random"),
    OU(1, "OU");

    override fun toString(): String = displayName

    companion object {
        /**
         * Throws NoSuchElementException for an id no tier has.
         */
        operator fun get(id: Int): BattleTier = entries.first { it.id == id }
    }
}
