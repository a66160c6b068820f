/*
 * Keeps a rod popup's description label in step with its select box, showing the translated
 * description of the selected RodData.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.jalvera.game.client.ui.dialogs.fishing.FishingSkillDialog.RodData

class RodSelectionChangedListener(private val source: Actor, private val descriptionLabel: VisLabel,
                                  private val rodSelector: SelectBox<*>) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as SelectBox<*>
        // The selected item must be a RodData or the cast throws.
        descriptionLabel.setText((rodSelector.selected as RodData).translatedDescription)
    }
}
