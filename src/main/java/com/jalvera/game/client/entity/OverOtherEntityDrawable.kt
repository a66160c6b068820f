/*
 * Draws an entity over others, given our player's y position.
 */
package com.jalvera.game.client.entity

import com.badlogic.gdx.graphics.g2d.Batch

interface OverOtherEntityDrawable {
    fun renderOnTop(batch: Batch, yPositionOfOurPlayer: Float)
}
