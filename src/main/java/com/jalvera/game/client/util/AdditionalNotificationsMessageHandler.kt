/*
 * Turns several server messages into localized player notifications, each formatted from the
 * shared_messages locale bundle and shown through the injected notification service. Item-bomb
 * jackpots and roaming-Pokémon area changes go to the chat channel. Server-item openings,
 * randomized item placement and luck-protection events use regular notifications. Item ids and
 * Pokémon names are translated into readable names before they fill a message template.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.ClientNotificationService
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils

class AdditionalNotificationsMessageHandler(
    private val clientNotificationService: ClientNotificationService
) {

    companion object {
        /**
         * The locale lookup lives in the companion object, so every handler instance shares one.
         */
        private val localeService = LocaleService.of("shared_messages")
    }

    fun handle(message: NetworkProtocol.NetworkMessage.ItemBombJackpotResultMessage) {
        clientNotificationService.showChatNotification(
            localeService.get("received_item_from_bomb", message.winner, message.item),
            Color.valueOf("#caebf2")
        )
    }

    fun handle(message: NetworkProtocol.NetworkMessage.DonationToServerTypeItemOpenMessage) {
        // The template is filled with the opener's username and the item's translated name, not
        // its raw id.
        clientNotificationService.showNotification(
            localeService.get("opened_a_server_item", message.username, ItemUIUtils.getTranslatedReadableName(message.itemId)),
            Color.valueOf("#a9a9a9")
        )
    }

    fun showItemBombRandomisedOnVariousCellsMessage() {
        clientNotificationService.showNotification(localeService.get("randomised_items_placed"))
    }

    fun handle(message: NetworkProtocol.NetworkMessage.RoamingPokemonSpawnAreaChangeNotificationMessage) {
        clientNotificationService.showChatNotification(localeService.get("roaming_pokemon_location_changed", PokemonUIUtils.getTranslatedName(message.pokemonName)))
    }

    /**
     * Only the four luck-protection types produce a notification; any other type reaches the empty
     * branch and is ignored.
     */
    fun handleForLuckProtection(type: NetworkProtocol.NetworkMessage.Type) {
        when (type) {
            NetworkProtocol.NetworkMessage.Type.URLuckProtectionActivatedMess -> clientNotificationService.showNotification(localeService.get("ur_luck_activated"))
            NetworkProtocol.NetworkMessage.Type.URLuckProtectionOverMess -> clientNotificationService.showNotification(localeService.get("ur_luck_counter_reset"))
            NetworkProtocol.NetworkMessage.Type.LegendaryLuckProtectionActivatedMess -> clientNotificationService.showNotification(localeService.get("legendary_luck_activated"))
            NetworkProtocol.NetworkMessage.Type.LegendaryLuckProtectionOverMess -> clientNotificationService.showNotification(localeService.get("legendary_luck_counter_reset"))
            else -> {}
        }
    }

}
