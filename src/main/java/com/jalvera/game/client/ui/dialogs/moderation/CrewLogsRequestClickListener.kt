/*
 * Asks the server for one crew's logs about one player: on click it reveals the loading bar, then
 * sends a crew-logs command built from the selected crew and the player in the stored response.
 */
package com.jalvera.game.client.ui.dialogs.moderation

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.jalvera.common.moderation.ServerCommand
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.injector.ClientModule

class CrewLogsRequestClickListener(
    private val source: Actor,
    private val service: ModeratorCommandsUIService,
    private val crewNameSelectBox: VisSelectBox<*>,
    private val message: NetworkProtocol.NetworkMessage.PreviousPlayerCrewsResponseMessage
) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        val button = source as VisImageButton
        service.loadingBar.isVisible = true
        // Crew id 42 and player Ash give "/crewlogs 42 Ash"; a null or non-CrewData selection
        // makes the cast throw.
        val command = "/crewlogs ${(crewNameSelectBox.selected as ModeratorCommandsUIService.CrewData).crewId} ${message.playerName}"
        ClientModule.getNetworkService().sendTcp(service.messageFactory.getServerCommandMessage(ServerCommand.CREW_LOGS.ordinal, command))
    }
}
