/*
 * Opens the dialog's all milestones popup next to the given button when clicked; the cast throws
 * for any source that is not a TextButton.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class MilestoneRewardCardViewAllListener(private val source: Actor, private val dialog: FishingSkillDialog, private val viewAllButton: TextButton) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as TextButton
        dialog.showAllMilestonesPopup(viewAllButton)
    }
}
