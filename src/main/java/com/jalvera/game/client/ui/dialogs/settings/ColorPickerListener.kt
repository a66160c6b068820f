package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.graphics.Color
import com.kotcrab.vis.ui.widget.color.ColorPickerAdapter

/**
 * Custom color picker adapter that stores the callback for color selection.
 */
class ColorPickerListener(
    private val onColorSelected: (Color) -> Unit
) : ColorPickerAdapter() {
    /**
     * Only the final confirmed colour reaches the callback; intermediate changes are not
     * forwarded.
     */
    override fun finished(newColor: Color) {
        onColorSelected(newColor)
    }
}
