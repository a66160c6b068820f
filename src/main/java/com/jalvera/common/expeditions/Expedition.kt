/*
 * Describes one expedition by map name, map item name and objectives.
 */
package com.jalvera.common.expeditions

data class Expedition(
    val mapName: String,
    val mapItemName: String,
    val objectives: List<ObjectiveData>,
)
