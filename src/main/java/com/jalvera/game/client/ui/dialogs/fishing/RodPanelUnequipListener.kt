/*
 * Handles a rod unequip button: it blocks the dialog from closing and sends a rod change request
 * over TCP with no rod selected.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class RodPanelUnequipListener(private val source: Actor, private val dialog: FishingSkillDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as TextButton
        // Closing stays blocked until updateEquippedRod or enableAfterRodChangeFailure calls
        // setCanClose(true).
        dialog.setCanClose(false)
        // -1 requests that no rod be equipped
        FishingSkillDialog.networkService.sendTcp(FishingSkillDialog.messageFactory.getFishingRodChangeRequestMessage(-1))
    }
}
