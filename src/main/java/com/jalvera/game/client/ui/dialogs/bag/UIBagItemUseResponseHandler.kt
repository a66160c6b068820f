/*
 * Routes server replies about items used from the bag UI. Failure replies are chosen by their UI
 * source, and EV and move failures go to separate party service handlers. PP restore replies
 * update player state first and then notify the party UI where needed.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.ui.dialogs.party.PartyPokemonService

class UIBagItemUseResponseHandler(
    private val partyPokemonService: PartyPokemonService,
    private val playerManager: OurPlayerManager
) {
    fun handleItemUseFailureMessage(message: NetworkProtocol.NetworkMessage.ItemUseViaUIFailureResponseMessage) {
        when (message.source) {
            NetworkProtocol.NetworkMessage.ItemUseUISource.PARTY_UI_EV -> {
                partyPokemonService.handleEVItemUseFailureMessage(message)
            }

            NetworkProtocol.NetworkMessage.ItemUseUISource.PARTY_UI_IV -> {
                TODO("Not needed")
            }

            NetworkProtocol.NetworkMessage.ItemUseUISource.PARTY_UI_MOVES -> {
                partyPokemonService.handleMoveItemFailureMessage(message)
            }

            else -> {
                TODO("Not needed")
            }
        }
    }
    /**
     * playerManager.restorePp runs for every PP restore reply, whatever its source.
     */
    fun handlePpRestoreResponseMessage(message: NetworkProtocol.NetworkMessage.BagItemOutsideBattlePpRestoreMessage){
        // Restore the pp
        playerManager.restorePp(message)

        // Only a use made via the UI passes the message id and item id on to the party service.
        if(message.bagItemSource == NetworkProtocol.NetworkMessage.BagItemUseSource.VIA_UI){
            partyPokemonService.handleMovePpRestoreMessage(message.id, message.itemId)
        }
    }
}
