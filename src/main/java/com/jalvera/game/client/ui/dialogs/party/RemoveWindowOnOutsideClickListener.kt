/*
 * Removes the given window when a touch lands outside its width and height, then cancels the event
 * and returns true. Touches inside the bounds return false and are left alone.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.kotcrab.vis.ui.widget.VisWindow

class RemoveWindowOnOutsideClickListener(private val toPosition: VisWindow) : InputListener() {
    override fun touchDown(
        event: InputEvent,
        x: Float,
        y: Float,
        pointer: Int,
        button: Int
    ): Boolean {
        if (x < 0 || x > toPosition.width || y < 0 || y > toPosition.height) {
            toPosition.remove()
            event.cancel()
            return true
        }
        return false
    }
}
