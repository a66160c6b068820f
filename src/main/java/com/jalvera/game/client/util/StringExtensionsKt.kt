/*
 * Kotlin helpers that turn strings into UI labels through FontManager and UIUtils, plus a
 * truncation helper; the JvmName annotations give Java callers separate names where two functions
 * would compile to the same static signature.
 */
@file:JvmName("StringExtensionsKt")

package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color
import com.github.tommyettinger.textra.Font
import com.github.tommyettinger.textra.Styles
import com.github.tommyettinger.textra.TextraLabel
import com.kotcrab.vis.ui.widget.VisLabel
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * Truncates only when length is at least max, keeping the first dotsAt characters, trimmed, plus
 * "..."; e.g. "Hello World" with max 10 and dotsAt 5 gives "Hello...". dotsAt must not exceed the
 * length, or substring throws.
 */
fun String.reduceWithDots(max: Int, dotsAt: Int) : String {
    if (this.length >= max) {
        val s = this.substring(0, dotsAt)
        return s.trim() + "..."
    }
    return this
}

fun String.toPBOLabel(font: String, size: Int, color: Color = Color.WHITE): VisLabel {
    return UIUtils.getLabel(this, FontManager.getFont(font, size), color)
}

/**
 * Needed because the extension above compiles to toPBOLabel(String, String, int, Color), the same
 * JVM signature as this function.
 */
@JvmName("toPBOLabelOf")
fun toPBOLabel(text: String, font: String, size: Int, color: Color = Color.WHITE) = text.toPBOLabel(font, size, color)

fun String.toPBOLabel(font: String, size: Int, alignment: Int, color: Color = Color.WHITE): VisLabel {
    val label = UIUtils.getLabel(this, FontManager.getFont(font, size), color)
    label.setAlignment(alignment)
    return label
}

fun String.toShadowPBOLabel(font: String, size: Int, color: Color = Color.WHITE, shadowColor: Color = Color.DARK_GRAY): TextraLabel {
    val s = "[%?blacken]" + this + "[%]"
    val label = object: TextraLabel(s, Styles.LabelStyle(Font(FontManager.getFont(font, size)), color)) {
        // Wraps each new text in the same markup, so updates keep the effect applied at
        // construction.
        override fun setText(markupText: String) {
            super.setText("[%?blacken]" + markupText + "[%]")
        }
    }
    label.font.outlineStrength = 3f
    return label
}

fun getLabel(text: String, fontName: String, color: Color, size: Int = 12): VisLabel {
    return text.toPBOLabel(fontName, size, color)
}

@JvmName("getLabelOf")
fun String.getLabel(font: String, color: Color, size: Int = 12) = getLabel(this, font, color, size)
