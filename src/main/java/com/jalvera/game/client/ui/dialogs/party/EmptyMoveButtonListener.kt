/*
 * Opens the dialog's move bank window when the button of an empty move slot is clicked.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

internal class EmptyMoveButtonListener(private val target: Actor,
                                       private val dialog: PartyPokemonDialog,
                                       private val moveButton: VisImageButton?) : ChangeListener() {

    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        // Passes null as the move, whereas MoveButtonListener passes the slot's move; moveButton
        // must not be null.
        dialog.showMoveBankWindow(moveButton!!, null)
    }
}
