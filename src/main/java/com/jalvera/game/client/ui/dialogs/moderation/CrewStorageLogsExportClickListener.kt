/*
 * Exports crew storage logs on click: it passes the log list, user name and crew name from the
 * moderator message it was built with to a new LogsExporter. Every click repeats the export for
 * that same message.
 */
package com.jalvera.game.client.ui.dialogs.moderation

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.LogsExporter

class CrewStorageLogsExportClickListener(
    private val source: Actor,
    private val message: NetworkProtocol.NetworkMessage.CrewStorageLogsForModeratorMessage
) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        val button = source as VisImageButton
        val logsExporter = LogsExporter()
        logsExporter.exportCrewsLogs(message.crewStorageLogList, message.userName, message.crewName)
    }
}
