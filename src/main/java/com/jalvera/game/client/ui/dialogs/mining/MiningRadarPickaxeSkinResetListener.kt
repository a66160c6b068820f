/*
 * Asks the server to put the pickaxe skin back to default with a dedicated message, locking the
 * radar dialog until the response arrives and fading out the popup.
 */
package com.jalvera.game.client.ui.dialogs.mining

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService.MiningRadarDialog

class MiningRadarPickaxeSkinResetListener(
	private val dialog: MiningRadarDialog,
	private val window: PBOWindow
) : ChangeListener() {

	override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
		dialog.setCanClose(false)
		MiningUIService.networkService.sendTcp(MiningUIService.messageFactory.getPickaxeSkinSetToDefaultMessage())
		window.fadeOut()
	}
}
