/*
 * Requests banned data for the tier picked in the ladder-type select box by sending a TCP message
 * through the dialog's shared companion services.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogBanDataLadderTypeChangeListener(val source: Actor, val ladderType: SelectBox<Any>) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The cast requires every entry in the select box to be a BattleTierSelectBoxValue; any
        // other type throws ClassCastException here.
        LadderDialog.networkService.sendTcp(
            LadderDialog.messageFactory.getBannedDataForTierRequestMessage(
                (ladderType.selected as LadderDialog.BattleTierSelectBoxValue).battleTier
            )
        )
    }
}
