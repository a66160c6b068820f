/*
 * Handles a change of the tier chosen for a ranked search. It stores the tier on the dialog, shows
 * that tier's description, rebuilds the clause table and refills the team dropdown.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.ranked.LadderDialog.BattleTierSelectBoxValue

class LadderDialogSearchChangeListener(private val source: Actor, private val dialog: LadderDialog, private val searchForBattleTierDropDown: SelectBox<*>, private val descriptionLabel: VisLabel, private val clauseTable: VisTable): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as SelectBox<*>
        dialog.selectedBattleTierForSearch = (searchForBattleTierDropDown.selected as BattleTierSelectBoxValue).battleTier
        // The label gets localeKeyForDesc as it stands, with no localeService lookup here.
        descriptionLabel.setText((searchForBattleTierDropDown.selected as BattleTierSelectBoxValue).localeKeyForDesc)
        // Both rebuilds run after selectedBattleTierForSearch is updated, so any read of it sees
        // the new tier.
        dialog.rebuildClausesTable(clauseTable)
        dialog.populateTeamSelectBoxItems()
    }

}
