/*
 * Handles the EV apply click. Unless an update is already running, it hides the buttons, locks the
 * dialog and shows the updating message. It then disables every slider and sends a TCP request
 * carrying only the stats whose slider value is above zero.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

internal class EvAssignApplyListener(
    private val source: Actor,
    private val dialog: PartyPokemonDialog,
    private val table: PartyPokemonDialog.EVAssignButtonAndMessageTable
) : ChangeListener() {
    override fun changed(
        event: ChangeListener.ChangeEvent,
        actor: Actor
    ) {
        (source as VisImageButton)
        // The early return stops a second click from sending another request while the dialog
        // reports an update in progress.
        if (dialog.updateActionRunning) return
        table.hideButtons()
        dialog.setNotActionable()
        table.showUpdatingEVOnMessageContainer()

        // Stats at zero are dropped, so sliders reading 0, 4 and 0 send a map with one entry for
        // the stat set to 4.
        val evsToAssign =
            dialog.slidersByStatType.filterValues { it.get() > 0 }.map { it.key to it.value.get() }.toMap()

        // Disable the sliders and send the request
        dialog.slidersByStatType.forEach { (_, slider) -> slider.disable() }
        PartyPokemonDialog.networkService.sendTcp(
            PartyPokemonDialog.messageFactory.getEvAssignRequestMessage(
                dialog.ourPokemon.databaseId,
                evsToAssign
            )
        )
    }

}
