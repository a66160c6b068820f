/*
 * Stores the picked battle tier on the dialog, shows a loading state and requests the leaderboard
 * for that tier together with the stored date range.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogLeaderboardTierChangeListener(val source: Actor, val dialog: LadderDialog, val tierDropdown: SelectBox<*>): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The cast requires every dropdown entry to be a BattleTierSelectBoxValue; any other type
        // throws ClassCastException.
        dialog.selectBattleTierForLeaderboard = (tierDropdown.selected as LadderDialog.BattleTierSelectBoxValue).battleTier
        dialog.clearAndAddLoading()
        LadderDialog.networkService.sendTcp(
            LadderDialog.messageFactory.getLadderLeaderboardRequestMessage(
                dialog.selectBattleTierForLeaderboard,
                dialog.selectedDateRangeForLadder
            )
        )
    }
}
