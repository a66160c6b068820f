/*
 * Cancels a move medicine confirmation by fading out and clearing the dialog's confirmation table,
 * leaving the buttons and the running flag untouched.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class MoveMedicineDismissListener(private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
