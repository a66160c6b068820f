package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.kotcrab.vis.ui.widget.VisTable

/**
 * Listener for hover effect on ItemListCard
 */
class ItemListCardHoverListener(
    private val card: VisTable
) : InputListener() {
    /**
     * A null fromActor means the pointer came from outside the stage, which counts as a real
     * entry.
     */
    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // Check if mouse is still inside the card (including children)
        if (fromActor != null && fromActor.isDescendantOf(card)) {
            // Entering from a descendant means the pointer never left the card, so the tint stays.
            return
        }
        // Brighten the card
        card.setColor(1.05f, 1.05f, 1.05f, 1f)
    }

    /**
     * A null toActor means the pointer left the stage, so the card is reset.
     */
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // Check if mouse is still inside the card (including children)
        if (toActor != null && toActor.isDescendantOf(card)) {
            // Leaving for a descendant is not a real exit from the card.
            return
        }
        // Reset to normal color
        card.setColor(Color.WHITE)
    }
}
