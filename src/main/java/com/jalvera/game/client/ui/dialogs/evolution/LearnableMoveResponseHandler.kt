/*
 * Routes move-learning network responses to a single learn-move dialog on the client. A TM
 * success, a tutor offer or a direct call opens the dialog, and later accept, reject and ignore
 * responses are passed to the dialog that is open. At most one dialog is held in a nullable field.
 * Each opener throws if a dialog is already open, and the close callback handed to the dialog
 * clears the field so the next offer can open. Reject and ignore responses throw when no dialog is
 * open. An accept response first updates the player's Pokémon moves and then notifies the dialog
 * only if one is present.
 */
package com.jalvera.game.client.ui.dialogs.evolution

import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.moves.MoveLearnViolation
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.IgnoreLearnableMoveRequestResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MoveLearnRequestAcceptMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MoveLearnRequestRejectMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonMoveAvailableToLearnMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TmLearnRequestResponseMessage
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.ClientNotificationService
import com.jalvera.game.client.ui.dialogs.LocaleService

class LearnableMoveResponseHandler(
    private val ourPlayer: OurPlayer,
    private val ourPlayerManager: OurPlayerManager,
    private val mapManager: MapManager,
    private val stage: Stage,
    private val clientNotificationService: ClientNotificationService,
    private val onDialogOpen: () -> Unit,
    private val onDialogClose: () -> Unit
) {
    /**
     * The currently open dialog, or null. It is set by the three openers and reset to null only
     * inside the close callback passed to each LearnMoveDialog.
     */
    private var learnMoveDialog: LearnMoveDialog? = null

    /**
     * Dispatches on message.type and reads only the payload that matches that type. Any other type
     * throws IllegalStateException.
     */
    fun handle(message: NetworkMessage) {
        when (message.type) {
            NetworkMessage.Type.TM_Lea_Req_Res_Mess -> handleTmLearnRequestResponseMessage(message.tmLearnRequestResponseMessage)
            NetworkMessage.Type.Poke_Move_Ava_To_Learn_Mess -> handleMoveTutorResponseMessage(message.pokemonMoveAvailableToLearnMessage)
            NetworkMessage.Type.Move_Learn_Req_Rej_Mess -> handleMoveLearnRequestRejectedMessage(message.moveLearnRequestRejectMessage)
            NetworkMessage.Type.Move_Learn_Req_Acc_Mess -> handleMoveLearnRequestAcceptMessage(message.moveLearnRequestAcceptMessage)
            NetworkMessage.Type.IgnoreLearnableMoveRequestResponseMess -> handleMoveIgnoredMessage(message.ignoreLearnableMoveRequestResponseMessage)
            else -> throw IllegalStateException("${message.type} not supported.")
        }
    }

    /**
     * Opens a dialog offering the given moves to the party Pokémon with this database id. The `!!`
     * throws if the player has no Pokémon with that id.
     */
    fun handle(pokemonId: Long, moves: List<String>) {
        if (learnMoveDialog != null) {
            throw IllegalStateException("Message failed for pokemon id $pokemonId with name ${ourPlayer.getPokemonByDatabaseId(pokemonId)} and moves $moves because learn move dialog was not null when new move was getting handled for ${ourPlayer.databaseId} for pokemon ${learnMoveDialog?.pokemonToTeachMoveTo}  with id ${learnMoveDialog?.pokemonToTeachMoveTo?.databaseId} and move ${learnMoveDialog?.movesToLearn}")
        }

        // On close, onDialogClose runs before the field is cleared, so the field is still set
        // while that callback runs.
        learnMoveDialog = LearnMoveDialog(mapManager, moves, ourPlayer.getPokemonByDatabaseId(pokemonId)!!) {
            onDialogClose()
            learnMoveDialog = null
        }
        // The dialog is added to the stage first, and only then is onDialogOpen called.
        stage.addActor(learnMoveDialog!!.fadeIn())
        onDialogOpen()
    }

    private fun handleMoveIgnoredMessage(message: IgnoreLearnableMoveRequestResponseMessage) {
        if (learnMoveDialog == null) {
            throw IllegalStateException("Learn move dialog was closed while handling response for player ${ourPlayer.databaseId}")
        }

        learnMoveDialog?.handleIgnoreMoveResponse(message)
    }

    private fun handleMoveLearnRequestRejectedMessage(message: MoveLearnRequestRejectMessage) {
        if (learnMoveDialog == null) {
            throw IllegalStateException("Learn move dialog was closed while handling response for player ${ourPlayer.databaseId}")
        }

        // MOVE_EXISTS, MOVE_BUGGED and INVALID_MOVE_INPUT stay inside the open dialog as failure
        // feedback. INVALID_POKEMON_SLOT shows a notification and fades the dialog out instead.
        // Any other code throws.
        val violation = MoveLearnViolation.fromCode(message.errorCode)
        when (violation) {
            MoveLearnViolation.MOVE_EXISTS, MoveLearnViolation.MOVE_BUGGED, MoveLearnViolation.INVALID_MOVE_INPUT -> learnMoveDialog!!.handleMoveLearningFailedResponse(violation, message)
            MoveLearnViolation.INVALID_POKEMON_SLOT -> {
                clientNotificationService.showNotification(localeService.get(violation.localeKey))
                learnMoveDialog!!.fadeOut()
            }
            else -> throw IllegalStateException("Invalid violation type $violation")
        }
    }

    /**
     * This path has no null check. The player's moves are updated even when no dialog is open, and
     * the dialog is told only if it exists.
     */
    private fun handleMoveLearnRequestAcceptMessage(message: MoveLearnRequestAcceptMessage) {
        ourPlayerManager.addReplaceMoveOnPokemon(message)
        learnMoveDialog?.handleMoveLearnSuccessMessage(message)
    }

    private fun handleTmLearnRequestResponseMessage(message: TmLearnRequestResponseMessage) {
        // On failure no dialog opens; the player only sees the localized tm_use_failure
        // notification.
        if (message.success) {
            check(learnMoveDialog == null) { "Message failed " + message + " because learn move dialog was not null when new move was getting handled for ${ourPlayer.databaseId} for pokemon ${learnMoveDialog?.pokemonToTeachMoveTo}  with id ${learnMoveDialog?.pokemonToTeachMoveTo?.databaseId} and move ${learnMoveDialog?.movesToLearn}" }

            // The single learnableMoves value is wrapped in a one-element list. Unlike the other
            // openers, this close callback also calls mapManager.dialogShown(false).
            learnMoveDialog = LearnMoveDialog(mapManager, listOf(message.learnableMoves), ourPlayer.getPokemonByDatabaseId(message.pokemonId)!!) {
                onDialogClose()
                learnMoveDialog = null
                mapManager.dialogShown(false)
            }
            stage.addActor(learnMoveDialog!!.fadeIn())
            onDialogOpen()
        } else {
            clientNotificationService.showNotification(localeService.get("tm_use_failure"))
        }
    }

    private fun handleMoveTutorResponseMessage(message: PokemonMoveAvailableToLearnMessage) {
        check(learnMoveDialog == null) { "Message failed " + message + " because learn move dialog was not null when new move was getting handled for ${ourPlayer.databaseId} for pokemon ${learnMoveDialog?.pokemonToTeachMoveTo}  with id ${learnMoveDialog?.pokemonToTeachMoveTo?.databaseId} and move ${learnMoveDialog?.movesToLearn}" }
        // A tutor offer teaches one move, so message.move becomes a one-element list for the given
        // pokemonId.
        learnMoveDialog = LearnMoveDialog(mapManager, listOf(message.move), ourPlayer.getPokemonByDatabaseId(message.pokemonId)!!) {
            onDialogClose()
            learnMoveDialog = null
        }
        stage.addActor(learnMoveDialog!!.fadeIn())
        onDialogOpen()
    }

    companion object {
        /**
         * One bundle, shared by all instances, supplies both the violation notification text and
         * the TM failure text.
         */
        private val localeService = LocaleService.of("player_manager_bundle")
    }
}
