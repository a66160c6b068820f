/*
 * Orders shop items descending by translated name by swapping the operands to compareValues, so
 * "B" sorts before "A".
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.jalvera.game.client.ui.dialogs.ItemUIUtils

internal class ShopItemNameDescendingComparator : Comparator<ModernShopDialog.ShopItem> {
    override fun compare(a: ModernShopDialog.ShopItem, b: ModernShopDialog.ShopItem): Int {
        return compareValues(
            ItemUIUtils.getTranslatedName(b.itemId),
            ItemUIUtils.getTranslatedName(a.itemId)
        )
    }
}
