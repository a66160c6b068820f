package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.kotcrab.vis.ui.widget.VisWindow

/**
 * InputListener that closes the provided confirmTable when a touch occurs outside its bounds.
 *
 * When touchDown occurs with coordinates outside the table's width/height, the table is removed
 * from the scene and the event is cancelled (consumed). Touches inside the table bounds are ignored.
 *
 * @param confirmTable The VisWindow to remove when an out-of-bounds touch is detected.
 */
class PositionButtonTouchListener(
    private val confirmTable: VisWindow
) : InputListener() {
    override fun touchDown(
        event: InputEvent,
        x: Float,
        y: Float,
        pointer: Int,
        button: Int
    ): Boolean {
        // Coordinates are local to the table, so the inside runs from 0 to width and 0 to height;
        // edges count as inside.
        if (x < 0 ||
            x > confirmTable.width ||
            y < 0 ||
            y > confirmTable.height
        ) {
            confirmTable.remove()
            // Cancelling stops the touch from reaching actors underneath, so the closing tap does
            // not also press something else.
            event.cancel()
            return true
        }
        // Returning false for inside touches leaves them to the table's own children.
        return false
    }
}
