/*
 * Maps integer ids to mining outcomes, and get returns UNKNOWN for any id that no entry carries.
 */
package com.jalvera.common.mining

enum class MiningOutcome(val id: Int) {
    ITEM(1),
    POKEMON(2),
    CASH(3),
    NONE(4),
    OTHER(5),
    UNKNOWN(-1),
    ;
    companion object {
        fun get(id: Int) = MiningOutcome.entries.firstOrNull { it.id == id } ?: UNKNOWN
    }
}
