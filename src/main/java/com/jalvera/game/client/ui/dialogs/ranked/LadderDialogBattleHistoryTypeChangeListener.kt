/*
 * Stores the newly chosen battle-history battle type on the dialog and shows a loading state. It
 * then requests battle history over TCP for that type and the dialog's stored tier.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.ranked.LadderDialog.BattleTypeSelectBoxValue

class LadderDialogBattleHistoryTypeChangeListener(private val source: Actor, private val dialog: LadderDialog, private val battleTypeDropdown: SelectBox<*>) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as SelectBox<*>
        dialog.selectedBattleTypeForBattleHistory = (battleTypeDropdown.selected as BattleTypeSelectBoxValue).battleType
        dialog.clearAndAddLoading()
        // Both filters are read back from the dialog, so the tier picked earlier in the other
        // dropdown stays in effect.
        LadderDialog.networkService.sendTcp(LadderDialog.messageFactory.getBattleHistoryRequestMessage(dialog.selectedBattleTypeForBattleHistory, dialog.selectedTierForBattleHistory))
    }
}
