/*
 * Holds one tile position as an integer tileX and tileY pair.
 */
package com.jalvera.common.expeditions

data class WarpPoint(
    val tileX: Int,
    val tileY: Int
)
