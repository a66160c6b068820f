/*
 * Handles the plus button on an item card. A press raises the quantity by one at once and sets the
 * hold flag that ItemCardRepeatRunnable reads to keep incrementing, and releasing the button
 * clears it. The timers and multiplier live in Ref holders so that the runnable sees these resets.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.kotcrab.vis.ui.widget.VisTextField
import kotlin.jvm.internal.Ref

internal class ItemCardPlusPressListener(
    private val isPlusPressed: Ref.BooleanRef,
    private val pressTimer: Ref.FloatRef,
    private val speedUpTimer: Ref.FloatRef,
    private val speedMultiplier: Ref.IntRef,
    private val quantityField: VisTextField,
    private val maxAffordable: Int
) : InputListener() {
    /**
     * Zeroing both timers and the multiplier restarts the 0.3 s hold delay for each new press.
     * Returning true claims the touch, so touchUp reaches this listener.
     */
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        isPlusPressed.element = true
        pressTimer.element = 0f
        speedUpTimer.element = 0f
        speedMultiplier.element = 1
        ModernShopDialog.incrementQuantity(quantityField, maxAffordable)
        return true
    }

    override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
        isPlusPressed.element = false
        super.touchUp(event, x, y, pointer, button)
    }
}
