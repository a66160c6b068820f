/*
 * Groups a set of possible drops under one overall chance.
 */
package com.jalvera.common.data

data class DropDataWithOverallChance(
    val overAllDropChance: Double,
    val drops: Set<DropData>
)
