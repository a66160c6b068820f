/*
 * Defines the crew roles with their ids, capability flags and locale keys, and resolves a stored
 * id back to a role.
 */
package com.jalvera.common.crew

enum class Role(
    val id: Int,
    val canKickOthers: Boolean,
    val allowsBulkPermissions: Boolean,
    val canUpdateLogo: Boolean,
    val localeKey: String
) {
    LEADER(1, true, true, true, "leader"),
    COMMANDER(2, true, true, true, "commander"),
    GRUNT(3, false, false, false, "grunt")
    ;

    companion object {
        private val lookup = values().associateBy { it.id }

        fun fromId(id: Int): Role {
            // Ids outside 1 to 3, such as 4, throw rather than falling back to GRUNT.
            return lookup[id] ?: throw IllegalStateException("No role with id $id")
        }
    }
}
