package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the buy button click in PokemonBuyCard
 */
class PokemonBuyCardClickListener(
    private val onBuyClick: () -> Unit
) : ChangeListener() {
    /**
     * Invokes the buy callback for any ChangeEvent from the button it is attached to.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        onBuyClick()
    }
}
