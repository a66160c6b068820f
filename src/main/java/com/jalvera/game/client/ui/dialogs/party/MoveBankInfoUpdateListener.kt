/*
 * Refreshes the move bank info label whenever the select box changes. An empty move array shows a
 * localized error in the error color. Otherwise the text describes replacing the slot's current
 * move with the selected bank move, or adding the selected move to an empty slot when move is
 * null.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisLabel
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.MoveUIUtils

class MoveBankInfoUpdateListener(
    private val source: Actor,
    private val moveArray: Array<*>,
    private val move: PokemonMove?,
    private val infoLabel: VisLabel,
    private val selectBox: SelectBox<*>,
    private val dialog: PartyPokemonDialog
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        (source as SelectBox<*>)
        // Checked first so the error text takes priority and the selection casts below are
        // skipped.
        if (moveArray.isEmpty) {
            infoLabel.setText(PartyPokemonDialog.localeService["no_move_bank_move_info"])
            infoLabel.color = DialogColors.ERROR
            return
        }

        if (move != null) {
            infoLabel.setText(
                PartyPokemonDialog.localeService[
                    "move_bank_replace",
                    move.translatedName,
                    MoveUIUtils.getTranslatedMoveName(selectBox.selected as String)
                ]
            )
            infoLabel.color = DialogColors.TEXT_PRIMARY
        } else {
            infoLabel.setText(
                PartyPokemonDialog.localeService[
                    "move_bank_empty_slot_add",
                    MoveUIUtils.getTranslatedMoveName(selectBox.selected as String),
                    dialog.ourPokemon.translatedName
                ]
            )
            infoLabel.color = DialogColors.TEXT_PRIMARY
        }
    }
}
