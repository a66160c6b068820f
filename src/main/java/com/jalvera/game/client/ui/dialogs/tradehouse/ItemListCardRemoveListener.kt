package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the remove button click in ItemListCard
 */
class ItemListCardRemoveListener(
    private val onRemoveClick: () -> Unit
) : ChangeListener() {
    /**
     * Invokes the remove callback for any ChangeEvent from the button it is attached to.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        onRemoveClick()
    }
}
