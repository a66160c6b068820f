package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.entity.player.bag.Item
import com.jalvera.game.client.ui.dialogs.PBOWindow

/**
 * Handles selection of a category in the category assignment dialog.
 *
 * When a category is selected, this listener attempts to assign the [item] to that category.
 * If the assignment is successful, it closes the [assignmentMenu], clears the dialog's popup reference,
 * and refreshes the bag view. If unsuccessful, it displays an error notification.
 *
 * @param source The actor that triggered the change (expected to be a TextButton).
 * @param selectBox The SelectBox containing the available categories.
 * @param currentCategory The category the item is currently in (selection is ignored if this is selected).
 * @param dialog The [BagDialog] instance for accessing services and UI state.
 * @param item The [Item] to assign to a new category.
 * @param assignmentMenu The popup window containing the assignment UI.
 */
class CategoryAssignmentSelectListener(
    private val source: Actor,
    private val selectBox: SelectBox<*>,
    private val currentCategory: CustomCategory?,
    private val dialog: BagDialog,
    private val item: Item,
    private val assignmentMenu: PBOWindow
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = source as TextButton
        val selectedCat = selectBox.selected as CustomCategory
        // Choosing the current category does nothing, so the popup stays open.
        if (selectedCat != currentCategory) {
            // Only the target category is given; the item is not removed from currentCategory
            // here.
            val result = dialog.customCategoryService.addItemToCategory(selectedCat.id, item.id)
            if (result.success) {
                // The popup closes only on success, so on failure the user can pick another
                // category.
                assignmentMenu.fadeOut()
                dialog.additionalPopup = null
                dialog.refreshCurrentView()
            } else {
                // A missing failure reason falls back to the "unknown_error" locale key.
                dialog.notificationService.showNotification(
                    BagDialog.localeService.get(result.failureReason ?: "unknown_error")
                )
            }
        }
    }
}
