package com.jalvera.game.client.entity

import com.badlogic.gdx.graphics.g2d.Batch

/**
 * Anything which can be drawn, basically a draw method with a dispose
 */
interface EntityDrawable {
    /** Renders myself to the map  */
    fun render(batch: Batch)

    /** Save some memory and dispose of myself  */
    fun dispose()
}
