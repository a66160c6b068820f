/*
 * Drives the game pass window and the notifications around it from server messages.
 * initBlazePassData must run first, since the lateinit season data is read by
 * showOrCloseBlazePassDialog and handed to every GamePassDialog built here. The dialog opens in
 * one of two ways: through a server request when the pass is applied, or directly through
 * handleBlazePassRequestResponseMessage with no response. A successful reset rebuilds the dialog
 * the same way. The gamePassDialog field is the shared open-or-closed state: it is set on creation
 * and cleared by the dialog's closing action, while the claim, apply, expiry and level-up handlers
 * report through the companion's locale and notification services.
 */
package com.jalvera.game.client.ui.dialogs.blazepass

import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassAppliedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassClaimResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassInitDataMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassInitResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassResetResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassRewardType.GAME_PASS_BLAZE_GEMS
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GamePassRewardType.GAME_PASS_ITEM
import com.jalvera.common.pass.GamePassActionFailure
import com.jalvera.game.client.assets.data.GamePassDataWrapper
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService

/**
 * Opens and closes the BlazePass UI and keeps track of whether it is currently open.
 */
class GamePassDialogService(
    private val ourPlayer: OurPlayer, private val stage: Stage, private val mapManager: MapManager,
    private val playerManager: OurPlayerManager,
) {

    /**
     * Reading this before initBlazePassData has run throws UninitializedPropertyAccessException.
     */
    private lateinit var blazePassData: GamePassDataWrapper
    /**
     * Null while no dialog is open; it decides whether showOrCloseBlazePassDialog opens a dialog
     * or fades the current one out.
     */
    private var gamePassDialog: GamePassDialog? = null

    /**
     * Initializes BlazePassData from [GamePassInitDataMessage].
     */
    fun initBlazePassData(gamePassInitDataMessage: GamePassInitDataMessage) {
        blazePassData = GamePassDataWrapper.init(gamePassInitDataMessage)
    }

    /**
     * Opens [GamePassDialog] if it is not already opened otherwise fade it out.
     */
    fun showOrCloseBlazePassDialog() {
        if (gamePassDialog == null) {
            val currentGamePassMetadata = blazePassData.currentGamePassMetadata
            // With no active season no dialog is built; the player only gets a notification, and
            // not even that when another map dialog is showing.
            if (!currentGamePassMetadata.isActive()) {

                if (mapManager.isDialogShown) {
                    return
                }

                val s = localeService.get("no_game_pass_season_running")
                notificationService.showNotification(s)
                return
            }

            // An applied pass needs its details from the server before the dialog opens; without
            // one, the dialog opens right away with a null response.
            if (ourPlayer.isGamePassApplied) {
                networkService.sendTcp(messageFactory.gamePassDetailsRequestMessage)
            } else {
                handleBlazePassRequestResponseMessage(null)
            }
        } else gamePassDialog?.fadeOut()
    }

    /**
     * Handler invoked when [GamePassInitResponseMessage] is received from server.
     */
    fun handleBlazePassRequestResponseMessage(blazePassInitResponseMessage: GamePassInitResponseMessage?) {
        if (mapManager.isDialogShown) {
            return
        }

        // Any dialog already open fades out before the field is pointed at the new one.
        gamePassDialog?.fadeOut()

        gamePassDialog = GamePassDialog(mapManager, blazePassInitResponseMessage, blazePassData)
        // Clearing the field on close lets the next showOrCloseBlazePassDialog call open a fresh
        // dialog instead of fading one out.
        gamePassDialog?.addClosingAction { gamePassDialog = null }
        stage.addActor(gamePassDialog!!.fadeIn())
    }

    /**
     * Handler invoked when [GamePassResetResponseMessage] is received from server
     */
    fun handleGamePassResetResponseMessage(gamePassResetResponseMessage: GamePassResetResponseMessage) {
        if (gamePassResetResponseMessage.success) {

            val s = localeService.get(
                "game_pass_reset_success",
                gamePassResetResponseMessage.tokensDeducted,
                gamePassResetResponseMessage.tokensAfterReset
            )
            notificationService.showChatNotification(
                s
            )
            gamePassDialog?.fadeOut()

            // The reset reply carries its own init response, so the dialog is rebuilt from it
            // without another request.
            val gamePassInitResponseMessage = gamePassResetResponseMessage.gamePassInitResponseMessage
            gamePassDialog = GamePassDialog(mapManager, gamePassInitResponseMessage, blazePassData)
            gamePassDialog?.addClosingAction { gamePassDialog = null }
            stage.addActor(gamePassDialog!!.fadeIn())
        } else {
            val s = localeService.get("could_not_reset_game_pass")
            notificationService.showChatNotification(s)
        }
    }

    /**
     * Handlers for [GamePassClaimResponseMessage]
     */
    fun handle(message: GamePassClaimResponseMessage) {
        if (message.success) {
            if (message.gamePassRewardType == GAME_PASS_BLAZE_GEMS) {
                // The amount shown is computed before donatorTokens is updated: with 100 tokens
                // held and 150 after the claim, the message reports 50.
                val s = localeService.get(
                    "blaze_gems_claimed_successfully",
                    message.totalBlazeGemsAfterReceived - ourPlayer.donatorTokens
                )
                notificationService.showNotification(s)
                ourPlayer.donatorTokens = message.totalBlazeGemsAfterReceived
            } else if (message.gamePassRewardType == GAME_PASS_ITEM) {
                // Updates the bag without the usual UI notice and returns the quantity used in the
                // message below.
                val claimedQuantity = playerManager.updateItemInPlayersBagWithoutUINotification(
                    message.itemClaimedWithLatestQuantityMessage, true
                )
                val s = localeService.get(
                    "item_claimed_successfully", claimedQuantity,
                    ItemUIUtils.getTranslatedReadableName(message.itemClaimedWithLatestQuantityMessage.itemId)
                )
                notificationService.showNotification(s)
            }

            // Only an open dialog is told about the claim; with none, nothing further happens
            // here.
            gamePassDialog?.setItemClaimed(message)
        } else {
            // The error code is mapped to a failure whose own locale key is translated and then
            // inserted into the generic failure message.
            val gamePassActionFailure = GamePassActionFailure.get(message.errorCode)
            val s = localeService.get(
                "pass_item_claim_failure", localeService.get(
                    gamePassActionFailure.localeKey
                ))
            notificationService.showNotification(s)
        }
    }

    /**
     * Handler for [GamePassAppliedMessage]: marks the game pass as applied and notifies the player.
     */
    fun handle(message: GamePassAppliedMessage) {
        // Set before notifying, so a later showOrCloseBlazePassDialog requests the pass details
        // from the server.
        ourPlayer.isGamePassApplied = true

        val gamePassLocaleKey =
            if (message.isPremium) "premium_game_pass_apply_success" else "game_pass_apply_success"
        val s= localeService.get(gamePassLocaleKey)
        notificationService.showNotification(s)
    }

    /**
     * Generic message displayed to let our player know that the game pass has been expired.
     */
    fun showGamePassExpirationNotificationMessage() {
        val s= localeService.get("game_pass_expired")
        notificationService.showNotification(s)
    }

    /**
     * Handler that notifies the player and plays the level up sound whenever a new game pass level is achieved.
     */
    fun handle(message: NetworkMessage.GamePassLevelUpMessage) {
        val s = localeService.get("game_pass_levelled_up", message.level)
        notificationService.showNotification(s)
        ClientModule.getSoundManager().playLevelUpSound()
    }

    companion object {
        /**
         * These services are fetched once, when the companion object is first initialized, and
         * shared by every instance.
         */
        private val networkService = ClientModule.getNetworkService()
        private val messageFactory = ClientModule.getMessageFactory()
        private val notificationService = ClientModule.getClientNotificationService()
        private val localeService = LocaleService.of("shared_messages")
    }
}
