/*
 * Handles the cancel-search button. It disables the button, shows a localized "trying to cancel"
 * status line and sends the ladder cancel request over TCP.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogCancelLookingForRankedChangeListener(private val source: Actor, private val dialog: LadderDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val source = source as TextButton
        // Nothing here enables the button again, so later clicks send no further cancel requests.
        source.isDisabled = true
        dialog.searchInformationAndErrorLabel.setText(LadderDialog.localeService.get("trying_to_cancel"))
        LadderDialog.networkService.sendTcp(LadderDialog.messageFactory.getLadderTryToCancelRequestMessage())
    }

}
