/*
 * Toggles the favourite state of the card's item in the dialog, keyed by its item id, whenever the
 * favourite control reports a change.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

internal class ItemCardFavoriteChangeListener(private val target: Actor, private val dialog: ModernShopDialog, private val shopItem: ModernShopDialog.ShopItem) : ChangeListener() {
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        dialog.toggleFavorite(shopItem.itemId)
    }
}
