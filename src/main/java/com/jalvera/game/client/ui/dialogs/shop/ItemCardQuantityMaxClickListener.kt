/*
 * Sets an item card's quantity field straight to maxAffordable, whatever it held before, even when
 * that value is zero or smaller.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.kotcrab.vis.ui.widget.VisTextField

internal class ItemCardQuantityMaxClickListener(private val target: Actor, private val quantityField: VisTextField, private val maxAffordable: Int) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        quantityField.text = maxAffordable.toString()
    }
}
