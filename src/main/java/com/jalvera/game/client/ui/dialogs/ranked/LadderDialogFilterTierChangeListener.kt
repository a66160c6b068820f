/*
 * Handles a change of the tier filter for usage data. It stores the chosen tier on the dialog,
 * shows a loading state and requests usage data over TCP.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.ranked.LadderDialog.BattleTierSelectBoxValue

class LadderDialogFilterTierChangeListener(private val source: Actor, private val dialog: LadderDialog, private val tierDropDown: SelectBox<*>) : ChangeListener() {
    @SuppressWarnings("Duplicates")
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as SelectBox<*>
        // When canPerformAction is false, nothing happens, and the previous tier stays stored.
        if (dialog.canPerformAction) {
            dialog.selectedTierTypeForUsageData = (tierDropDown.selected as BattleTierSelectBoxValue).battleTier
            dialog.clearAndAddLoading()
            // The id is read from the tier stored on the line above, so it matches the dropdown.
            // Null search text becomes an empty string, and other text is trimmed.
            LadderDialog.networkService.sendTcp(LadderDialog.messageFactory.getCompetitivePokemonUsageDataRequestMessage(dialog.selectedPvpBattleTypeForUsageData, dialog.ignoreItemAbilityNature.isChecked, if (dialog.searchTextBox.text == null) "" else dialog.searchTextBox.text.trim(), dialog.selectedTierTypeForUsageData.id))
        }
    }
}
