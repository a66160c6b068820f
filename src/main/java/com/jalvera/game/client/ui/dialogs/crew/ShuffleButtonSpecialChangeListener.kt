/*
 * Sends a crew logo change request for the clicked logo when its category is unlocked and no
 * update is running. It then marks an update as running and fades the dialog out.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class ShuffleButtonSpecialChangeListener(private val target: Actor, private val dialog: LogoSelectionDialog) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        target as LogoSelectionDialog.ShuffleButton
        // Clicks on buttons in locked categories are ignored.
        if (dialog.hasCategory(target.category) && !dialog.isUpdateActionRunning.invoke()) {
            LogoSelectionDialog.networkService.sendTcp(LogoSelectionDialog.messageFactory.getCrewLogoChangeRequestMessage(target.logoId))
            dialog.setUpdateActionRunningToTrue.invoke()
            dialog.fadeOut()
        }
    }
}
