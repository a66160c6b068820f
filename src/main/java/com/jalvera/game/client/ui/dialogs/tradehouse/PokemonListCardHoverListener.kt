package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.kotcrab.vis.ui.widget.VisTable

/**
 * Listener for hover effect on PokemonListCard
 */
class PokemonListCardHoverListener(
    private val card: VisTable
) : InputListener() {
    /**
     * Tints the whole card by 1.05 per channel; children inherit it through their parent's color.
     */
    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // Check if mouse is still inside the card (including children)
        if (fromActor != null && fromActor.isDescendantOf(card)) {
            return
        }
        // Brighten the card
        card.setColor(1.05f, 1.05f, 1.05f, 1f)
    }

    /**
     * Must undo enter exactly; WHITE restores the untinted 1,1,1,1 color.
     */
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // Check if mouse is still inside the card (including children)
        if (toActor != null && toActor.isDescendantOf(card)) {
            return
        }
        // Reset to normal color
        card.setColor(Color.WHITE)
    }
}
