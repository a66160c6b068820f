/*
 * Handles the import dialog's apply button: on a change event it trims the text area's contents
 * and, if anything remains, hands that JSON to the settings dialog's theme import and then fades
 * the import dialog out.
 */
package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.ScrollableTextArea
import com.jalvera.game.client.ui.dialogs.PBOWindow

/**
 * Change listener for import apply button.
 * Applies pasted theme JSON to the current theme.
 */
class ImportApplyListener(
    private val target: Actor,
    private val textArea: ScrollableTextArea,
    private val gsn: GraphicsSettingsNew,
    private val importDialog: PBOWindow
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val button = target as TextButton

        // Apply imported theme
        val themeJson = textArea.text.trim()
        // Blank or whitespace-only input does nothing and leaves the dialog open.
        if (themeJson.isNotEmpty()) {
            gsn.performThemeImport(themeJson)
            importDialog.fadeOut()
        }
    }
}
