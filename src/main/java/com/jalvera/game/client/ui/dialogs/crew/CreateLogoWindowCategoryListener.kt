/*
 * Reacts to a change of the logo category select box by putting that category's logo grid into the
 * scroll pane. Each category's grid is built and cached in the dialog's shared map the first time
 * it is picked. The lock overlay is then shown or hidden from the dialog's unlock check, and
 * scroll focus moves to the pane.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisScrollPane
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.CrewLogoCategory
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup

class CreateLogoWindowCategoryListener(
    private val target: Actor, private val dialog: LogoSelectionDialog,
    private val categorySelectBox: VisSelectBox<CrewLogoCategory>, private val lockTable: VisTable
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        // Smart cast: any target other than a VisScrollPane throws ClassCastException here.
        target as VisScrollPane

        // Cached grids are reused, so picking a category again shows the same buttons without
        // rebuilding them.
        if (dialog.shuffleGroupByCategory.containsKey(categorySelectBox.selected))
            target.actor = dialog.shuffleGroupByCategory[categorySelectBox.selected]!!
        else {
            // Uses the same grid arguments as the first grid built in LogoSelectionDialog.
            val newGroup = RectangularGridGroup(60, 60, 12)
            dialog.shuffleGroupByCategory[categorySelectBox.selected] = newGroup
            dialog.populateLogosAccordingToCategory(categorySelectBox.selected, newGroup)
            target.actor = newGroup
        }
        // The premium key is used only for PREMIUM; any other locked category gets the crew skill
        // text.
        dialog.hasCategory(categorySelectBox.selected).let {
            lockTable.isVisible = !it
            if (!it) {
                dialog.lockLabel.setText(
                    LogoSelectionDialog.localeService.get(
                        if (categorySelectBox.selected == CrewLogoCategory.PREMIUM)
                            "premium_logo_category_lock"
                        else "crew_skill_logo_category_lock"
                    )
                )
            }
        }
        categorySelectBox.stage.scrollFocus = target
    }
}
