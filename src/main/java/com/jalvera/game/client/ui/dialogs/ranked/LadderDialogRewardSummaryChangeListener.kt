/*
 * Replaces the given table's contents with the dialog's date-range reward summary on each change,
 * clearing first so repeated events never stack copies.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisTable

class LadderDialogRewardSummaryChangeListener(val source: Actor, val table: VisTable, val dialog: LadderDialog): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        table.clear()
        table.add(dialog.createDateRangeBasedRewardSummaryTable())
    }
}
