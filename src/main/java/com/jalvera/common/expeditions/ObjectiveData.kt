/*
 * Pairs an objective name with its list of warp points.
 */
package com.jalvera.common.expeditions

data class ObjectiveData(
    val objective: String,
    val warpPoints: List<WarpPoint>,
)
