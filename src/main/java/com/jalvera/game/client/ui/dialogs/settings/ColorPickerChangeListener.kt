package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Change listener for tint color adjustment buttons.
 * Opens color picker when button state changes to pressed.
 */
class ColorPickerChangeListener(
    private val button: TextButton,
    private val gsn: GraphicsSettingsNew,
    private val panelId: String
) : ChangeListener() {
    /**
     * ChangeListener fires on both press and release, so the isPressed check opens the picker only
     * once per click.
     */
    override fun changed(event: ChangeEvent, actor: Actor?) {
        // Check if this button is being pressed
        if (button.isPressed) {
            // Get current color for this panel
            val currentColor = gsn.panelTintColors[panelId]!!

            // Show color picker for this specific panel
            gsn.showColorPicker(currentColor) { newColor ->
                gsn.panelTintColors[panelId] = newColor
                // The button colour and action-button visibility are refreshed only after the
                // picker reports a finished colour, not while it is being adjusted.
                gsn.updateButtonColor(button, newColor)
                gsn.setActionButtonsVisibility()
            }
        }
    }
}
