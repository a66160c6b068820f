package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the re-add button click in ItemListCard
 */
class ItemListCardReAddListener(
    private val onReAddClick: () -> Unit
) : ChangeListener() {
    /**
     * Invokes the re-add callback for any ChangeEvent from the button it is attached to.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        onReAddClick()
    }
}
