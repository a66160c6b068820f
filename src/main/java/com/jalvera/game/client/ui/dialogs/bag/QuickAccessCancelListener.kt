/*
 * Closes the quick access removal confirmation window by fading it out, leaving the slot and its
 * item untouched.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisWindow

class QuickAccessCancelListener(
    private val source: Actor,
    private val confirmTable: VisWindow
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val actorAsButton = source as VisImageButton
        confirmTable.fadeOut()
    }
}
