/*
 * Removes the cart entry by item id, then redraws the dialog's cart display and item grid.
 */
package com.jalvera.game.client.ui.dialogs.shop

internal class CartItemRemoveRunnable(
    private val dialog: ModernShopDialog,
    private val cartItem: ModernShopDialog.CartItem
) : Runnable {

    override fun run() {
        dialog.shoppingCart.remove(cartItem.shopItem.itemId)
        dialog.updateCartDisplay()
        dialog.refreshItemGrid()
    }
}
