/*
 * Switches the party dialog to its EV view and rebuilds the data table when the EV tab is checked.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class EvTabListener(private val evs: VisImageButton, private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Unchecking the tab also fires a change event, which this guard ignores.
        if (evs.isChecked) {
            dialog.viewType = PartyPokemonDialog.ViewType.EV
            dialog.populateDataViewTable()
        }
    }
}
