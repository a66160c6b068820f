/*
 * A flat expedition record that also carries the name of its atlas.
 */
package com.jalvera.common.expeditions

data class MapExpeditionData(
    val atlasName: String,
    val mapItemName: String,
    val mapName: String,
    val objectives: List<ObjectiveData>,
)
