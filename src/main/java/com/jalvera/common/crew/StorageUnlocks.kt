/*
 * Marks crew unlocks that grant storage and exposes their maximum slot count.
 */
package com.jalvera.common.crew

sealed interface StorageUnlocks : Unlock {
  val maxSlots: Int
}
