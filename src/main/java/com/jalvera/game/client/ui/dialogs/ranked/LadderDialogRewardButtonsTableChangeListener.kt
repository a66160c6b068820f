/*
 * Replaces the given table's contents with the dialog's ranked reward ladder table, built from the
 * stored reward response, on each change event.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol

class LadderDialogRewardButtonsTableChangeListener(val source: Actor, val table: VisTable, val dialog: LadderDialog, val message: NetworkProtocol.NetworkMessage.LadderRewardDataResponseMessage): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Clearing first stops repeated events from stacking copies of the table.
        table.clear()
        table.add(dialog.createRankedRewardLadderTable(message))
    }
}
