/*
 * Forwards a click on the cart panel's clear control to the shop dialog's clearCart method, which
 * does all of the clearing work.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

internal class CartPanelClearClickListener(private val target: Actor, private val dialog: ModernShopDialog) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        dialog.clearCart()
    }
}
