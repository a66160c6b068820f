/*
 * Draws each list row as its item's string, trimming characters from the end and appending an
 * ellipsis when the measured text is wider than the row.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.scenes.scene2d.ui.List
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.utils.Align

/**
 * A list that ellipsizes strings that don't fit in the width.
 */
open class EllipsisList<T>(skin: Skin) : List<T>(skin) {
    private val layout = GlyphLayout()

    override fun drawItem(
        batch: Batch,
        font: BitmapFont,
        index: Int,
        item: T,
        x: Float,
        y: Float,
        width: Float
    ): GlyphLayout {
        var text = item.toString()

        layout.setText(font, text, 0, text.length, font.color, 0f, Align.left, false, "...")
        if (layout.width > width) {
            val ellipsis = "..."
            val ellipsisWidth = GlyphLayout(font, ellipsis).width

            // Removes one trailing character per pass until the text plus the ellipsis fits; for a
            // 100-wide row and a 12-wide ellipsis, the text must measure 88 or less, and may end
            // up empty.
            while (text.isNotEmpty()) {
                layout.setText(font, text)
                if (layout.width + ellipsisWidth <= width) break
                text = text.dropLast(1)
            }
            text += ellipsis

        }

        return super.drawItem(batch, font, index, text as T, x, y, width)
    }
}
