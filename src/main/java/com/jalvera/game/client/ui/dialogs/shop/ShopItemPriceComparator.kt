/*
 * Orders shop items by price, lowest first, using compareValues on each item's price.
 */
package com.jalvera.game.client.ui.dialogs.shop

internal class ShopItemPriceComparator : Comparator<ModernShopDialog.ShopItem> {
    override fun compare(a: ModernShopDialog.ShopItem, b: ModernShopDialog.ShopItem): Int {
        return compareValues(a.price, b.price)
    }
}
