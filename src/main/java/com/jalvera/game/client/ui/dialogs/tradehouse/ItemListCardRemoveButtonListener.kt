package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the remove button click in ItemListCard
 */
class ItemListCardRemoveButtonListener(
    private val onRemoveClick: () -> Unit
) : ChangeListener() {
    /**
     * Same behaviour as ItemListCardRemoveListener; either can be attached to the remove button.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        onRemoveClick()
    }
}
