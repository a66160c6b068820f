/*
 * When the custom category drop-down changes, stores the chosen category's id in the dialog's
 * category service and redraws the bag so the view follows the new selection.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class CategorySelectListener(
    private val selectBox: SelectBox<CustomCategory>,
    private val dialog: BagDialog
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val selectedCustomCategory = selectBox.selected
        dialog.customCategoryService.setCurrentlySelectedCategory(selectedCustomCategory.id)
        dialog.refreshCurrentView()
    }
}
