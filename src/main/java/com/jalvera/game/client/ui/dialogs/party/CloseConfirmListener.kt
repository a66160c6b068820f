/*
 * Handles the Cancel press on the confirmation window: it fades out the dialog's current
 * confirmTable, if there is one, and clears the reference without sending anything.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class CloseConfirmListener(private val source: Actor, private val dialog: PartyPokemonDialog) : ChangeListener() {
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        (source as VisImageButton)
        dialog.confirmTable?.fadeOut()
        dialog.confirmTable = null
    }
}
