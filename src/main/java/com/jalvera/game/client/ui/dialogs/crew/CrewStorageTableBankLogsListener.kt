/*
 * Sends a crew bank-logs view request to the server when the button is pressed. Nothing is sent
 * while the table's update flag is set, and a sent request sets that flag.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.common.network.message.NetworkProtocol

class CrewStorageTableBankLogsListener(
    private val source : Actor,
    private val table: CrewStorageTable
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        // The source must be a VisImageButton, or this cast throws ClassCastException before any
        // check runs.
        val sourceButton = source as VisImageButton
        if (!table.isUpdateActionRunning()) {
            CrewStorageTable.networkService.sendTcp(
                CrewStorageTable.messageFactoryFactory.getCrewActionRequestMessage(
                    NetworkProtocol.NetworkMessage.CrewActionType.BANK_LOGS_VIEW
                )
            )
            // The flag is set only after sending, and the other storage listeners check it, so
            // further presses send nothing while it stays set.
            table.setUpdateActionRunningToTrue()
        }
    }
}
