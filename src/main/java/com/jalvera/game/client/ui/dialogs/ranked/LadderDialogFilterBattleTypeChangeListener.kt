/*
 * Handles a change of the battle-type filter for usage data. It stores the new type on the dialog,
 * shows a loading state and requests usage data over TCP with the current filter values.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.ranked.LadderDialog.BattleTierSelectBoxValue
import com.jalvera.game.client.ui.dialogs.ranked.LadderDialog.BattleTypeSelectBoxValue

class LadderDialogFilterBattleTypeChangeListener(private val source: Actor, private val dialog: LadderDialog, private val battleTypeDropDown: SelectBox<*>, private val tierDropDown: SelectBox<*>) : ChangeListener() {
    @SuppressWarnings("Duplicates")
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as SelectBox<*>
        // While canPerformAction is false, nothing happens, not even storing the new battle type.
        if (dialog.canPerformAction) {
            dialog.selectedPvpBattleTypeForUsageData = (battleTypeDropDown.selected as BattleTypeSelectBoxValue).battleType
            dialog.clearAndAddLoading()
            // A null search text becomes an empty string, and other text is trimmed, so "  abc "
            // is sent as "abc". The tier id comes straight from the tier dropdown, not from
            // selectedTierTypeForUsageData.
            LadderDialog.networkService.sendTcp(LadderDialog.messageFactory.getCompetitivePokemonUsageDataRequestMessage(dialog.selectedPvpBattleTypeForUsageData, dialog.ignoreItemAbilityNature.isChecked, if (dialog.searchTextBox.text == null) "" else dialog.searchTextBox.text.trim(), (tierDropDown.selected as BattleTierSelectBoxValue).battleTier.id))
        }
    }
}
