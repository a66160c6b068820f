/*
 * Gates the change-pickaxe button: if any bag item id belongs to some PickaxeType's itemIds, it
 * opens the pickaxe selection popup on the radar dialog; otherwise it shows the localized
 * no_pickaxe chat notification.
 */
package com.jalvera.game.client.ui.dialogs.mining

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.common.mining.PickaxeType
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.mining.MiningUIService.MiningRadarDialog

class MiningRadarPickaxeTableCheckListener(
	private val dialog: MiningRadarDialog
) : ChangeListener() {

	override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
		// The flattened id list is rebuilt for each bag item, any stops at the first match, and an
		// empty bag gives false.
		val hasAnyPickaxe = dialog.ourPlayer.bag.items.any { item -> item.id in PickaxeType.entries.flatMap { it.itemIds } }

		if (hasAnyPickaxe) {
			dialog.showSelectPickaxePopup()
		} else {
			val clientNotificationService = ClientModule.getClientNotificationService()
			val notification = LocaleService.COMMON.get("no_pickaxe")
			clientNotificationService.showChatNotification(notification)
		}
	}
}
