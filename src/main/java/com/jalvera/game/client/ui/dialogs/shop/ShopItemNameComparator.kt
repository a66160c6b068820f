/*
 * Orders shop items ascending by translated name, so the order follows the current translation and
 * String's case-sensitive natural ordering.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.jalvera.game.client.ui.dialogs.ItemUIUtils

internal class ShopItemNameComparator : Comparator<ModernShopDialog.ShopItem> {
    override fun compare(a: ModernShopDialog.ShopItem, b: ModernShopDialog.ShopItem): Int {
        return compareValues(
            ItemUIUtils.getTranslatedName(a.itemId),
            ItemUIUtils.getTranslatedName(b.itemId)
        )
    }
}
