package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.entity.player.bag.Item
import com.jalvera.game.client.ui.dialogs.PBOWindow

/**
 * Handles the removal of an item from its current category.
 *
 * When the remove button is clicked, this listener removes the [item] from the [currentCategory],
 * closes the [assignmentMenu], clears the dialog's popup reference, and refreshes the bag view.
 *
 * @param source The actor that triggered the change (expected to be the remove button).
 * @param dialog The [BagDialog] instance for accessing services and UI state.
 * @param currentCategory The category the item is currently in.
 * @param item The [Item] to remove from the category.
 * @param assignmentMenu The popup window containing the assignment UI.
 */
class CategoryAssignmentRemoveListener(
    private val source: Actor,
    private val dialog: BagDialog,
    private val currentCategory: CustomCategory,
    private val item: Item,
    private val assignmentMenu: PBOWindow
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = source as TextButton
        // The result of the removal is not checked; the popup closes and the view refreshes either
        // way.
        dialog.customCategoryService.removeItemFromCategory(currentCategory.id, item.id)
        assignmentMenu.fadeOut()
        // The popup reference is cleared so the dialog no longer treats this popup as open.
        dialog.additionalPopup = null
        dialog.refreshCurrentView()
    }
}
