/*
 * Adds the quantity chosen on an item card to the dialog's cart, then briefly turns the card's add
 * button into a disabled success indicator. After 0.8 seconds a stage action runs
 * ItemCardResetAddButtonRunnable, which restores the label, enabled state and colour.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.game.client.ui.dialogs.DialogColors

internal class ItemCardAddToCartClickListener(
    private val target: Actor,
    private val quantityField: VisTextField,
    private val dialog: ModernShopDialog,
    private val shopItem: ModernShopDialog.ShopItem,
    private val addButton: TextButton
) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        // The button stays disabled while the success state shows, so extra clicks within the 0.8
        // s window add nothing.
        if (addButton.isDisabled) return
        // Text that is not an integer, such as an empty field, falls back to a quantity of 1; no
        // range check is done here.
        var quantity = quantityField.text.toIntOrNull() ?: 1
        dialog.addToCart(shopItem, quantity)

        // Show success state
        addButton.setText(dialog.localeService.get("added_success"))
        addButton.setDisabled(true)
        // The colour is copied because setColor writes into the button's own Color object, so a
        // plain reference would end up holding the success colour.
        val originalColor = addButton.color.cpy()
        addButton.setColor(DialogColors.SUCCESS)

        // Reset button after delay
        dialog.uiStage.addAction(
            Actions.sequence(
                Actions.delay(0.8f),
                Actions.run(ItemCardResetAddButtonRunnable(addButton, dialog, originalColor))
            )
        )
    }
}
