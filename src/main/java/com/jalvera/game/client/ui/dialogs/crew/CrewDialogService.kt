/*
 * Client-side controller for the crew dialog and the server's crew replies. Toggling asks the
 * server for crew details, and the details reply builds a CrewDialog that stays in crewDialog
 * until its onClose callback clears it. Success and failure replies are routed by action type to
 * notifications, to player-state updates through ourPlayerManager, and to calls on the open
 * dialog. Every dialog call uses a null-safe call, so a reply that arrives while no dialog is open
 * still shows its notification. Network and locale services are companion-level values fetched
 * from ClientModule.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.util.dialog.OptionDialogListener
import com.jalvera.common.crew.CrewActionFailureType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CWFastTeleportFailureMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewActionFailureMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewActionSuccessMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewInviteRequestMessage
import com.jalvera.common.tradehouse.TradeHouseViolation
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import java.util.Locale

class CrewDialogService(
    private val ourPlayer: OurPlayer,
    private val stage: Stage,
    private val mapManager: MapManager,
    private val ourPlayerManager: OurPlayerManager,
) {
    /**
     * The open dialog, or null. It is set only in handleCrewDetailsMessage and reset by the
     * dialog's own onClose callback.
     */
    private var crewDialog: CrewDialog? = null


    fun showOrCloseCrewDialog() {
        // Copied to a local so the null check can smart-cast, since the property is a mutable var.
        val crewDialog = crewDialog
        if (crewDialog == null) {
            // With no dialog open, nothing is shown yet. The dialog is built later, when the
            // server answers with a CrewDetailMessage.
            networkService.sendTcp(messageFactoryFactory.crewDetailsRequestMessage)
        } else if (crewDialog.canCloseDialog()) {
            crewDialog.fadeOut()
        }
    }

    fun handleCrewDetailsMessage(crewDetailsMessage: NetworkMessage.CrewDetailMessage) {
        // While mapManager reports a dialog shown, the details reply is dropped and no crew dialog
        // is opened.
        if (mapManager.isDialogShown) {
            return
        }
        // Any dialog still held is faded out before the reference is replaced by the new one.
        crewDialog?.fadeOut()
        crewDialog = CrewDialog(
            ourPlayer,
            crewDetailsMessage,
            mapManager,
            stage,
            onClose = {
                crewDialog = null
            }
        )
        // The result of fadeIn is the actor added to the stage.
        stage.addActor(crewDialog?.fadeIn())
    }

    fun handleCrewActionFailureMessage(message: CrewActionFailureMessage) {
        // Storage deposit and withdraw failures get their own wording. Every other action type
        // uses the generic text, with the reason looked up from errorCode.
        when (message.crewActionType) {
            NetworkMessage.CrewActionType.STORAGE_DEPOSIT -> handleStorageDepositFailure(message)
            NetworkMessage.CrewActionType.STORAGE_WITHDRAW -> handleStorageWithdrawFailure(message)
            else -> {
                ClientModule.getClientNotificationService()
                    .showNotification(
                        localeService.get("crew_action_failure", localeService.get(message.errorCode.toCrewActionFailureType().localeKey))
                    )
                // Turns the dialog's actions back on after the failure so the user can act again.
                // Nothing happens if no dialog is open.
                crewDialog?.enableUiActions()
            }
        }
    }

    private fun handleStorageWithdrawFailure(message: CrewActionFailureMessage) {
        val crewActionFailureType: CrewActionFailureType = message.errorCode.toCrewActionFailureType()

        // A rules violation shows the tradehouse text for storageViolationCode instead of the
        // generic failure reason.
        val messageText = if (crewActionFailureType == CrewActionFailureType.STORAGE_ITEM_VIOLATES_RULES) {
            localeService.get("withdraw_failure_with_violation", violationLocaleService.get(TradeHouseViolation.byCode(message.storageViolationCode).messageKey))
        } else {
            localeService.get("withdraw_failure", localeService.get(crewActionFailureType.localeKey))
        }
        crewDialog?.enableUiActions()
        ClientModule.getClientNotificationService().showNotification(messageText)
    }

    private fun handleStorageDepositFailure(message: CrewActionFailureMessage) {
        // Mirrors the withdraw handler, using the deposit locale keys.
        val crewActionFailureType: CrewActionFailureType = message.errorCode.toCrewActionFailureType()

        val messageText = if (crewActionFailureType == CrewActionFailureType.STORAGE_ITEM_VIOLATES_RULES) {
            localeService.get("deposit_failure_with_violation", violationLocaleService.get(TradeHouseViolation.byCode(message.storageViolationCode).messageKey))
        } else {
            localeService.get("deposit_failure", localeService.get(crewActionFailureType.localeKey))
        }
        crewDialog?.enableUiActions()
        ClientModule.getClientNotificationService().showNotification(messageText)
    }

    fun handleCrewActionSuccessMessage(message: CrewActionSuccessMessage) {
        // The bound type is reused by the last two branches, which build the locale key from the
        // enum name; for example, MEMBER_KICK gives "member_kick_success".
        when (val type = message.crewActionType) {
            NetworkMessage.CrewActionType.STORAGE_DEPOSIT -> {
                ClientModule.getClientNotificationService().showNotification(
                    localeService.get("crew_storage_deposit_success")
                )
                // A Pokemon deposit also carries a party update, which is applied before the
                // storage view is refreshed.
                if (message.crewStorageDetailsResponseMessage.type == NetworkMessage.CrewStorageType.CREW_POKEMON) {
                    ourPlayerManager.handlePartyUpdateMessage(message.crewPokemonStorageSuccessPartyUpdateMessage)
                }
                crewDialog?.handleCrewStorageDetailMessage(message.crewStorageDetailsResponseMessage)
            }
            NetworkMessage.CrewActionType.STORAGE_WITHDRAW -> {
                handleStorageWithdrawSuccessMessage(message)
            }
            NetworkMessage.CrewActionType.JOURNAL_CHANGE -> {
                crewDialog?.handleAnnouncementUpdateSuccess()
            }
            NetworkMessage.CrewActionType.LOGO_CHANGE -> {
                crewDialog?.handleLogoChangeSuccess(message.logoId)
            }
            NetworkMessage.CrewActionType.LEAVE -> {
                // The dialog handles the leave first and then fades out. The crew id is then taken
                // from the message rather than cleared locally.
                crewDialog?.handleLeaveCrewSuccess()
                crewDialog?.fadeOut()
                ClientModule.getClientNotificationService().showNotification(
                    localeService.get("crew_left_success")
                )
                ourPlayer.crewId = message.crewId
            }
            NetworkMessage.CrewActionType.CREW_LOGS_VIEW -> {
                crewDialog?.showLogs(message.crewActionLogsMessage)
            }
            NetworkMessage.CrewActionType.BANK_LOGS_VIEW -> {
                crewDialog?.showStorageLogs(message.crewStorageLogsMessage)
            }
            NetworkMessage.CrewActionType.SKILL_BUY -> {
                ClientModule.getClientNotificationService().showNotification(
                    localeService.get("crew_skill_buy_success")
                )
                crewDialog?.handleSkillBuySuccess(message.crewUnlocksData)
            }
            NetworkMessage.CrewActionType.MEMBER_KICK, NetworkMessage.CrewActionType.CHANGE_LEADER,
            NetworkMessage.CrewActionType.GENERAL_ADD, NetworkMessage.CrewActionType.GENERAL_REMOVE,
            NetworkMessage.CrewActionType.PERMISSIONS_UPDATE -> {
                // Rebuilds the summary from the fresh crew details sent with the reply.
                crewDialog?.refreshSummaryView(type, message.crewDetailMessage)
                ClientModule.getClientNotificationService().showNotification(
                    localeService.get("${type.toString().lowercase(Locale.ENGLISH)}_success")
                )
            }

            else -> {
                // Any other action only re-enables the dialog and shows the name-derived success
                // text, so each such type needs a matching key in the crew_manager bundle.
                crewDialog?.enableUiActions()
                ClientModule.getClientNotificationService().showNotification(
                    localeService.get("${type.toString().lowercase(Locale.ENGLISH)}_success")
                )
            }
        }
    }

    private fun handleStorageWithdrawSuccessMessage(message: CrewActionSuccessMessage) {
        ClientModule.getClientNotificationService().showNotification(
            localeService.get("crew_storage_withdraw_success")
        )

        // For both storage types, a cash withdrawal sets the new cash total, and any other
        // withdrawal adds the received item or Pokemon. Any other storage type throws, and then
        // the dialog is not refreshed.
        when (message.crewStorageDetailsResponseMessage.type) {
            NetworkMessage.CrewStorageType.CREW_ITEM -> {
                if (message.wasCashWithdrawalRequest) {
                    ourPlayerManager.updatePlayerCash(message.totalCashAfterWithdrawal)
                } else {
                    ourPlayerManager.handleItemReceivedMessage(message.withdrawnItemWithLatestQuantity)
                }
            }

            NetworkMessage.CrewStorageType.CREW_POKEMON -> {
                if (message.wasCashWithdrawalRequest) {
                    ourPlayerManager.updatePlayerCash(message.totalCashAfterWithdrawal)
                } else {
                    ourPlayerManager.handleCrewStoragePokemonReceived(message.withdrawnPokemon)
                }
            }

            else -> throw IllegalStateException("Invalid case ${message.crewStorageDetailsResponseMessage.type}")
        }
        // The storage view is refreshed only after the player's own state has been updated.
        crewDialog?.handleCrewStorageDetailMessage(message.crewStorageDetailsResponseMessage)
    }

    /**
     * Forwarded to the dialog; ignored when no dialog is open.
     */
    fun handleCrewStorageDetailMessage(message: NetworkMessage.CrewStorageDetailsResponseMessage) {
        crewDialog?.handleCrewStorageDetailMessage(message)
    }

    fun handleLevelUpMessage(message: NetworkMessage.CrewLevelUpMessage) {
        // The level is updated on the dialog if one is open, but the notification is shown either
        // way.
        crewDialog?.updateLevel(message.level)
        ClientModule.getClientNotificationService().showNotification(
            localeService.get("crew_levelled_up", message.level)
        )
    }

    fun handleCrewInviteRequestMessage(message: CrewInviteRequestMessage) {
        // The invitation prompt is independent of crewDialog, so it can appear whether or not the
        // crew dialog is open.
        val invitationResponse = PBOYesNoDialog(
            localeService.get("join_crew_title"),
            localeService.get("crew_join_request", message.invitorName, message.crewname),
            object : OptionDialogListener {
                override fun yes() {
                    networkService.sendTcp(messageFactoryFactory.getCrewInviteResponseMessage(true, message))
                }

                override fun no() {
                    networkService.sendTcp(messageFactoryFactory.getCrewInviteResponseMessage(false, message))
                }

                // Cancelling sends no reply, unlike yes and no.
                override fun cancel() {
                    // Don't do anything
                }
            }
        )
        stage.addActor(invitationResponse.fadeIn())
    }

    fun closeCrewDialogForced() {
        // Unlike the toggle, this skips the canCloseDialog check.
        crewDialog?.forceClose()
    }

    fun handleCWFastTeleportFailureMessage(message: CWFastTeleportFailureMessage) {
        ClientModule.getClientNotificationService().showNotification(
            localeService.get("fast_teleport_failure",
                localeService.get(CrewActionFailureType.byId(message.errorCode).localeKey))
        )
    }

    /**
     * Initialized once with the class and shared by all instances, so ClientModule must already
     * provide these services when the class is first used.
     */
    companion object {
        internal val networkService: NetworkService = ClientModule.getNetworkService()
        internal val messageFactoryFactory: MessageFactory = ClientModule.getMessageFactory()
        /**
         * The crew_manager bundle supplies all crew text; the tradehouse bundle is used only for
         * storage violation messages.
         */
        private val localeService = LocaleService.of("crew_manager")
        private val violationLocaleService = LocaleService.of("tradehouse")
    }
}
