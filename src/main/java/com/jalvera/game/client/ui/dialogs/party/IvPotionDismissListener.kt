/*
 * Cancels an IV potion confirmation by fading out the dialog's confirmation table and clearing the
 * reference, sending nothing.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class IvPotionDismissListener(private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
