/*
 * Keeps the team select box and the team preview table in step with the use-PVP-team checkbox.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogPvpTeamEnabledCheckBoxChangeListener(val source: Actor, val dialog: LadderDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // Checked enables the select box and shows the preview; unchecked disables it and hides
        // the preview.
        dialog.teamSelectBox.isDisabled = !dialog.usePVPTeamCheckBox.isChecked
        dialog.tableToShowSelectPokemonsOfPVPTeam.isVisible = dialog.usePVPTeamCheckBox.isChecked
    }
}
