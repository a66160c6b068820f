package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.PBOWindow

/**
 * Change listener for import close button.
 * Closes the import dialog with fade animation.
 */
class ImportCloseListener(
    private val target: Actor,
    private val importDialog: PBOWindow
) : ChangeListener() {
    /**
     * Closing discards any pasted text without applying it.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        val button = target as TextButton

        // On close, just close the dialog without any action
        importDialog.fadeOut()
    }
}
