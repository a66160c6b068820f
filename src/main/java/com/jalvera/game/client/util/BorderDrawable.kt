/*
 * Draws a rectangular outline in a given color and width by stretching one white pixel into four
 * edge strips tinted through the batch color.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable

class BorderDrawable(
    private val borderColor: Color,
    private val borderWidth: Float = 2f
) : BaseDrawable() {

    override fun draw(batch: Batch, x: Float, y: Float, width: Float, height: Float) {
        // The color is copied before tinting and restored afterwards, so later draws on this batch
        // keep their earlier tint.
        val oldColor = batch.color.cpy()

        batch.color = borderColor

        // Top
        batch.draw(V2UI.WHITE_PIXEL, x, y + height - borderWidth, width, borderWidth)
        // Bottom
        batch.draw(V2UI.WHITE_PIXEL, x, y, width, borderWidth)
        // Left
        batch.draw(V2UI.WHITE_PIXEL, x, y, borderWidth, height)
        // Right
        batch.draw(V2UI.WHITE_PIXEL, x + width - borderWidth, y, borderWidth, height)

        batch.color = oldColor
    }
}
