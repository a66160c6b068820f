package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the buy button click in ItemBuyCard
 */
class ItemBuyCardClickListener(
    private val onBuyClick: () -> Unit
) : ChangeListener() {
    /**
     * Runs on every ChangeEvent from the button, so a disabled button that still fires would also
     * trigger the purchase.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        onBuyClick()
    }
}
