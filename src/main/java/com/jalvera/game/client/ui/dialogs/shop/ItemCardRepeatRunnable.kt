/*
 * Drives press-and-hold quantity changes on an item card from the hold flags that the plus and
 * minus press listeners set. While a button is held, each run adds the frame's delta time to both
 * timers. After 0.3 s it picks a step count that grows with hold time and, on runs that cross a 50
 * ms boundary, applies that many single increments or decrements. Timing assumes one run per
 * rendered frame, because each run adds Gdx.graphics.deltaTime instead of keeping its own clock.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.Gdx
import com.kotcrab.vis.ui.widget.VisTextField
import kotlin.jvm.internal.Ref

internal class ItemCardRepeatRunnable(
    private val isPlusPressed: Ref.BooleanRef,
    private val pressTimer: Ref.FloatRef,
    private val speedUpTimer: Ref.FloatRef,
    private val speedMultiplier: Ref.IntRef,
    private val isMinusPressed: Ref.BooleanRef,
    private val quantityField: VisTextField,
    private val maxAffordable: Int
) : Runnable {
    override fun run() {
        val delta = Gdx.graphics.deltaTime

        if (isPlusPressed.element) {
            pressTimer.element += delta
            speedUpTimer.element += delta

            // Nothing repeats during the first 0.3 s of a hold, since touchDown has already made
            // the first change.
            if (pressTimer.element > 0.3f) {
                // Accelerate increment speed
                speedMultiplier.element = when {
                    // For example, at 1.2 s held, speedUpTimer is past 1, so each tick applies 10
                    // single steps; below 0.5 s it applies 2.
                    speedUpTimer.element > 2f -> 20
                    speedUpTimer.element > 1f -> 10
                    speedUpTimer.element > 0.5f -> 5
                    else -> 2
                }

                // The remainder drops below delta only on a frame that crossed a multiple of 0.05.
                // For example, pressTimer 0.351 with delta 0.016 leaves 0.001, so this frame
                // fires.
                if (pressTimer.element % 0.05f < delta) { // Update every 50ms
                    for (i in 0 until speedMultiplier.element) {
                        ModernShopDialog.incrementQuantity(quantityField, maxAffordable)
                    }
                }
            }
        }

        // This branch repeats the plus branch with the same thresholds and tick, but it decrements
        // and passes no cap.
        if (isMinusPressed.element) {
            pressTimer.element += delta
            speedUpTimer.element += delta

            if (pressTimer.element > 0.3f) {
                // Accelerate decrement speed
                speedMultiplier.element = when {
                    speedUpTimer.element > 2f -> 20
                    speedUpTimer.element > 1f -> 10
                    speedUpTimer.element > 0.5f -> 5
                    else -> 2
                }

                if (pressTimer.element % 0.05f < delta) { // Update every 50ms
                    for (i in 0 until speedMultiplier.element) {
                        ModernShopDialog.decrementQuantity(quantityField)
                    }
                }
            }
        }
    }
}
