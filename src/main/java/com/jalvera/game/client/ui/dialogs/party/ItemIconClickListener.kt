/*
 * Opens a confirmation window when an item icon is pressed, asking whether to unassign the item
 * from the Pokémon. It builds a window with a wrapped, localized question and an OK/Cancel pair
 * from the dialog. OK is wired to ApplyItemRemoveListener and Cancel to CloseConfirmListener, and
 * the dialog places the window next to the icon.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.common.data.ItemData
import com.jalvera.game.client.ui.dialogs.UIUtils

class ItemIconClickListener(private val source: Actor, private val dialog: PartyPokemonDialog, val itemData: ItemData, val itemIconButton: VisImageButton?) : ChangeListener() {
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        val imageButton = source as VisImageButton
        // Returns early, so no window is built while the dialog reports an update action in
        // progress.
        if (dialog.updateActionRunning) {
            return
        }

        val confirmTable = VisWindow("")
        confirmTable.background = UIUtils.getNinePatch("tooltip_blue")
        confirmTable.add().width(8f)
        val confirmTableTable = VisTable()
        // The question is filled in with the item name and the Pokémon's translated name.
        val lbl = UIUtils.getLabel(PartyPokemonDialog.localeService.get("unassign_item_question", itemData.name, dialog.ourPokemon.translatedName),
                "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)
        lbl.wrap = true
        confirmTableTable.add(Container(lbl).width(150f)).expandX().center().width(160f).row()
        val okCancelPair = dialog.getOkCancelPair()
        val okImageButton = okCancelPair.first
        val cancelImageButton = okCancelPair.second

        val buttonTable = VisTable()
        buttonTable.add(okImageButton)
        buttonTable.add().width(4f)
        buttonTable.add(cancelImageButton)
        confirmTableTable.add(buttonTable).expandX().center().pad(4f).row()

        okImageButton.addListener(ApplyItemRemoveListener(okImageButton, dialog, itemIconButton))
        cancelImageButton.addListener(CloseConfirmListener(cancelImageButton, dialog))
        confirmTable.add(confirmTableTable)
        dialog.addActorToStageAndPositionBasedOnTarget(confirmTable, itemIconButton!!)
    }
}
