/*
 * Opens the move bank window for an occupied move slot, passing that slot's move along with its
 * button.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove

internal class MoveButtonListener(
        private val target: Actor,
        private val dialog: PartyPokemonDialog,
        private val moveButton: VisImageButton?,
        private val move: PokemonMove) : ChangeListener() {

    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        // moveButton must be non-null; the `!!` throws otherwise.
        dialog.showMoveBankWindow(moveButton!!, move)
    }
}
