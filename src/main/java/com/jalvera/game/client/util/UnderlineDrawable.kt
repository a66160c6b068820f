/*
 * Scene2d drawable that paints a horizontal line lineThickness high, spanning the middle 80% of
 * its bounds at 20% of the height. It uses V2UI's shared white pixel and puts the batch color back
 * afterwards.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable

class UnderlineDrawable(
    private val lineColor: Color = Color.WHITE,
    private val lineThickness: Float = 2f
) : BaseDrawable() {

    companion object {}

    override fun draw(batch: Batch, x: Float, y: Float, width: Float, height: Float) {
        val prevColor = batch.color.cpy()
        batch.color = lineColor

        batch.draw(V2UI.WHITE_PIXEL, x + width * 0.1f, y + height * 0.2f, width * 0.8f, lineThickness)

        batch.color = prevColor
    }
}
