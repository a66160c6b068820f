package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.kotcrab.vis.ui.widget.VisTable

/**
 * Listener for hover effect on ItemBuyCard
 */
class ItemBuyCardHoverListener(
    private val card: VisTable
) : InputListener() {
    /**
     * Scene2d fires enter on the card each time the pointer crosses between its children, so only
     * entries from outside the card should brighten it.
     */
    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // Check if mouse is still inside the card (including children)
        if (fromActor != null && fromActor.isDescendantOf(card)) {
            // Returning here keeps a move from a child to the card from reapplying the tint.
            return
        }
        // Brighten the card
        card.setColor(1.05f, 1.05f, 1.05f, 1f)
    }

    /**
     * Exit also fires when the pointer moves onto a child of the card; only leaving the card tree
     * entirely should reset it.
     */
    override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // Check if mouse is still inside the card (including children)
        if (toActor != null && toActor.isDescendantOf(card)) {
            // Skipping here keeps the highlight while the pointer stays over the card's children.
            return
        }
        // Reset to normal color
        card.setColor(Color.WHITE)
    }
}
