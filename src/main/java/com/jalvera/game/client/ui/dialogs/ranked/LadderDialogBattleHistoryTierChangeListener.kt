/*
 * Stores the newly chosen battle-history tier on the dialog and shows a loading state. It then
 * asks the server over TCP for battle history matching the dialog's stored battle type and that
 * tier.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.ranked.LadderDialog.BattleTierSelectBoxValue

class LadderDialogBattleHistoryTierChangeListener(private val source: Actor, private val dialog: LadderDialog, private val tierDropdown: SelectBox<*>) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as SelectBox<*>
        // The selected item must be a BattleTierSelectBoxValue, or the cast throws.
        dialog.selectedTierForBattleHistory = (tierDropdown.selected as BattleTierSelectBoxValue).battleTier
        dialog.clearAndAddLoading()
        LadderDialog.networkService.sendTcp(LadderDialog.messageFactory.getBattleHistoryRequestMessage(dialog.selectedBattleTypeForBattleHistory, dialog.selectedTierForBattleHistory))
    }
}
