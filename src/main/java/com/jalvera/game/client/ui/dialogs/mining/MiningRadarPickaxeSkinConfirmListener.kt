/*
 * Sends a skin change request for the skin item chosen in the select box, after locking the radar
 * dialog with setCanClose(false), then fades the popup window out.
 */
package com.jalvera.game.client.ui.dialogs.mining

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService.MiningRadarDialog
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService.PickaxeSkin

class MiningRadarPickaxeSkinConfirmListener(
	private val dialog: MiningRadarDialog,
	private val pickaxeSkinSelector: VisSelectBox<PickaxeSkin>,
	private val window: PBOWindow
) : ChangeListener() {

	override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
		// The lock lasts until a skin change response reaches MiningUIService and an enableAfter
		// method unlocks the dialog.
		dialog.setCanClose(false)
		MiningUIService.networkService.sendTcp(MiningUIService.messageFactory.getPickaxeSkinChangeRequestMessage(pickaxeSkinSelector.selected.itemId))
		window.fadeOut()
	}
}
