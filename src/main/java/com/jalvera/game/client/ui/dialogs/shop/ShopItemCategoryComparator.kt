/*
 * Orders shop items alphabetically by the name string of each item's category, looked up through
 * ItemUIUtils for both items.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.jalvera.game.client.ui.dialogs.ItemUIUtils

internal class ShopItemCategoryComparator : Comparator<ModernShopDialog.ShopItem> {
    override fun compare(a: ModernShopDialog.ShopItem, b: ModernShopDialog.ShopItem): Int {
        return compareValues(
            ItemUIUtils.getItemData(a.itemId).category.name,
            ItemUIUtils.getItemData(b.itemId).category.name
        )
    }
}
