/*
 * Orders shop items by price, highest first, by swapping the operands to compareValues.
 */
package com.jalvera.game.client.ui.dialogs.shop

internal class ShopItemPriceDescendingComparator : Comparator<ModernShopDialog.ShopItem> {
    override fun compare(a: ModernShopDialog.ShopItem, b: ModernShopDialog.ShopItem): Int {
        return compareValues(b.price, a.price)
    }
}
