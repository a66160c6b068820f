/*
 * Handles the usage-data checkbox toggle. It shows a loading state and requests usage data again
 * over TCP with the new checkbox state and the stored filters.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogFilterCheckBoxChangeListener(private val source: Actor, private val dialog: LadderDialog) : ChangeListener() {
    @SuppressWarnings("Duplicates")
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as CheckBox
        // The toggle is ignored while canPerformAction is false.
        if (dialog.canPerformAction) {
            dialog.clearAndAddLoading()
            // Battle type and tier come from values stored on the dialog by the other filter
            // listeners. Null search text is sent as an empty string.
            LadderDialog.networkService.sendTcp(LadderDialog.messageFactory.getCompetitivePokemonUsageDataRequestMessage(dialog.selectedPvpBattleTypeForUsageData, dialog.ignoreItemAbilityNature.isChecked, if (dialog.searchTextBox.text == null) "" else dialog.searchTextBox.text.trim(), dialog.selectedTierTypeForUsageData.id))
        }
    }
}
