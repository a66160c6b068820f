/*
 * Opens the edit dialog for the currently selected custom category, anchored to the edit button so
 * the popup appears next to it.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class EditCategoryButtonListener(
    private val source: Actor,
    private val dialog: BagDialog,
    private val editButton: TextButton
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val actorAsButton = source as TextButton
        if (!dialog.updateActionRunning) {
            val currentCategory = dialog.customCategoryService.getCurrentlySelectedCategory()
            // Nothing happens while an update request is running or when no category is selected,
            // so the edit dialog is never opened with a null category.
            if (currentCategory != null) {
                dialog.showEditCategoryDialog(currentCategory, editButton)
            }
        }
    }
}
