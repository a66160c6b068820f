package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.PBOWindow

/**
 * Change listener for export close button.
 * Closes the export dialog with fade animation.
 */
class ExportCloseListener(
    private val target: Actor,
    private val exportDialog: PBOWindow
) : ChangeListener() {
    /**
     * The dialog is dismissed through fadeOut, so it stays visible until the fade completes.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        val button = target as TextButton

        // On close, just close the dialog without any action
        exportDialog.fadeOut()
    }
}
