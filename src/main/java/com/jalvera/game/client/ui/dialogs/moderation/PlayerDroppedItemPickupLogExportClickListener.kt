/*
 * Exports a player's dropped-item pickup logs on click, handing the log list and player name from
 * the message captured at construction to a freshly created LogsExporter. Repeated clicks export
 * the same data again.
 */
package com.jalvera.game.client.ui.dialogs.moderation

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.LogsExporter

class PlayerDroppedItemPickupLogExportClickListener(
    private val source: Actor,
    private val message: NetworkProtocol.NetworkMessage.PlayerDroppedItemPickupLogMessage
) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        val button = source as VisImageButton
        val logsExporter = LogsExporter()
        logsExporter.exportPlayerDroppedItemPickupLogs(message.droppedItemPickupLogDataListList, message.playerName)
    }
}
