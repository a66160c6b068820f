/*
 * Starts a ranked search for one RankedBattleType when its button is pressed. If the selected
 * saved team is invalid, no search starts and an error is shown. Otherwise the dialog is locked,
 * the busy bar and cancel button appear, and a status line is built from localeKey. Each request
 * carries the search tier id and the battle type id. It adds a team id only for a non-random tier
 * with a valid selected team. Exactly one message is built and sent once over TCP.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.ladder.RankedBattleType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.ui.dialogs.ranked.LadderDialog.PVPTeamForSelectBox

@SuppressWarnings("Duplicates")
class LadderDialogRankedButtonChangeListener(private val source: Actor,
                                             private val dialog: LadderDialog,
                                             private val localeKey: String,
                                             private val rankedBattleType: RankedBattleType): ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as Button
        // This rejects the search only if the checkbox is on, a team is selected and that team is
        // invalid. With no team selected, the search goes ahead without one.
        if (dialog.usePVPTeamCheckBox.isChecked && dialog.teamSelectBox.selected != null && !(dialog.teamSelectBox.selected as PVPTeamForSelectBox).valid) {
            dialog.searchInformationAndErrorLabel.setText(LadderDialog.localeService.get("team_is_invalid", (dialog.teamSelectBox.selected as PVPTeamForSelectBox).name))
        } else {
            // Locking happens before anything is sent, and the cancel button is the one control
            // made visible for leaving the search.
            dialog.disableEverything()
            dialog.lookingForBattleBusyBar.isVisible = true
            dialog.cancelLookingForRankedButton.isVisible = true

            val messageToSend: NetworkProtocol.NetworkMessage
            // Random tier battles never use a saved team
            if (dialog.selectedBattleTierForSearch == BattleTier.RANDOM) {
                dialog.searchInformationAndErrorLabel.setText(LadderDialog.localeService.get("looking_for_ranked_" + localeKey))
                messageToSend = LadderDialog.messageFactory.getRankedPvpRequestMessage(dialog.selectedBattleTierForSearch.id, rankedBattleType.id)
            } else {
                if (dialog.usePVPTeamCheckBox.isChecked && dialog.teamSelectBox.selected != null && (dialog.teamSelectBox.selected as PVPTeamForSelectBox).valid) {
                    // The key gets a "_with_team" suffix, so localeKey "x" gives
                    // "looking_for_ranked_x_with_team". The team name is passed as the format
                    // argument.
                    dialog.searchInformationAndErrorLabel.setText(LadderDialog.localeService.get("looking_for_ranked_" + localeKey + "_with_team", (dialog.teamSelectBox.selected as PVPTeamForSelectBox).name))
                    messageToSend = LadderDialog.messageFactory.getRankedPvpRequestMessage(dialog.selectedBattleTierForSearch.id, rankedBattleType.id, (dialog.teamSelectBox.selected as PVPTeamForSelectBox).id)
                } else {
                    // This runs when the checkbox is off or no team is selected.
                    dialog.searchInformationAndErrorLabel.setText(LadderDialog.localeService.get("looking_for_ranked_" + localeKey))
                    messageToSend = LadderDialog.messageFactory.getRankedPvpRequestMessage(dialog.selectedBattleTierForSearch.id, rankedBattleType.id)
                }
            }

            LadderDialog.networkService.sendTcp(messageToSend)
        }
    }

}
