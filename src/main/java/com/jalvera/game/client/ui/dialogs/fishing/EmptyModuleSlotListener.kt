/*
 * When an add-module slot is clicked, opens the dialog's module selection popup anchored to that
 * slot; the cast rejects any source that is not an ImageButton.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class EmptyModuleSlotListener(private val source: Actor, private val dialog: FishingSkillDialog, private val slot: ImageButton) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as ImageButton
        dialog.showSelectModulePopup(slot)
    }
}
