/*
 * Turns a change event into a call to onViewClick, passing the Stack given at construction.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the view button click in PokemonBuyCard
 */
class PokemonBuyCardViewListener(
    private val onViewClick: (Actor) -> Unit,
    private val stack: Stack
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The actor that fired the event is ignored, so the callback always gets the stored stack.
        onViewClick(stack)
    }
}
