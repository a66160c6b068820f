/*
 * Confirms removing an item from a quick access slot by clearing that slot in the quick access
 * service, fading out the confirmation window and resetting the slot button.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisWindow

class QuickAccessConfirmListener(
    private val source: Actor,
    private val quickAccessButton: BagDialog.QuickAccessButton,
    private val confirmTable: VisWindow
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val actorAsButton = source as VisImageButton
        BagDialog.quickAccessService.removeFromSlot(quickAccessButton.slot)
        confirmTable.fadeOut()
        // This runs after the service has cleared the slot, so the button's empty state matches
        // the service.
        quickAccessButton.addEmptyButton()
    }
}
