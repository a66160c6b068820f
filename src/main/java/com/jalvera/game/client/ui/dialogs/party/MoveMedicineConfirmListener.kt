/*
 * Confirms using a medicine item on the dialog's Pokémon, tagged as coming from the party EV view.
 * It disables the move buttons, marks a request as running, blocks actions and shows a busy bar
 * named after the item. It then sends the bag item use request over TCP and closes the
 * confirmation table.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.bag.Item

class MoveMedicineConfirmListener(
    private val dialog: PartyPokemonDialog,
    private val itemName: String,
    private val item: Item
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Each entry in moveButtons is cast to VisImageButton, so any other actor type there would
        // throw a ClassCastException.
        dialog.moveButtons.forEach { (it as VisImageButton).isDisabled = true }
        dialog.moveMedicineRequestRunning = true
        dialog.setNotActionable()
        dialog.addBusyBarOnMedicineTable(itemName)
        PartyPokemonDialog.networkService.sendTcp(
            PartyPokemonDialog.messageFactory.getBagItemUseMessage(
                item.id,
                dialog.ourPokemon.databaseId,
                NetworkProtocol.NetworkMessage.BagItemUseSource.VIA_UI,
                NetworkProtocol.NetworkMessage.ItemUseUISource.PARTY_UI_EV
            )
        )
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
