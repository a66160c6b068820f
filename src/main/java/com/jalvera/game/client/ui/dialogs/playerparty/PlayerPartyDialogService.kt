/*
 * Turns server party messages into client UI. It opens a create dialog, and it opens or refreshes
 * one party details dialog. It shows localized notifications and answers party invites over TCP.
 * Two nullable dialog references are the only state. The details reference is set by a successful
 * view response and cleared by that dialog's closing action or by leave, delete and kick handling.
 * Every failure branch resolves a numeric code through PartyActionFailureType to a locale key,
 * then passes that localized reason into a wrapping message.
 */
package com.jalvera.game.client.ui.dialogs.playerparty

import com.kotcrab.vis.ui.util.dialog.OptionDialogListener
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.InvitedToPartyRequestMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.InvitedToPartyResponseResultMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyAction
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyActionResultMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyCreateResponseMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyEventMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyInviteServerResponseMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PendingPartyInviteResultMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ViewPartyDetailsResponseMessage
import com.jalvera.common.party.PartyActionFailureType
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.ClientNotificationService
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.ui.hud.TopRightPanel
import com.badlogic.gdx.scenes.scene2d.Stage

/**
 * Handles all incoming messages
 * that relate to player party systems.
 */
class PlayerPartyDialogService
    (private val stage: Stage,
     private val mapManager: MapManager,
     private val topRightPanel: TopRightPanel)
{
    companion object {
        /**
         * Looked up from ClientModule once, when the companion initializes, and shared by every
         * instance of this service.
         */
        private val NOTIFICATION_SERVICE: ClientNotificationService = ClientModule.getClientNotificationService()
    }

    // Null when no details dialog is tracked. When set, view responses and party events update
    // this dialog instead of building a new one.
    private var platerPartyDetailsDialog: PlayerPartyDetailsDialog? = null
    // Replaced on each open request; the create handler uses it only to fade the dialog out.
    private var playerPartyCreateDialog: PlayerPartyCreateDialog? = null

    fun handlePlayerPartyDialogOpenRequestMessage(){
        // The party button and stage are handed to the dialog, and the reference is kept so the
        // create response can fade it.
        playerPartyCreateDialog = PlayerPartyCreateDialog(stage, mapManager, topRightPanel.partyButton)
    }

    fun handlePartyCreateResponseMessage(message: PartyCreateResponseMessage){
        // Runs before the success check, so the create dialog fades on both outcomes; the safe
        // call makes this a no-op if no create dialog was opened.
        playerPartyCreateDialog?.fadeOut() // TODO: Do we need to do it
                                            // here or assign the party
        if(message.success){
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_create_success"))
        } else {
            // For example, a failure code maps to a PartyActionFailureType, its localeKey gives
            // the reason text, and that text fills the argument of could_not_create_party.
            val reason = LocaleService.COMMON.get(PartyActionFailureType.get(message.failureReasonCode).localeKey)
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("could_not_create_party", reason))
        }
    }

    fun handlePartyViewResponseMessage(message: ViewPartyDetailsResponseMessage){

        // If the party can be viewed, refresh the open dialog
        // or open a new one
        if(message.success){
            // Reusing the tracked dialog keeps a second details dialog from being added for the
            // same view.
            if(platerPartyDetailsDialog != null) {
                platerPartyDetailsDialog!!.update(message.viewPartyDetailsResponse)
            } else {
                platerPartyDetailsDialog = PlayerPartyDetailsDialog(message.viewPartyDetailsResponse, stage,
                        mapManager, topRightPanel.partyButton)
                // Resetting the reference on close means the next view response builds a fresh
                // dialog rather than updating one that is gone.
                platerPartyDetailsDialog!!.addClosingAction(Runnable {
                    platerPartyDetailsDialog = null
                })
            }
        } else {

            val reason = LocaleService.COMMON.get(PartyActionFailureType.get(message.failureReasonCode).localeKey)
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("could_not_view_party", reason))
        }
    }

    fun handlePartyActionResultMessage(message: PartyActionResultMessage){
        if(message.success){

            // The kind of action decides the UI. A kick keeps the dialog open and only stops its
            // loading indicator. Leave and delete close the dialog because the player no longer
            // has a party to show.
            when(message.action){
                PartyAction.REQ_KICK -> {
                    platerPartyDetailsDialog?.hideLoadingIndicator()
                    NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_kick_success", message.memberName))
                }
                PartyAction.REQ_LEAVE -> {
                    platerPartyDetailsDialog?.fadeOut()
                    // Dropping the reference means a later view response builds a new dialog.
                    platerPartyDetailsDialog = null
                    NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_left_success"))
                }
                PartyAction.REQ_DELETE -> {
                    platerPartyDetailsDialog?.fadeOut()
                    platerPartyDetailsDialog = null
                    NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_deleted_success"))
                }
                else -> {
                    NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_action_success"))
                }
            }

        } else {

            val reason = LocaleService.COMMON.get(PartyActionFailureType.get(message.failureReasonCode).localeKey)
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("could_not_perform_party_action", reason))
            // Hidden after the failure notice so the dialog stops showing loading even though
            // nothing changed.
            platerPartyDetailsDialog?.hideLoadingIndicator()

        }
    }

    fun handleKickedFromPartyMessage(){
        // This client was removed, so any open details dialog is faded out and forgotten.
        platerPartyDetailsDialog?.fadeOut()
        platerPartyDetailsDialog = null
        NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("kicked_from_party"))
    }

    fun handlePartyEventMessage(message: PartyEventMessage){

        // These events concern other members or the party itself. Join, kick and leave only
        // notify, and online and offline changes only touch the open dialog, with no notification.
        when(message.action){
            PartyAction.RES_JOINED -> { // Member successfully joins
                NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_member_joined", message.memberName))
            }
            PartyAction.RES_DELETED -> { // Leader deleted the party
                NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_deleted_by_leader"))
                platerPartyDetailsDialog?.fadeOut()
                
            }
            PartyAction.RES_KICKED -> {
                NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_member_kicked", message.memberName))
            }
            PartyAction.RES_LEAVE -> {
                NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_member_left", message.memberName))
            }
            PartyAction.RES_ONLINE -> { // Player got online
                platerPartyDetailsDialog?.updatePlayerOnlineStatus(message.memberName, true)
            }
            PartyAction.RES_OFFLINE -> { // Player got offline
                platerPartyDetailsDialog?.updatePlayerOnlineStatus(message.memberName, false)
            }
            else -> {
                // Unrecognized actions fall back to a generic message that takes the raw action
                // and the member name as arguments.
                NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_event_took_place",
                        message.action, message.memberName))
            }
        }

        // Runs after any event. When the message carries a details snapshot, it refreshes the open
        // dialog; with no dialog tracked, the snapshot is ignored.
        if(message.hasViewPartyDetailsResponse()){
            platerPartyDetailsDialog?.update(message.viewPartyDetailsResponse)
        }

    }

    fun handlePartyInviteServerResponseMessage(message: PartyInviteServerResponseMessage){

        // Hidden before the outcome is checked, so both success and failure end the loading state.
        platerPartyDetailsDialog?.hideLoadingIndicator()

        if(message.success){ // The invite was sent successfully
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_invite_sent",
                message.memberName))
        } else { // There was an error
            val reason = LocaleService.COMMON.get(PartyActionFailureType.get(message.errorCode).localeKey)
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("could_not_send_party_invite", reason))
        }

    }

    fun handleInvitedToPartyRequestMessage(message: InvitedToPartyRequestMessage){
        // The yes/no dialog is added straight to the stage, and each answer sends a response
        // carrying the same partyId over TCP.
        stage.addActor(PBOYesNoDialog(LocaleService.COMMON.get("invited_to_party_dialog_title"),
            LocaleService.COMMON.get("invited_to_party_dialog_text", message.partyName, message.inviterName),
                object : OptionDialogListener {
                override fun yes() {
                    ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getPartyInviteResponseMessage(true,
                            message.partyId))
                }
                override fun no() {
                    ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getPartyInviteResponseMessage(false,
                            message.partyId))
                }
                // Cancelling sends nothing, so no response goes to the server on this path.
                override fun cancel() {}
        }))
    }

    fun handleInvitedToPartyResponseResultMessage(message: InvitedToPartyResponseResultMessage){
        // Reports the server's verdict on this client's own accept or decline of an invite.
        if(message.success){
            // TODO: Show some UI
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_join_success", message.partyName))
        } else {
            val reason = LocaleService.COMMON.get(PartyActionFailureType.get(message.failureReason).localeKey)
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_join_failure", reason))
        }
    }

    fun handlePendingPartyInviteResultMessage(message: PendingPartyInviteResultMessage){
        // The reverse direction: a player this client invited has answered, and that player's name
        // fills the notification.
        if(message.accepted){
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_invite_accepted", message.usernameWhoDeniedOrAccepted))
        } else {
            NOTIFICATION_SERVICE.showNotification(LocaleService.COMMON.get("party_invite_declined", message.usernameWhoDeniedOrAccepted))
        }
    }

}
