/*
 * Renders a captcha code into a texture. generateCaptchaImage copies each character's glyph from a
 * bitmap font page onto a 200×100 pixmap, scattering random colored lines and dots, and then warps
 * the result with a sine displacement. Glyphs are measured in a first pass so the whole code can
 * be centered, and drawn in a second pass. The intermediate pixmaps are disposed inside the
 * function, and the caller owns the returned texture.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.MathUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import kotlin.math.cos
import kotlin.math.sin

@Suppress("unused")
fun generatePIN(): String {
    val charset = "0123456789"
    val sb = StringBuilder()
    // Four iterations each pick one digit uniformly, so the PIN always has four characters and may
    // start with zero.
    for (i in 1..4) {
        sb.append(charset[MathUtils.random(0, charset.length - 1)])
    }
    return sb.toString()
}

fun generateCaptchaImage(captchaPinCode: String): Texture {
    val width = 200
    val height = 100
    val pixmap = Pixmap(width, height, Pixmap.Format.RGBA8888)

    // The font's glyphs are white, so the code shows on a dark background.
    pixmap.setColor(Color.DARK_GRAY)
    pixmap.fill()

    val font = UIUtils.getFontForCaptcha("assets/ui/font/audio_wide_26.fnt")
    val fontPixmap = Pixmap(Gdx.files.internal(font.data.imagePaths[0]))
    pixmap.setColor(Color.BLACK)

    // First pass: measure everything
    val glyphsInfo = mutableListOf<GlyphDrawInfo>()

    var totalWidth = 0f
    var minY = Float.MAX_VALUE
    var maxY = Float.MIN_VALUE

    for (char in captchaPinCode) {
        val scale = MathUtils.random(1.0f, 1.2f)
        // Characters with no glyph in the font are skipped and add no width.
        val glyph = font.data.getGlyph(char) ?: continue

        val glyphWidth = glyph.width * scale
        val glyphHeight = glyph.height * scale
        val xOffset = glyph.xoffset * scale
        val yOffset = glyph.yoffset * scale
        val jitterX = MathUtils.random(-3f, 3f)
        val jitterY = MathUtils.random(-3f, 3f)

        val glyphTop = yOffset
        val glyphBottom = yOffset - glyphHeight

        maxY = maxOf(maxY, glyphTop)
        minY = minOf(minY, glyphBottom)

        glyphsInfo.add(GlyphDrawInfo(char, glyph, scale, xOffset, yOffset, glyphWidth, glyphHeight, jitterX, jitterY))
        totalWidth += glyphWidth
    }

    // Example: four glyphs with a total scaled width of 120 start at x = (200 − 120) / 2 = 40.
    var currentX = (width - totalWidth) / 2f
    // Centers the measured vertical span on its midpoint; for example, maxY = 0 and minY = −30
    // give (100 − (−30)) / 2 = 65.
    val baseline = (height - (maxY + minY)) / 2f

    // Second pass: draw
    for (info in glyphsInfo) {
        // Each glyph gets its own random shift of up to 3 pixels per axis on top of its font
        // offsets, while currentX advances only by the scaled width.
        val drawX = currentX + info.xOffset + info.jitterX
        val drawY = baseline - info.glyphHeight + info.yOffset + info.jitterY

        pixmap.drawPixmap(
            fontPixmap,
            info.glyph.srcX,
            info.glyph.srcY,
            info.glyph.width,
            info.glyph.height,
            drawX.toInt(),
            drawY.toInt(),
            info.glyphWidth.toInt(),
            info.glyphHeight.toInt()
        )

        currentX += info.glyphWidth
    }

    // Noise lines
    for (i in 0 until 8) {
        pixmap.setColor(Color(MathUtils.random(), MathUtils.random(), MathUtils.random(), 1f))
        val startX = MathUtils.random(0, width)
        val startY = MathUtils.random(0, height)
        val endX = MathUtils.random(0, width)
        val endY = MathUtils.random(0, height)
        pixmap.drawLine(startX, startY, endX, endY)
    }

    // Noise dots
    for (i in 0 until 80) {
        pixmap.setColor(Color(MathUtils.random(), MathUtils.random(), MathUtils.random(), 1f))
        val px = MathUtils.random(0, width - 1)
        val py = MathUtils.random(0, height - 1)
        pixmap.drawPixel(px, py)
    }

    // Distort
    val distortedPixmap = distortPixmap(pixmap, amplitude = 4.5f, frequency = 40f)

    pixmap.dispose()
    fontPixmap.dispose()

    val captchaTexture = Texture(distortedPixmap)
    distortedPixmap.dispose()

    return captchaTexture
}

/**
 * Distorts a Pixmap using a sine-wave based displacement.
 */
fun distortPixmap(src: Pixmap, amplitude: Float = 3f, frequency: Float = 40f): Pixmap {
    val width = src.width
    val height = src.height
    val dest = Pixmap(width, height, src.format)

    for (x in 0 until width) {
        for (y in 0 until height) {
            // Sine-based offset
            val offsetX = (sin((y * 2f * Math.PI) / frequency) * amplitude).toInt()
            val offsetY = (cos((x * 2f * Math.PI) / frequency) * amplitude).toInt()

            val sampleX = MathUtils.clamp(x + offsetX, 0, width - 1)
            val sampleY = MathUtils.clamp(y + offsetY, 0, height - 1)

            val color = src.getPixel(sampleX, sampleY)
            dest.drawPixel(x, y, color)
        }
    }
    return dest
}
