/*
 * Keeps at most one slots dialog on screen. Each casino init message builds a fresh dialog and
 * fades it into the given stage. Outcome messages go to whichever dialog is currently open.
 */
package com.jalvera.game.client.ui.dialogs.casino

import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.hud.HUDManager
import javax.inject.Inject
import javax.inject.Singleton

private const val CASINO_TOKEN_ID = 2031

@Singleton
class CasinoService @Inject constructor(private val mapManager: MapManager, ) {


    private var slotsDialog: SlotsDialog? = null

    fun handleCasinoInitMessage(casinoInitMessage: NetworkProtocol.NetworkMessage.CasinoInitMessage, stage: Stage, ourPlayer: OurPlayer, hudManager: HUDManager) {
        // Removes any previous dialog first, so a repeated init message replaces it instead of
        // stacking a second one on the stage.
        slotsDialog?.remove()
        slotsDialog = SlotsDialog(casinoInitMessage, ourPlayer, mapManager, hudManager)
        // Clearing the reference on close makes the safe call in handleCasinoOutcomeMessage drop
        // outcomes that arrive after the player closes the dialog.
        slotsDialog!!.addClosingAction { slotsDialog = null }
        slotsDialog!!.pack()
        stage.addActor(slotsDialog!!.fadeIn())
    }


    fun handleCasinoOutcomeMessage(message: NetworkProtocol.NetworkMessage.CasinoOutcomeMessage) {
        slotsDialog?.handleCasinoOutcomeMessage(message)

    }
}
