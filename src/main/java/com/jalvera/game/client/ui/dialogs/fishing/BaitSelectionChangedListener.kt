/*
 * Refreshes a bait popup's description and uses labels whenever its select box changes, reading
 * the currently selected entry as BaitData.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.jalvera.game.client.ui.dialogs.fishing.FishingSkillDialog.BaitData

class BaitSelectionChangedListener(private val source: Actor, private val descriptionLabel: VisLabel, private val baitSelector: SelectBox<*>, private val usesLabel: VisLabel) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The cast only checks the source's type; any other source throws ClassCastException
        // before the labels are touched.
        source as SelectBox<*>
        descriptionLabel.setText((baitSelector.selected as BaitData).translatedDescription)
        // The {0} placeholder in the bait_uses text is replaced with the entry's usageCount, so a
        // count of 5 puts 5 where {0} stood.
        usesLabel.setText(FishingSkillDialog.localeService["bait_uses"].replace("{0}", (baitSelector.selected as BaitData).usageCount.toString()))
    }
}
