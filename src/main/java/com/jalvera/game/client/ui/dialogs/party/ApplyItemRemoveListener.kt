/*
 * Handles the OK press on the item-removal confirmation: it marks the dialog not actionable, sends
 * an item-remove message over TCP for the dialog's Pokémon, closes the confirmation window and
 * disables the item icon button.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class ApplyItemRemoveListener(private val source: Actor, private val dialog: PartyPokemonDialog, val itemIconButton: VisImageButton?) : ChangeListener() {
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        (source as VisImageButton)
        dialog.setNotActionable()
        PartyPokemonDialog.networkService.sendTcp(PartyPokemonDialog.messageFactory.getItemRemoveMessage(dialog.ourPokemon.databaseId))
        dialog.confirmTable?.fadeOut()
        // Clearing the reference after the fade means a later close sees null and skips fadeOut.
        dialog.confirmTable = null
        itemIconButton!!.isDisabled = true
    }
}
