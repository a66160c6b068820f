/*
 * Handles the two server replies in an IV reset exchange. An options response either opens a modal
 * accept/reject dialog or shows a localized failure notice. The later decision acknowledgement
 * fades that dialog out and, when stats change, writes the generated IVs into the targeted
 * pokemon. The dialog reference is shared between the two handlers, so the acknowledgement only
 * closes a dialog that an earlier successful options response opened.
 */
package com.jalvera.game.client.ui.dialogs.iv

import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.stats.IVResetFailureCodes
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.pokemon.toStatMap
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.LocaleService

class IVResetUIService(
  private val ourPlayer: OurPlayer,
  private val mapManager: MapManager,
  private val stage: Stage
) {
    companion object {
        private val localeService = LocaleService.COMMON
        private val notificationService = ClientModule.getClientNotificationService()
    }

    /**
     * Set only on a successful options response and never cleared here, so an acknowledgement
     * without a prior dialog finds null.
     */
    private var randomIVAcceptRejectDialog: RandomIVAcceptRejectDialog? = null

    fun handleIVResetPossibleIVsAcceptRejectMessage(message: NetworkProtocol.NetworkMessage.IVResetRequestOptionsResponseMessage) {
        if (!message.hasRequestFailureCode()) {
            randomIVAcceptRejectDialog =
                RandomIVAcceptRejectDialog(mapManager, message, ourPlayer)
            stage.addActor(randomIVAcceptRejectDialog!!.fadeIn())
        } else {
            // The numeric failure code is mapped through IVResetFailureCodes and passed as the
            // argument of the localized failure text.
            notificationService.showNotification(
                localeService.get(
                    "iv_randomization_failure",
                    IVResetFailureCodes.getById(message.requestFailureCode)
                )
            )
        }
    }

    fun handleIVResetRequestOptionsDecisionAckMess(message: NetworkProtocol.NetworkMessage.IVResetRequestOptionsDecisionAckMessage) {
        if (message.succeeded) {
            // The safe call skips fading when no dialog exists, but the stat update below still
            // runs.
            randomIVAcceptRejectDialog?.fadeOut()

            if (message.updatesStats) {
                val generatedIvs = message.generatedIvsList.toStatMap()
                val targetPokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonId)
                // The IVs are applied first; the potion counter is then reset for the same
                // pokemon.
                targetPokemon.stats.updateIvs(generatedIvs)
                targetPokemon.resetIvPotionsUsed()

                notificationService.showNotification(localeService.get("ivs_updated_successfully"))
            }
        } else {
            // On failure the dialog stays open, and the button the player pressed stays disabled.
            notificationService.showNotification(localeService.get("iv_randomization_ack_failed"))
        }
    }
}
