/*
 * Reacts to a bag category tab being toggled: once the tab becomes checked, it records that
 * category on the dialog, shows or hides the custom category panel, and redraws the bag contents.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class CategoryButtonListener(
    private val source: Actor,
    private val categoryButton: TextButton,
    private val dialog: BagDialog,
    private val bagUICategory: BagDialog.BagUICategory
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val actorAsButton = source as TextButton

        // ChangeListener also fires when a tab is unchecked, and only the checked side updates the
        // dialog, so unchecking a tab changes nothing here.
        if (categoryButton.isChecked) {
            dialog.selectedCategory = bagUICategory

            if (bagUICategory == BagDialog.BagUICategory.CUSTOM) {
                // Show custom category panel
                dialog.showCustomCategoryPanel()

                // Set default category if none selected
                if (dialog.customCategoryService.getCurrentlySelectedCategory() == null) {
                    val categories = dialog.customCategoryService.getAllCategories()
                    if (categories.isNotEmpty()) {
                        // The first category returned by the service becomes the default
                        // selection; if that list is empty, the selection stays null.
                        dialog.customCategoryService.setCurrentlySelectedCategory(categories[0].id)
                    }
                }
            } else {
                // Hide custom category panel
                dialog.hideCustomCategoryPanel()
            }

            dialog.refreshCurrentView()
        }
    }
}
