/*
 * Mount kinds, matched by exact constant name against a mount row's second column.
 */
package com.jalvera.common.data

enum class MountType {
  BIKE, SURF_POKEMON, LAND_POKEMON, SHOES
}
