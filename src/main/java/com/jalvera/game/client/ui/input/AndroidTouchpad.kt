/*
 * Touchpad subclass that passes its dead-zone radius and style straight to the base class.
 */
package com.jalvera.game.client.ui.input

import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad.TouchpadStyle

internal class AndroidTouchpad(deadzoneRadius: Float, style: TouchpadStyle) : Touchpad(deadzoneRadius, style)
