/*
 * Maps each change event to one onViewClick call, passing the Stack supplied at construction.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the view button click in PokemonListCard
 */
class PokemonListCardViewListener(
    private val onViewClick: (Actor) -> Unit,
    private val stack: Stack
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The callback receives the captured stack, not the actor argument of changed.
        onViewClick(stack)
    }
}
