/*
 * Relays a change event to onViewClick, handing it the Stack captured when the listener was built.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the view button click in PokemonListCard
 */
class PokemonListCardViewButtonListener(
    private val onViewClick: (Actor) -> Unit,
    private val stack: Stack
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The stored stack is passed rather than the event's actor, whichever actor fired.
        onViewClick(stack)
    }
}
