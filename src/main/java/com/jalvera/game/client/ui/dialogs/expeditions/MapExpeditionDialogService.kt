/*
 * Routes expedition server messages to two client dialogs on the given stage, each kept in a
 * nullable field while open. Request and atlas-open messages create a dialog whose closing action
 * clears its field. Later messages act on that field and are skipped when it is null, but a
 * failure always shows a notification.
 */
package com.jalvera.game.client.ui.dialogs.expeditions

import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.expeditions.ExpeditionInitFailureType
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.LocaleService

class MapExpeditionDialogService(private val stage: Stage, private val mapManager: MapManager) {

    private var mapExpeditionInitiateRequestDialog: MapExpeditionInitiateRequestDialog? = null
    private var mapExpeditionsAtlasAndLogDataDialog : MapExpeditionsAtlasAndLogDataDialog? = null

    fun handleMapExpeditionInitChoseOptionsRequestMessage(message: NetworkMessageV2.MapExpeditionInitChoseOptionsRequestMessage) {
        mapExpeditionInitiateRequestDialog = MapExpeditionInitiateRequestDialog(stage, message, mapManager)
        // Resetting the field on close makes later failure or init messages find null and do
        // nothing.
        mapExpeditionInitiateRequestDialog!!.addClosingAction {
            mapExpeditionInitiateRequestDialog = null
        }
    }

    fun handleMapExpeditionInitFailureResponseMessage(message: NetworkMessageV2.MapExpeditionInitFailureResponseMessage) {
        mapExpeditionInitiateRequestDialog?.fadeOut()
        // The failure code selects an ExpeditionInitFailureType whose locale key gives the reason
        // text, inserted into the "expedition_init_failure" message.
        val detailedReasonMessage = LocaleService.COMMON.get(ExpeditionInitFailureType.get(message.failureReason).localeKey)
        ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("expedition_init_failure", detailedReasonMessage))
    }

    fun handleMapExpeditionInitMessage() {
        mapExpeditionInitiateRequestDialog?.fadeOut()
    }

    fun handleMapExpeditionAtlasDialogOpenResponseMessage(message: NetworkMessageV2.MapExpeditionAtlasDialogOpenResponseMessage) {
        mapExpeditionsAtlasAndLogDataDialog = MapExpeditionsAtlasAndLogDataDialog(message, stage, mapManager)
        // Reset on close, so tab updates that arrive afterwards are dropped.
        mapExpeditionsAtlasAndLogDataDialog!!.addClosingAction {
            mapExpeditionsAtlasAndLogDataDialog = null
        }
    }

    fun handleMapExpeditionPlayerHistoryResponseMessage(message: NetworkMessageV2.MapExpeditionPlayerHistoryResponseMessage) {
        // Does nothing unless the atlas dialog is still open.
        mapExpeditionsAtlasAndLogDataDialog?.updateHistoryTab(message)
    }

    fun handleMapExpeditionLeaderboardDataResponseMess(message: NetworkMessageV2.MapExpeditionLeaderboardDataResponseMessage,
                                                       ourPlayer: OurPlayer) {
        // Also ignored without an open atlas dialog; the player's userName is forwarded with the
        // data.
        mapExpeditionsAtlasAndLogDataDialog?.updateLeaderboardTab(message, ourPlayer.userName)
    }
}
