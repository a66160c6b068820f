/*
 * Shows a popup anchored to a move-related medicine button when it is clicked. Items that need no
 * move choice get a yes/no prompt, whose OK and Cancel go to MoveMedicineConfirmListener and
 * MoveMedicineCloseListener. Items that need a move list each move that passes
 * showMoveForSelectionCriteria as a green button wired to MoveMedicineMoveListener, plus a corner
 * cancel button that uses MoveMedicineDismissListener. Nothing opens while the dialog reports an
 * update in progress.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.game.client.entity.player.bag.Item
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove
import com.jalvera.game.client.ui.dialogs.UIUtils

internal class MoveMedicineChangeListener(private val target: Actor,
                                          private val dialog: PartyPokemonDialog,
                                          private val requiresMoveSelection: Boolean,
                                          private val itemName: String,
                                          private val showMoveForSelectionCriteria: (PokemonMove) -> Boolean,
                                          private val moveItemButton: VisImageButton?,
                                          private val item: Item) : ChangeListener() {
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        if (!dialog.updateActionRunning) {
            val confirmTable = VisWindow("").also { it.background = UIUtils.getNinePatch("tooltip_blue") }

            if (!requiresMoveSelection) {
                // A leading 8-pixel spacer cell comes before the prompt content.
                confirmTable.add().width(8f)

                val contentRoot = VisTable()

                contentRoot.add(UIUtils.getLabel(PartyPokemonDialog.localeService.get("use_medicine_question", itemName),
                        "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)).row()

                val (okButton, cancelButton) = dialog.getOkCancelPair()
                val buttonTable = VisTable().also {
                    it.add(okButton)
                    it.add().width(4f)
                    it.add(cancelButton)
                }
                contentRoot.add(buttonTable).pad(4f)
                confirmTable.add(contentRoot)
                okButton.addListener(MoveMedicineConfirmListener(dialog, itemName, item))
                // Cancel is given this popup itself, whereas the dismiss listener in the
                // move-selection branch gets only the dialog.
                cancelButton.addListener(MoveMedicineCloseListener(confirmTable))
            } else {
                val moveRoot = VerticalGroup()

                for (move in dialog.ourPokemon.moves) {
                    // The moves list holds nullable entries, and a null entry makes `!!` throw.
                    // Moves that fail the criteria get no button.
                    if (showMoveForSelectionCriteria(move!!)) {
                        val moveButtonForPPItem = UIUtils.getTintedButton(Color.GREEN, false)

                        val moveNameTable = VisTable().also {
                            it.add().width(6f)
                            it.add(UIUtils.getLabel(move.englishName,
                                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
                            it.add().width(6f)
                        }

                        // The move name is padded by 6 pixels on each side inside the button.
                        moveButtonForPPItem.add(moveNameTable).expandX().center()

                        moveRoot.addActor(moveButtonForPPItem)
                        moveButtonForPPItem.addListener(MoveMedicineMoveListener(
                                dialog, itemName, item, move))
                        moveRoot.space(2f)
                    }
                    moveRoot.space(4f)
                }

                val cancelButton = UIUtils.getImageButtonWithoutChecked(
                        "party_evs_cancel_default", CancelButtonIconFunction)
                confirmTable.add(cancelButton)
                        .expandX().right().padTop(2f).row()
                cancelButton.addListener(MoveMedicineDismissListener(dialog))

                confirmTable.add().height(8f).row()
                confirmTable.add(moveRoot).pad(4f).row()
            }
            // moveItemButton must be non-null; the `!!` throws otherwise.
            dialog.addActorToStageAndPositionBasedOnTarget(confirmTable, moveItemButton!!)
        }
    }
}
