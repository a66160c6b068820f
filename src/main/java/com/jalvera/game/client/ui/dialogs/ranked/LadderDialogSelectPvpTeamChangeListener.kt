/*
 * Opens a PVP team for editing by disabling the dialog and requesting from the server the box
 * Pokémon for that team's id.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.common.network.message.NetworkProtocol

class LadderDialogSelectPvpTeamChangeListener(val source: Actor, val dialog: LadderDialog, val pvpTeam: NetworkProtocol.NetworkMessage.PVPTeamData) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.disableEverything()
        // The first argument is always 0 here; only the team id differs from one listener instance
        // to another.
        LadderDialog.networkService.sendTcp(
            LadderDialog.messageFactory.getAllBoxPokemonForPVPTeamEditMessage(
                0,
                pvpTeam.id
            )
        )

    }
}
