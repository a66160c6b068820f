/*
 * Refreshes the rewards view when the reward tier dropdown changes. It delegates to updateRewards
 * with the same table, dropdowns and label as the date-range listener.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable

internal class LadderDialogRewardTierChangeListener(private val source: Actor, private val dialog: LadderDialog, private val contentTable: VisTable, private val tierDropdown: SelectBox<LadderDialog.BattleTierSelectBoxValue>, private val dateRangeDropdown: SelectBox<LadderDialog.DateRangeSelectBoxValue>, private val label: VisLabel) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as SelectBox<*>
        // Passing both dropdowns lets the refresh pair the new tier with the date range already
        // chosen.
        dialog.updateRewards(contentTable, tierDropdown, dateRangeDropdown, label)
    }

}
