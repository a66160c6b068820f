/*
 * Reacts to a category toggle button changing state by making its category the dialog's current
 * one and redrawing the item grid.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

internal class CategoryButtonChangeListener(
    private val target: Actor,
    private val button: TextButton,
    private val enabled: Boolean,
    private val dialog: ModernShopDialog,
    private val category: ModernShopDialog.ShopCategory
) : ChangeListener() {
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        // Unchecking a button fires this listener too, but only a button that is now checked and
        // was built as enabled switches the category.
        if (button.isChecked && enabled) {
            dialog.currentCategory = category
            // While the dialog's item grid container is null, only the category is stored and no
            // refresh runs.
            if (dialog.itemGridContainer != null) {
                dialog.refreshItemGrid()
            }
        }
    }
}
