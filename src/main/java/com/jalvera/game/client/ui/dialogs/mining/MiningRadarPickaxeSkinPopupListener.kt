/*
 * Opens the skin selection popup for the current skin id when the bound actor fires a change
 * event; a null id makes the event do nothing.
 */
package com.jalvera.game.client.ui.dialogs.mining

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService.MiningRadarDialog

class MiningRadarPickaxeSkinPopupListener(
	private val pickaxeSkinId: Int?,
	private val dialog: MiningRadarDialog
) : ChangeListener() {

	override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
		if (pickaxeSkinId != null) {
			dialog.showSelectPickaxeSkinPopup(pickaxeSkinId)
		}
	}
}
