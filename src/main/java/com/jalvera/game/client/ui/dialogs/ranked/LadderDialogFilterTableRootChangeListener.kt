/*
 * Reloads competitive Pokémon usage data with the dialog's current filters when a filter control
 * changes.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogFilterTableRootChangeListener(val source: Actor, val dialog: LadderDialog): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Changes are ignored while canPerformAction is false, so no loading view or request is
        // produced.
        if (dialog.canPerformAction) {
            dialog.clearAndAddLoading()
            // A null search text is sent as an empty string and other text is trimmed, so "  abc "
            // goes out as "abc"; the tier is sent by its id.
            LadderDialog.networkService.sendTcp(
                LadderDialog.messageFactory.getCompetitivePokemonUsageDataRequestMessage(
                    dialog.selectedPvpBattleTypeForUsageData, dialog.ignoreItemAbilityNature.isChecked,
                    if (dialog.searchTextBox.text == null) "" else dialog.searchTextBox.text.trim(),
                    dialog.selectedTierTypeForUsageData.id
                )
            )
        }
    }
}
