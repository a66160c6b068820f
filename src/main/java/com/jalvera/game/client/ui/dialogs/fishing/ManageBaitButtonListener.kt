/*
 * Opens the bait selection popup next to the dialog's stored manage bait button; the !! throws if
 * that field is still null when the click arrives.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class ManageBaitButtonListener(private val source: Actor, private val dialog: FishingSkillDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as TextButton
        dialog.showSelectBaitPopup(dialog.manageBaitButton!!)
    }
}
