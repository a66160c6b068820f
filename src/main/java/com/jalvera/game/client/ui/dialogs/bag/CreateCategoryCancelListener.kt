package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisWindow

/**
 * Listener for the "Cancel" button in the Create Category dialog.
 *
 * When clicked, this listener performs the following actions:
 * - Fades out (closes) the category creation dialog window.
 * - Clears the reference to the dialog in the parent [BagDialog].
 *
 * @param source The actor that triggered the event.
 * @param createDialog The dialog window to be closed.
 * @param dialog The parent [BagDialog], for clearing its state.
 */
class CreateCategoryCancelListener(
    private val source: Actor,
    private val createDialog: VisWindow,
    private val dialog: BagDialog
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = source as VisImageButton
        // The popup reference is cleared after the fade starts, the same order as a successful
        // create.
        createDialog.fadeOut()
        dialog.additionalPopup = null
    }
}
