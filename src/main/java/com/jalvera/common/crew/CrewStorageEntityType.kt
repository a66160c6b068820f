/*
 * Ties crew storage kinds to ids 1 to 3, and fromId throws IllegalStateException for any other id.
 */
package com.jalvera.common.crew

enum class CrewStorageEntityType(val id: Int) {
    POKEMON(1),
    ITEM(2),
    CASH(3);

    companion object {
        private val lookup = entries.associateBy { it.id }
        fun fromId(id: Int): CrewStorageEntityType {
            return lookup[id] ?: error("No CrewStorageEntityType with id $id")
        }
    }
}
