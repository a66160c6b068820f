/*
 * One possible drop, with item id, quantity and chance.
 */
package com.jalvera.common.data

data class DropData(
    val itemId: Int,
    val quantity: Int,
    val chances: Double
)
