/*
 * Sends a pickaxe change request for the item chosen in the select box, after locking the radar
 * dialog with setCanClose(false), then fades the popup window out.
 */
package com.jalvera.game.client.ui.dialogs.mining

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService.MiningRadarDialog
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService.PickaxeTranslateData

class MiningRadarPickaxeConfirmListener(
	private val dialog: MiningRadarDialog,
	private val pickaxeSelector: VisSelectBox<PickaxeTranslateData>,
	private val window: PBOWindow
) : ChangeListener() {

	override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
		// The lock holds until MiningUIService gets the change response and its enableAfter
		// methods call setCanClose(true).
		dialog.setCanClose(false)
		MiningUIService.networkService.sendTcp(MiningUIService.messageFactory.getPickaxeChangeRequestMessage(pickaxeSelector.selected.itemId))
		window.fadeOut()
	}
}
