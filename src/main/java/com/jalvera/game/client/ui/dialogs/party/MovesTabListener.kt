/*
 * Switches the party dialog to its moves view and rebuilds the data table when the moves tab is
 * checked.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class MovesTabListener(private val moves: VisImageButton, private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Unchecking the tab also fires a change event, which this guard ignores.
        if (moves.isChecked) {
            dialog.viewType = PartyPokemonDialog.ViewType.MOVES
            dialog.populateDataViewTable()
        }
    }
}
