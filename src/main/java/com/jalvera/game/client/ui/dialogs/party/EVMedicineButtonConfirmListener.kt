/*
 * Runs when the player confirms an EV medicine. It locks the EV sliders and the dialog, asks the
 * server over TCP to use the item on this Pokémon, and closes the prompt.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.bag.Item

internal class EVMedicineButtonConfirmListener(private val target: Actor,
                                               private val dialog: PartyPokemonDialog,
                                               private val itemName: String,
                                               private val item: Item): ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        // Each slider goes back to its start value and is disabled, so no EV edits can be made
        // while the item request is pending.
        dialog.slidersByStatType.forEach { (_, slider) ->
            slider.reset()
            slider.disable()
        }
        dialog.evActionButtonsTable?.showApplyingItemMessage(itemName)
        dialog.vitaminUseRequestRunning = true
        dialog.setNotActionable()
        // The item and the target Pokémon are sent as ids, and the source values mark the request
        // as coming from the party EV UI.
        PartyPokemonDialog.networkService.sendTcp(PartyPokemonDialog.messageFactory.getBagItemUseMessage(
                item.id,
                dialog.ourPokemon.databaseId,
                NetworkProtocol.NetworkMessage.BagItemUseSource.VIA_UI,
                NetworkProtocol.NetworkMessage.ItemUseUISource.PARTY_UI_EV))
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
