/*
 * Handles the bait popup's confirm button: it blocks the dialog from closing, sends a bait change
 * request over TCP with the selected item id, and fades the popup out.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.fishing.FishingSkillDialog.BaitData

class ConfirmBaitSelectionListener(private val source: Actor, private val dialog: FishingSkillDialog, private val baitSelector: SelectBox<*>, private val window: PBOWindow) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as TextButton
        // Closing stays blocked until the dialog's updateEquippedBait calls setCanClose(true) when
        // the new bait state arrives.
        dialog.setCanClose(false)
        FishingSkillDialog.networkService.sendTcp(FishingSkillDialog.messageFactory.getFishingBaitChangeRequestMessage((baitSelector.selected as BaitData).itemId))
        window.fadeOut()
    }
}
