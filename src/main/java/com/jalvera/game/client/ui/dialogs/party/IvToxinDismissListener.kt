/*
 * Cancels an IV toxin confirmation by fading out the confirmation table and nulling it, so a later
 * fadeOut through that reference is skipped; nothing is sent.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class IvToxinDismissListener(private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
