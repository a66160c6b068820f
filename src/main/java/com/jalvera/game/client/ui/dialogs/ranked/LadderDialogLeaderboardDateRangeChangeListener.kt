/*
 * Stores the newly picked leaderboard date range on the dialog, shows a loading state and requests
 * the leaderboard for the stored tier and that range.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogLeaderboardDateRangeChangeListener(val source: Actor, val dialog: LadderDialog, val dateRangeDropdown: SelectBox<*>): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The range is saved on the dialog before the request, so both this request and later ones
        // from the tier listener use it.
        dialog.selectedDateRangeForLadder = (dateRangeDropdown.selected as LadderDialog.DateRangeSelectBoxValue).ladderDateRange
        dialog.clearAndAddLoading()
        LadderDialog.networkService.sendTcp(
            LadderDialog.messageFactory.getLadderLeaderboardRequestMessage(
                dialog.selectBattleTierForLeaderboard,
                dialog.selectedDateRangeForLadder
            )
        )
    }
}
