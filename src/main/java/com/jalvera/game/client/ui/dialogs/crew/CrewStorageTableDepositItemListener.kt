/*
 * Opens the add-item window when no update action is running and the player's bag has items. An
 * empty bag shows a notification instead, and a busy update with items does nothing.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.game.client.injector.ClientModule

class CrewStorageTableDepositItemListener(private val target: Actor, private val table: CrewStorageTable) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        target as VisImageButton
        if (!table.isUpdateActionRunning.invoke() && table.ourPlayer.bag.hasItems()) {
            // The window built by the table is handed to the table's popup receiver rather than
            // added here.
            table.additionalPopupReceiver.invoke(table.createAddItemWindow())
        } else if (!table.ourPlayer.bag.hasItems()) {
            ClientModule.getClientNotificationService().showNotification(CrewStorageTable.localeService.get("not_enough_items_in_party"))
        }
    }
}
