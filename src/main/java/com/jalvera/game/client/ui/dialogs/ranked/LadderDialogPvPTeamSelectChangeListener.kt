/*
 * Handles the PvP team button. It sends a box-Pokémon-for-PvP-team request with the fixed argument
 * 0, then disables the whole dialog.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogPvPTeamSelectChangeListener(private val source: Actor, private val dialog: LadderDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as TextButton
        LadderDialog.networkService.sendTcp(LadderDialog.messageFactory.getBoxPokemonForPVPTeamAddMessage(0))
        // Runs after the send, and nothing in this listener enables the controls again.
        dialog.disableEverything()
    }

}
