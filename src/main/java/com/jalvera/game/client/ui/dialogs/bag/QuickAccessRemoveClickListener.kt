/*
 * On a click on a quick access slot, builds a small confirmation window asking whether to remove
 * the item from quick access, wires its tick and cross buttons to the confirm and cancel
 * listeners, places it beside the slot icon and hands it to the dialog as its extra popup.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager

class QuickAccessRemoveClickListener(
    private val receiver: Actor,
    private val itemId: Int,
    private val dialog: BagDialog,
    private val itemIconButton: QuickAccessItemIcon
) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        // The receiver must be a QuickAccessButton; otherwise the cast throws before any window is
        // built.
        val actor = receiver as BagDialog.QuickAccessButton

        val confirmTable = VisWindow("")
        confirmTable.background = UIUtils.getNinePatch("tooltip_blue")


        // Empty cells serve as spacers: an 8-wide cell on top, then 12-high rows after the text
        // and after the buttons.
        confirmTable.add().width(8f).row()

        val itemName = ItemUIUtils.getTranslatedName(itemId)
        val text = BagDialog.localeService.get("remove_quick_access", itemName)
        val removeQuickAccessLabel = UIUtils.getLabel(
            text,
            FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12),
            Color.WHITE
        )
        removeQuickAccessLabel.setWrap(true)
        removeQuickAccessLabel.setAlignment(Align.center)
        val removeQuickAccessTable = VisTable().apply {
            // The label wraps at a fixed width of 120 inside a centred 140-wide cell, so long item
            // names break onto several lines with a margin of (140 - 120) / 2 = 10 on each side.
            add(removeQuickAccessLabel).width(120f)
        }
        confirmTable.add(removeQuickAccessTable).expandX().width(140f).center().row()
        confirmTable.add().height(12f).row()

        val confirmButton = UIUtils.getImageButton(
            "fancy_button_green"
        )
        val cancelButton = UIUtils.getImageButton(
            "fancy_button_red"
        )
        confirmButton.add(VisImage(UIUtils.getTextureRegion("fancy_tick")))
        cancelButton.add(VisImage(UIUtils.getTextureRegion("fancy_cross")))
        val confirmCancelTable = VisTable().apply {
            add(confirmButton)
            add(cancelButton)
        }
        confirmTable.add(confirmCancelTable).width(140f).expandX().center().row()
        confirmTable.add().height(12f).row()


        // The confirm listener receives the slot button so that it can clear that exact slot and
        // reset the button after removal.
        confirmButton.addListener(QuickAccessConfirmListener(confirmButton, actor, confirmTable))
        cancelButton.addListener(QuickAccessCancelListener(cancelButton, confirmTable))

        dialog.positionButtonBasedOnTarget(confirmTable, itemIconButton)
        // Positioning happens before the window is handed to the dialog as its extra popup.
        dialog.additionalPopup = confirmTable
    }
}
