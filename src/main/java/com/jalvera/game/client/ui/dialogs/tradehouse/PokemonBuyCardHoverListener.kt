package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.kotcrab.vis.ui.widget.VisTable

/**
 * Listener for hover effect on PokemonBuyCard
 */
class PokemonBuyCardHoverListener(
    private val card: VisTable
) : InputListener() {
    /**
     * Color components above 1 brighten the card by about 5% when the batch tint multiplies its
     * drawables.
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
     * Reset only when the pointer leaves the card and all its children.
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
