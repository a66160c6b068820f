/*
 * Switches the party dialog to its summary view and rebuilds the data table when the summary tab
 * is checked.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class SummaryTabListener(private val summary: VisImageButton, private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Unchecking the tab also fires a change event, which this guard ignores.
        if (summary.isChecked) {
            dialog.viewType = PartyPokemonDialog.ViewType.SUMMARY
            dialog.populateDataViewTable()
        }
    }
}
