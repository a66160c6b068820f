/*
 * Routes post-battle and evolution network messages for the local player. Level-ups and evolution
 * success, failure and forget responses are applied at once, while move prompts and evolution
 * offers are queued. update() then takes one queued message per call, and only when no dialog is
 * open and the player is not battling, so prompts never overlap. The dialogShown flag is shared:
 * callbacks from the learnable-move handler and from the evolving dialog set and clear it. The
 * success, failure and forget responses throw unless an evolving dialog is open.
 */
package com.jalvera.game.client.ui.dialogs.evolution

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.Queue
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.EvolutionPossibleMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.EvolutionRequestFailureMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ForgetEvolutionResultMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LevelUpMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MoveBankViaLearnUpdateActionResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonEvolveSuccessMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.newBuilder
import com.jalvera.common.skills.PokemonSkillPointRequestErrors
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.ClientNotificationService
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils.getPokemonDataOrOptional
import com.jalvera.game.client.ui.hud.PartyHudPanel

class PokemonAfterBattleAndEvolutionMessagesHandler(
  private val ourPlayer: OurPlayer,
  private val ourPlayerManager: OurPlayerManager,
  private val mapManager: MapManager,
  private val clientNotificationService: ClientNotificationService,
  private val partyHudPanel: PartyHudPanel,
  private val stage: Stage
) {
  /**
   * True while a move-learning or evolution dialog is open; while it is true, update() leaves the
   * queue untouched.
   */
  private var dialogShown = false

  private val learnableMoveResponseHandler = LearnableMoveResponseHandler(
    ourPlayer,
    ourPlayerManager,
    mapManager,
    stage,
    clientNotificationService,
    { dialogShown = true },
    { dialogShown = false }
  )

  /**
   * Holds messages that need a dialog, in arrival order; 12 is only the starting capacity, since a
   * libGDX Queue grows as needed.
   */
  private val messageQueue = Queue<NetworkMessage>(12)
  private var evolvingDialog: EvolvingDialog? = null

  fun queueOrHandleMessage(message: NetworkMessage) {
    when (message.type) {
      Type.Lev_Up_Mess -> {
        ourPlayerManager.levelUpPokemon(message.levelUpMessage)
        // The level is applied right away; only level-ups that bring moves to learn are queued,
        // because only those open a prompt.
        if (message.levelUpMessage.levelupMovesCount > 0) messageQueue.addLast(message)
      }

      Type.TM_Lea_Req_Res_Mess,
      Type.Poke_Move_Ava_To_Learn_Mess,
      Type.Move_Learn_Req_Rej_Mess,
      Type.IgnoreLearnableMoveRequestResponseMess,
      Type.Move_Learn_Req_Acc_Mess ->
        learnableMoveResponseHandler.handle(message)

      Type.Poke_Evo_Succ_Mess -> handleEvolutionSuccessMessage(message.pokemonEvolveSuccessMessage)
      // Evolution offers and stone results wait for update(), so they appear only after other
      // dialogs close and outside battle.
      Type.EvolutionPossibleMess, Type.Stone_Evo_Req_Res_Mess -> messageQueue.addLast(message)
      Type.EvolutionRequestFailureMess -> handleEvolutionFailureResponse(message.evolutionRequestFailureMessage)
      Type.Forget_Evolution_Res_Mess -> handleForgetEvolutionResponse(message.forgetEvolutionResultMessage)
      else -> error("${message.type} is not recognised")
    }
  }

  fun handleMoveBankViaLearnUpdateActionResponseMessage(message: MoveBankViaLearnUpdateActionResponseMessage) =
    with(message) {
      // On failure the error code is turned into a localized reason and nested inside the failure
      // message.
      if (success) {
        ourPlayerManager.updateSkills(pokemonId, pokemonSkillData)
        clientNotificationService.showNotification(localeService["move_bank_updated_successfully"])
      } else {
        clientNotificationService.showNotification(
          localeService.get(
            "move_bank_update_failure",
            localeService[PokemonSkillPointRequestErrors.get(error).errorKey]
          )
        )
      }
    }

  // we are only supposed to handle queued messages in update method. others should be handled immediately.
  fun update() {
    // Returning early keeps the message at the head of the queue for a later frame.
    if (dialogShown || ourPlayer.isBattling) return
    if (messageQueue.size <= 0) return
    with(messageQueue.removeFirst()) {
      when (type) {
        Type.Lev_Up_Mess -> {
          val pokemonId = levelUpMessage.pokemonId
          val moves = levelUpMessage.levelupMovesList
          learnableMoveResponseHandler.handle(pokemonId, moves)
        }

        Type.EvolutionPossibleMess -> handleEvolutionMessage(evolutionPossibleMessage)
        Type.Stone_Evo_Req_Res_Mess -> {
          // Only a successful stone use opens the evolution dialog; a failure just shows a
          // notification.
          if (stoneUseReqResponseMessage.success) {
            handleEvolutionMessage(stoneUseReqResponseMessage.evolutionMessage)
          } else {
            clientNotificationService.showNotification(
              localeService["evolution_stone_use_server_error"]
            )
          }
        }

        else -> error("$type not supported.")
      }
    }
  }

  private fun handleEvolutionMessage(evolutionPossibleMessage: EvolutionPossibleMessage) {
    // Set before the dialog is built so later update() calls wait; the dialog's close callback
    // clears it again.
    dialogShown = true
    val pokemon = ourPlayer.getPokemonByDatabaseId(evolutionPossibleMessage.databaseId)
    // Throws if the database id is not found among the player's pokemon, or if the target pokedex
    // number has no data.
    evolvingDialog = EvolvingDialog(
      pokemon!!,
      getPokemonDataOrOptional(evolutionPossibleMessage.evolutionPokedexNumber).orElseThrow(),
      mapManager
    ) { dialogShown = false }.also { dialog -> stage.addActor(dialog.fadeIn()) }
  }

  private fun handleEvolutionSuccessMessage(message: PokemonEvolveSuccessMessage) {
    // Throws unless an evolving dialog is open, so a success with no evolution in progress fails
    // loudly.
    handleEvolutionValidations()
    ourPlayerManager.evolvePokemon(message)
    evolvingDialog?.handleEvolutionSuccess(
      message.pokemon.id,
      ourPlayer.getPokemonByDatabaseId(message.pokemon.id)
    ) {
      partyHudPanel.updatePartyMembers()
      ourPlayer.updatePartyLeaderIfEvolved(message.pokemon.id)
      // Moves unlocked by evolution are wrapped in a level-up message with level and experience
      // set to 0. update() then sends them through the same learnable-move path as a real level-up
      // once the dialog closes. update() reads only the id and moves from it, so the zeros never
      // reach levelUpPokemon.
      if (message.learnableMovesOnEvolutionCount > 0) {
        messageQueue.addLast(
          newBuilder().setType(Type.Lev_Up_Mess)
            .setLevelUpMessage(
              LevelUpMessage.newBuilder()
                .setExpForNextLevel(0).setCurrExp(0).setLevel(0)
                .addAllLevelupMoves(message.learnableMovesOnEvolutionList)
                .setPokemonId(message.pokemon.id)
                .build()
            ).build()
        )
      }
    }
  }

  private fun handleEvolutionFailureResponse(message: EvolutionRequestFailureMessage) {
    handleEvolutionValidations()
    evolvingDialog?.handleFailure(message.pokemonId)
  }

  private fun handleForgetEvolutionResponse(forgetEvolutionMessage: ForgetEvolutionResultMessage) {
    handleEvolutionValidations()
    evolvingDialog?.cancelEvolution(forgetEvolutionMessage.pokemonId)
  }

  /**
   * Both an open-dialog flag and a live dialog reference are required; if either is missing, a
   * GdxRuntimeException is thrown.
   */
  private fun handleEvolutionValidations() {
    if (dialogShown.not()) throwNotTrying()
    if (evolvingDialog == null) throwNotTrying()
  }

  private fun throwNotTrying(): Nothing = throw GdxRuntimeException(
    "No evolving pokemon dialog was visible even when pokemon was trying to evolve.."
  )

  companion object {
    // A single locale bundle shared by every instance; it is used for all notifications here.
    private val localeService = LocaleService.of("shared_messages")
  }
}
