/*
 * Asks the server to delete one PVP team by its id, locking the dialog's controls first.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.common.network.message.NetworkProtocol

class LadderDialogDeletePvpTeamChangeListener(val source: Actor, val dialog: LadderDialog, val pvpTeam: NetworkProtocol.NetworkMessage.PVPTeamData) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Controls are disabled before the request goes out, so the user cannot start other
        // actions while the deletion is pending; this listener never re-enables them.
        dialog.disableEverything()
        LadderDialog.networkService.sendTcp(
            LadderDialog.messageFactory.getDeleteTeamHandleRequestMessage(
                pvpTeam.id
            )
        )
    }
}
