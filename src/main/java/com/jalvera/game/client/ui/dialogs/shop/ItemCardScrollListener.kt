/*
 * Lets the mouse wheel change an item card's quantity field, with modifier keys choosing the step
 * size, and tints the field in the info colour for 0.1 s after each change.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.game.client.ui.dialogs.DialogColors

internal class ItemCardScrollListener(private val quantityField: VisTextField, private val maxAffordable: Int) : InputListener() {
    override fun scrolled(event: InputEvent?, x: Float, y: Float, amountX: Float, amountY: Float): Boolean {
        // Text that is not a number counts as 1, so scrolling on an empty field starts from 1.
        val current = quantityField.text.toIntOrNull() ?: 1
        // Control takes precedence over Shift when both are held: the step is 100 with Control, 10
        // with Shift alone, and 1 otherwise.
        val scrollAmount = when {
            Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) ||
                Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT) -> 100

            Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) ||
                Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT) -> 10

            else -> 1
        }

        // Negative amountY raises the value up to maxAffordable, and any other value lowers it to
        // no less than 1. For example, current 95 with Control held and max 150 gives 150, and
        // scrolling down instead gives 1.
        val newValue = if (amountY < 0) { // Scroll up = increase
            (current + scrollAmount).coerceAtMost(maxAffordable)
        } else { // Scroll down = decrease
            (current - scrollAmount).coerceAtLeast(1)
        }

        quantityField.text = newValue.toString()

        // Visual feedback
        val originalColor = quantityField.color.cpy()
        quantityField.setColor(DialogColors.INFO)
        quantityField.addAction(
            Actions.sequence(
                Actions.delay(0.1f),
                Actions.run { quantityField.setColor(originalColor) }
            )
        )

        return true
    }
}
