/*
 * Sets an item card's quantity field to 5, or to maxAffordable when that is smaller. For example,
 * maxAffordable 12 gives 5 and maxAffordable 2 gives 2. No lower bound is applied.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.kotcrab.vis.ui.widget.VisTextField

internal class ItemCardQuantity5ClickListener(
    private val target: Actor,
    private val quantityField: VisTextField,
    private val maxAffordable: Int
) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        quantityField.text = 5.coerceAtMost(maxAffordable).toString()
    }
}
