/*
 * Confirms an item drop by sending a TCP drop request with the item id and the spinner's quantity,
 * then closing the confirmation window and marking the dialog busy.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisWindow
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel
import com.jalvera.game.client.entity.player.bag.Item

class DropItemConfirmListener(
    private val source: Actor,
    private val dialog: BagDialog,
    private val item: Item,
    private val quantitySpinnerModel: IntSpinnerModel,
    private val confirmTable: VisWindow
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val actorAsButton = source as VisImageButton
        if (!dialog.updateActionRunning) {
            BagDialog.networkService.sendTcp(
                BagDialog.messageFactory.getItemDropRequestMessage(
                    item.id,
                    quantitySpinnerModel.value
                )
            )
            confirmTable.fadeOut()
            // Setting the flag after sending makes a second confirm show a notice instead of
            // sending a duplicate request, and it also blocks the create, edit and delete category
            // buttons.
            dialog.updateActionRunning = true
        } else {
            // The busy case leaves the window open, so the player can still cancel it.
            dialog.notificationService.showNotification(
                BagDialog.localeService.get("request_already_running")
            )
        }
    }
}
