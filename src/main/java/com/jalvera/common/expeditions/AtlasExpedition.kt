/*
 * Groups the expeditions parsed under one named atlas.
 */
package com.jalvera.common.expeditions

data class AtlasExpedition(
    val atlasName: String,
    val expeditions: List<Expedition>,
)
