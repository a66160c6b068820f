/*
 * Declares three move categories: physical, special and status.
 */
package com.jalvera.common.data

enum class MoveCategory {
  PHYSICAL,
  SPECIAL,
  STATUS,
}
