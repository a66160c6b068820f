/*
 * Opens a confirmation popup when an EV medicine button is pressed. The popup holds the localized
 * question and OK/Cancel buttons, and it is placed next to the pressed button. OK hands off to
 * EVMedicineButtonConfirmListener, which sends the use request, and Cancel hands off to
 * EVMedicineButtonCancelListener.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.game.client.entity.player.bag.Item
import com.jalvera.game.client.ui.dialogs.UIUtils

internal class EVMedicineButtonUseListener(private val target: Actor,
                                           private val dialog: PartyPokemonDialog,
                                           private val itemName: String,
                                           private val medicineButton: VisImageButton?,
                                           private val item: Item): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Clicks are ignored while the dialog reports an update in progress, so no prompt opens
        // during one.
        if (!dialog.updateActionRunning) {
            val confirmTable = VisWindow("").also { it.background = UIUtils.getNinePatch("tooltip_blue") }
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
            // The OK listener carries both the item and its display name, which the request and
            // the status message need.
            okButton.addListener(EVMedicineButtonConfirmListener(okButton, dialog, itemName, item))
            cancelButton.addListener(EVMedicineButtonCancelListener(cancelButton, dialog))
            // medicineButton must be non-null here; the `!!` throws otherwise.
            dialog.addActorToStageAndPositionBasedOnTarget(confirmTable, medicineButton!!)
        }
    }
}
