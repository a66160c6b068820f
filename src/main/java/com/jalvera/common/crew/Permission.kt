/*
 * Maps crew permissions to and from their integer ids, either one at a time or whole collections,
 * which become sets.
 */
package com.jalvera.common.crew

enum class Permission(val id: Int) {
    ITEM(1),
    POKEMON(2),
    CASH(3)
    ;

    companion object {
        private val lookup =
            values().associateBy { it.id }

        val allPermissions = values().toSet()

        fun fromId(id: Int): Permission {
            // An unknown id throws instead of returning null. For the same reason,
            // toPermissionsList fails on the first bad id, and duplicates collapse, so [1, 1, 3]
            // gives {ITEM, CASH}.
            return lookup[id] ?: throw IllegalStateException("No permission with id $id")
        }

        fun toIdList(permissions: Iterable<Permission>): Set<Int> {
            return permissions.map { it.id }.toSet()
        }

        fun toPermissionsList(permissionsIdList: Iterable<Int>): Set<Permission> {
            return permissionsIdList.map { fromId(it) }.toSet()
        }
    }
}
