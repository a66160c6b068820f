/*
 * Sends the request to learn the move picked in the move bank select box, after locking the dialog
 * and turning off the move bank window's ability to close.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove

internal class MoveBankLearnListener(
    private val source: Actor,
    private val dialog: PartyPokemonDialog,
    private val window: PartyPokemonDialog.MoveBankWindow,
    private val selectBox: SelectBox<*>,
    private val move: PokemonMove?
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        (source as TextButton)
        dialog.setNotActionable()
        window.isCanClose = false
        // With no move in the target slot, -1 is sent as the slot number; the selection is cast to
        // String for the move name.
        PartyPokemonDialog.networkService.sendTcp(
            PartyPokemonDialog.messageFactory.getMoveBankMoveLearnRequestMessage(
                dialog.ourPokemon.databaseId,
                selectBox.selected as String,
                move?.slotNum ?: -1
            )
        )
    }
}
