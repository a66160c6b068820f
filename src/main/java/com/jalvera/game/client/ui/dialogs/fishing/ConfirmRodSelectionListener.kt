/*
 * Handles the rod popup's confirm button: it blocks the dialog from closing, sends a rod change
 * request over TCP with the chosen rod's item id, and fades the popup out.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.fishing.FishingSkillDialog.RodData

class ConfirmRodSelectionListener(private val source: Actor, private val dialog: FishingSkillDialog,
                                  private val rodSelector: SelectBox<*>, private val window: PBOWindow)
    : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as TextButton
        // updateEquippedRod and enableAfterRodChangeFailure each call setCanClose(true), which
        // ends this block on success and on failure.
        dialog.setCanClose(false)
        FishingSkillDialog.networkService.sendTcp(FishingSkillDialog.messageFactory.getFishingRodChangeRequestMessage((rodSelector.selected as RodData).itemId))
        window.fadeOut()
    }
}
