package com.jalvera.game.client.entity

/**
 * Terrain types
 */
enum class Terrain {
    /**
     * Terrain picks which mount animation is shown: the land mount or feet on LAND, the surf mount
     * on WATER.
     */
    LAND, WATER
}
