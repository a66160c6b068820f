/*
 * Dismisses the EV medicine confirmation without using the item, by fading out the dialog's
 * confirm table, if one is set, and clearing that reference.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

internal class EVMedicineButtonCancelListener(private val target: Actor,
                                              private val dialog: PartyPokemonDialog): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
