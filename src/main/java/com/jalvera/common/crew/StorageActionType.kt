/*
 * Maps the numeric storage action ids 1 and 2 to deposit and withdraw.
 */
package com.jalvera.common.crew

enum class StorageActionType(val id: Int) {
  DEPOSIT(1),
  WITHDRAW(2);

  companion object {
    private val lookup = entries.associateBy { it.id }

    /**
     * An unknown id throws IllegalStateException instead of returning null.
     */
    fun fromId(id: Int): StorageActionType = lookup[id]
      ?: error("No StorageActionType with id $id")
  }
}
