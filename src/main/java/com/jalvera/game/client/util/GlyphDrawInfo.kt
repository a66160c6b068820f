package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.g2d.BitmapFont

/**
 * Internal helper class holding information for drawing a single glyph
 */
data class GlyphDrawInfo(
    val char: Char,
    val glyph: BitmapFont.Glyph,
    val scale: Float,
    val xOffset: Float,
    val yOffset: Float,
    val glyphWidth: Float,
    val glyphHeight: Float,
    val jitterX: Float,
    val jitterY: Float
)
