/*
 * Copies the top bar search field's text into the dialog's search query on every change and
 * redraws the item grid with that query.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

internal class TopBarSearchChangeListener(private val target: Actor, private val dialog: ModernShopDialog) : ChangeListener() {
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        dialog.searchQuery = dialog.searchField.text
        dialog.refreshItemGrid()
    }
}
