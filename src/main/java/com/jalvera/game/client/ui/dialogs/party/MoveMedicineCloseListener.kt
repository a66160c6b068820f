/*
 * Closes the given window by removing it from its parent at once, with no fade and no request
 * sent.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisWindow

class MoveMedicineCloseListener(private val confirmTable: VisWindow) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        confirmTable.remove()
    }
}
