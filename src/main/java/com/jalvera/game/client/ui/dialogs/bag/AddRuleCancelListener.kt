package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.game.client.ui.dialogs.PBOWindow

/**
 * Closes the Add Rule dialog when the cancel button is clicked without performing any action.
 *
 * @param source The actor that triggered the cancel (expected to be a VisImageButton).
 * @param ruleDialog The PBOWindow that will be closed with a fade-out animation.
 */
class AddRuleCancelListener(
    private val source: Actor,
    private val ruleDialog: PBOWindow
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        // The cast throws if source is not a VisImageButton, and the dialog then stays open.
        val button = source as VisImageButton
        ruleDialog.fadeOut()
    }
}
