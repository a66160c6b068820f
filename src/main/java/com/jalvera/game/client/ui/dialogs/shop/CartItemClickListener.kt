/*
 * Handles a click on a cart entry by fading its item card out over 0.2 seconds and only then
 * running CartItemRemoveRunnable, so the cart changes after the animation finishes.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.kotcrab.vis.ui.widget.VisTable

internal class CartItemClickListener(
    private val source: Actor,
    private val itemCard: VisTable,
    private val dialog: ModernShopDialog,
    private val cartItem: ModernShopDialog.CartItem
) : ClickListener() {

    override fun clicked(event: InputEvent, x: Float, y: Float) {
        // A source that is not a TextButton throws here, before any fade starts.
        source as TextButton
        // Remove with animation
        itemCard.addAction(
            Actions.sequence(
                Actions.fadeOut(0.2f),
                Actions.run(
                    CartItemRemoveRunnable(
                        dialog = dialog,
                        cartItem = cartItem
                    )
                )
            )
        )
    }
}
