/*
 * Forwards dynamax invasion network messages to the map manager, the HUD and the player's bag, and
 * tells the player about them through localized notifications. When an invasion starts, the HUD
 * gets an icon with the end time and the chat gets a notice. When an invasion ends, the icon is
 * removed and a success or failure message is shown. The reward message updates the bag and
 * reports the best damage, the rank and the quantity claimed. Every text comes from one shared
 * locale bundle and is shown in one shared colour.
 */
package com.jalvera.game.client.ui.dialogs.dynamax

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.ClientNotificationService
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.hud.HUDManager

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DynamaxInvasionMessageHandler @Inject constructor(
    private val mapManager: MapManager,
    private val notificationService: ClientNotificationService,
    private val playerManager: OurPlayerManager,
    private val mapMetadataProvider: MapMetadataProvider
) {

    fun handle(message: NetworkProtocol.NetworkMessage.DynamaxInvasionOverMessage) {
        mapManager.endDynamaxInvasion(message)
    }

    /**
     * The icon is removed whatever the outcome; the two branches differ only in the locale key
     * chosen by allDefeated, and both fill in the map's name.
     */
    fun handle(message: NetworkProtocol.NetworkMessage.DynamaxInvasionOverAnnounceMessage, hudManager: HUDManager) {
        hudManager.removeDynamaxInvasionIcon()
        if (message.allDefeated) {
            localeService.get(
                "dynamax_invasion_over_success",
                mapMetadataProvider.get(message.mapId).name
            ).also {
                notificationService.showNotification(it, dynamaxColorCode)
            }
        } else {
            localeService.get(
                "dynamax_invasion_over_failure",
                mapMetadataProvider.get(message.mapId).name
            ).also {
                notificationService.showNotification(it, dynamaxColorCode)
            }
        }
    }

    /**
     * The end time is passed both to the HUD icon and, formatted to client time, into the text,
     * which goes to chat rather than to a popup notification.
     */
    fun handle(message: NetworkProtocol.NetworkMessage.DynamaxInvasionStartAnnounceMessage, hudManager: HUDManager) {
        hudManager.addDynamaxInvasionIcon(message.mapId, message.endDateTimeMillis)
        localeService.get(
            "dynamax_are_now_invading",
            mapMetadataProvider.get(message.mapId).name,
            DateTimeProvider.formatToClientTime(message.endDateTimeMillis)
        ).also {
            notificationService.showChatNotification(it, dynamaxColorCode)
        }
    }

    fun handle(
        message: NetworkProtocol.NetworkMessage.DynamaxAttackNpcInitMessage,
        secondaryStage: Stage,
        gameCamera: OrthographicCamera
    ) {
        mapManager.addDynamaxPokemonAndLightTheEnvironment(message, secondaryStage, gameCamera)
    }

    fun handle(message: NetworkProtocol.NetworkMessage.DynamaxAttackNpcHUDHpUpdateMessage) {
        mapManager.handleDynamaxHpUpdateMessage(message)
    }

    fun handle(message: NetworkProtocol.NetworkMessage.DynamaxLeaderboardUpdateMessage, hudManager: HUDManager) {
        hudManager.showDynamaxLeaderboard(message)
    }

    /**
     * The method reference picks the single-argument showNotification, so no dynamax colour is
     * passed here.
     */
    fun showInvasionOverNotification() {
        localeService.get("dynamax_invasion_is_not_running")
            .also(notificationService::showNotification)
    }

    /**
     * The value returned by updateItemInPlayersBagWithoutUINotification becomes quantityClaimed.
     * The best damage is the highest damageDealt in the list: for damages 120, 450 and 300 it is
     * 450. An empty list gives null, and that null is passed into the text.
     */
    fun handle(message: NetworkProtocol.NetworkMessage.DynamaxDefeatedRewardAndRankMessage) {
        playerManager.updateItemInPlayersBagWithoutUINotification(
            message.dyniteOresAfterReward,
            true
        ).also { quantityClaimed ->
            val bestDamageDealt = message.damageByPlayerOnAllDynamaxesList.maxByOrNull {
                it.damageDealt
            }
            localeService.get(
                "dynamax_invasion_end_result",
                bestDamageDealt?.damageDealt,
                message.bestRanking,
                quantityClaimed
            ).also {
                notificationService.showChatNotification(it, dynamaxColorCode)
            }
        }
    }

    companion object {
        /**
         * Built once for the class and shared by every handle method.
         */
        private val localeService = LocaleService.of("shared_messages")
        /**
         * Parsed once from hex; it is public, so other code can match this colour.
         */
        val dynamaxColorCode: Color = Color.valueOf("ff7380")
    }
}
