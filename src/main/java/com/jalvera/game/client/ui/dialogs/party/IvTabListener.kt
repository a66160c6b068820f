/*
 * Switches the party dialog to its IV view and rebuilds the data table when the IV tab is checked.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class IvTabListener(private val ivs: VisImageButton, private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Unchecking the tab also fires a change event, which this guard ignores.
        if (ivs.isChecked) {
            dialog.viewType = PartyPokemonDialog.ViewType.IV
            dialog.populateDataViewTable()
        }
    }
}
