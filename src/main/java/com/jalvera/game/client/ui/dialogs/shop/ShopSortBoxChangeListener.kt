/*
 * When the sort select box changes, stores its selected entry as the dialog's current sort option
 * and then rebuilds the item grid.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

// Event listeners
internal class ShopSortBoxChangeListener(
    private val source: Actor,
    private val dialog: ModernShopDialog
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        source as SelectBox<*>
        // A null selection or one that is not a SortOption throws on this cast.
        dialog.currentSortOption = dialog.sortSelectBox.selected as ModernShopDialog.SortOption
        dialog.refreshItemGrid()
    }
}
