package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.injector.ClientModule

/**
 * Change listener for export copy button.
 * Copies theme JSON to clipboard.
 */
class ExportCopyListener(
    private val target: Actor,
    private val themeJson: String
) : ChangeListener() {
    /**
     * The stored JSON is fixed at construction, so later theme edits are not reflected until the
     * listener is recreated.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        val button = target as TextButton

        // Copy to clipboard
        Gdx.app.clipboard.contents = themeJson

        // Show toast notification
        ClientModule.getClientNotificationService().showToast(
            GraphicsSettingsNew.LOCALE_SERVICE.get("theme_copied_to_clipboard")
        )
    }
}
