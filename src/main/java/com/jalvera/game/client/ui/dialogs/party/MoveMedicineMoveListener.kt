/*
 * Applies a medicine item to one chosen move of the dialog's Pokémon. It locks the move buttons
 * and the dialog, flags the request as running and shows a busy bar named after the item. It then
 * sends the request over TCP and closes the confirmation table.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.bag.Item
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove

class MoveMedicineMoveListener(
    private val dialog: PartyPokemonDialog,
    private val itemName: String,
    private val item: Item,
    private val move: PokemonMove
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.moveButtons.forEach { (it as VisImageButton).isDisabled = true }
        dialog.moveMedicineRequestRunning = true
        dialog.setNotActionable()
        dialog.addBusyBarOnMedicineTable(itemName)
        // Unlike the confirm listener's request, this one carries move.slotNum to pick the
        // targeted move and is tagged as coming from the party moves view.
        PartyPokemonDialog.networkService.sendTcp(
            PartyPokemonDialog.messageFactory.getBagItemUseMessage(
                item.id,
                dialog.ourPokemon.databaseId,
                move.slotNum,
                NetworkProtocol.NetworkMessage.BagItemUseSource.VIA_UI,
                NetworkProtocol.NetworkMessage.ItemUseUISource.PARTY_UI_MOVES
            )
        )
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
