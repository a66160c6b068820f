/*
 * Keeps at most one bag dialog open and routes the server's item responses to it.
 * showOrCloseBagDialog toggles the dialog, and the close callback handed to BagDialog clears the
 * held reference, so every other method does nothing while no dialog exists. Most handlers first
 * update the player's bag data through the player manager and then ask the dialog to refresh, so
 * the view shows the new quantities. On a rejection a localized notification is shown and the
 * dialog's actions are re-enabled instead.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.HoldItemChangeRequestResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemDropOnMapResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemQuantityChangeMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemUseResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LootBoxOpenedRewardMessage
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.ui.hud.HUDManager

class BagDialogService(
    private val ourPlayer: OurPlayer,
    private val stage: Stage,
    private val mapManager: MapManager,
    private val playerManager: OurPlayerManager
) : ItemActorDropListener {

    companion object {
        private val localeService = LocaleService.of("bag")
    }

    /**
     * Null while no dialog is open; it is set only in showOrCloseBagDialog and cleared only by the
     * close callback passed to BagDialog.
     */
    private var bagDialog: BagDialog? = null

    /**
     * Returns false only when a new dialog would open while another map dialog is shown or the
     * player is battling; opening or closing returns true.
     */
    fun showOrCloseBagDialog(): Boolean {
        if (bagDialog == null) {
            if (mapManager.isDialogShown() || ourPlayer.isBattling) return false
            bagDialog = BagDialog(ourPlayer, mapManager) {
                bagDialog = null
            }
            stage.addActor(bagDialog?.fadeIn())
        } else {
            // Closing does not null the field here; that happens in the close callback given at
            // construction.
            bagDialog!!.close()
        }
        return true
    }

    override fun accept(itemId: Int, partyPokemonActor: PartyHudActorDropListener.PartyPokemonActor) {
        bagDialog?.accept(itemId, partyPokemonActor)
    }

    fun handleHoldItemChangeRequestResponseMessage(message: HoldItemChangeRequestResponseMessage) {
        if (message.approved) {
            bagDialog?.refreshCurrentView()
        }
    }

    fun handleItemDropOnMapResponseMessage(message: ItemDropOnMapResponseMessage) {
        if (message.approved) {
            ClientModule.getClientNotificationService()
                .showNotification(
                    localeService.get("item_drop_success", ItemUIUtils.getTranslatedReadableName(message.changedItemData.itemId))
                )
            bagDialog?.refreshCurrentView()
        } else {
            // On rejection the view is not refreshed; only its actions are re-enabled after the
            // notice.
            ClientModule.getClientNotificationService()
                .showNotification(localeService.get("item_drop_failure"))
            bagDialog?.enableActions()
        }
    }

    fun enableBagDialogAndUpdateQuantitiesIfNeeded() {
        bagDialog?.refreshCurrentView()
    }

    fun handleItemQuantityChangeMessage(message: ItemQuantityChangeMessage) {
        // The manager update comes before the refresh so the dialog redraws from the changed
        // quantity.
        playerManager.handleItemQuantityChangedMessage(message)
        bagDialog?.refreshCurrentView()
    }

    fun handlePlayerBagUpdateOutside() {
        bagDialog?.refreshCurrentView()
    }

    fun hideBagDialog() {
        // Hides without closing, so the dialog and its state survive for showBagDialogIfHidden.
        bagDialog?.isVisible = false
    }

    fun showBagDialogIfHidden() {
        // Besides making the dialog visible, this re-enables actions that may have been disabled
        // while it was hidden.
        bagDialog?.isVisible = true
        bagDialog?.enableActions()
    }

    fun handleItemUseFailure() {
        bagDialog?.handleItemUseFailure()
    }

    fun handleItemUseResponseMessage(message: ItemUseResponseMessage) {
        if (message.approved) {
            // Quantities are updated before the refresh so the dialog shows the count left after
            // the use.
            playerManager.handleItemUseSuccessMessageQuantityUpdate(message)
            enableBagDialogAndUpdateQuantitiesIfNeeded()
        } else {
            // The server's failureReason is used directly as the locale key for the notification
            // text.
            val localizedMessage = localeService.get(message.failureReason)
            ClientModule.getClientNotificationService()
                .showNotification(localizedMessage)
            handleItemUseFailure()
        }
    }

    fun handleLootBoxOpenedResponseMessage(message: LootBoxOpenedRewardMessage, hudManager: HUDManager) {
        // The dialog is hidden, not closed, and the HUD panels fade out while the reward animation
        // plays.
        bagDialog?.isVisible = false
        hudManager.fadeOutAllPanels()
        // Bag data is changed before the animation starts: first the opened box's new quantity,
        // then each reward item.
        playerManager.updateItemInPlayersBagWithoutUINotification(message.boxWhichWasOpenedLatestQuantity, false)
        for (lootBoxItem in message.rewardsList)
            playerManager.addLootBoxItemInBag(lootBoxItem)
        stage.addActor(
            LootBoxAnimationTable(message) {
                hudManager.fadeInAllPanels()
                bagDialog?.refreshCurrentView()
                bagDialog?.isVisible = true
            }
        )
    }

    fun removeBagForBattle() {
        // Closes rather than hides, so a later showOrCloseBagDialog builds a new dialog.
        bagDialog?.close()
    }

    fun handleBlazeRadarConsumedApplyAgainMessage() {
        // 1324 is the blaze radar item id
        if (ourPlayer.bag.hasItem(1324)) {
            // canProceed is set to false while the question is shown, and both yes and no set it
            // back to true, so neither answer leaves it false.
            ourPlayer.canProceed(false)
            stage.addActor(
                PBOYesNoDialog(
                    localeService.get("blaze_radar.consumed.title"),
                    localeService.get("blaze_radar.consumed.apply_again"),
                    object : PBOYesNoDialog.OnlyYesNoListener {

                        override fun yes() {
                            ourPlayer.canProceed(true)
                            // Sends a bag item use request for the same item, with VIA_UI as the
                            // source.
                            ClientModule.getNetworkService()
                                .sendTcp(
                                    ClientModule.getMessageFactory()
                                        .getBagItemUseMessage(
                                            1324,
                                            NetworkMessage.BagItemUseSource.VIA_UI
                                        )
                                )
                        }

                        override fun no() {
                            ourPlayer.canProceed(true)
                        }

                    }
                ).fadeIn()
            )
        }
    }

}
