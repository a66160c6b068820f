/*
 * Closes the party dialog when its title close button is pressed, but only if the dialog allows
 * closing and no update action is running; otherwise the press does nothing.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class TitleCloseListener(private val source: Actor, private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        (source as VisImageButton)
        if (dialog.isCanClose && !dialog.updateActionRunning) {
            dialog.close()
        }
    }
}
