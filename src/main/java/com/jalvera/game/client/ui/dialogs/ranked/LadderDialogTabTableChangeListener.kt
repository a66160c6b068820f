/*
 * Switches the dialog to this tab's view when its category button becomes checked.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogTabTableChangeListener(val source: Actor, val dialog: LadderDialog, val categoryButton: TextButton, val feature: LadderDialog.LadderDialogView) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Both checks must pass: events that arrive while actions are blocked, or that come from a
        // button being unchecked, change nothing.
        if (dialog.canPerformAction && this.categoryButton.isChecked) {
            dialog.selectedCategory = feature
            dialog.refreshCurrentView()
        }
    }
}
