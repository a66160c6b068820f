/*
 * Opens a withdraw popup for one stored item, built from its display name, storage id and
 * quantity. The popup is placed next to the item's button.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.jalvera.common.data.ItemData
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.util.positionBasedOnTarget

class CrewStorageTableItemWithdrawListener(
    private val source : Actor,
    private val table: CrewStorageTable,
    private val itemData: ItemData,
    private val storageItem: NetworkProtocol.NetworkMessage.CrewStorageDetailsResponseMessage.Item,
    private val itemButton : VisImageButton
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        // The source must be a VisImageButton, or this cast throws before the update check.
        val sourceButton = source as VisImageButton
        if (!table.isUpdateActionRunning()) {
            // The stored quantity is passed so the popup can limit the amount. The id is what the
            // later withdraw request sends.
            val popup = table.createItemWithdrawPopup(
                itemData.name,
                storageItem.id,
                storageItem.quantity
            )
            // The popup goes to the receiver first. It is positioned against itemButton only after
            // that.
            table.additionalPopupReceiver(popup)
            popup.positionBasedOnTarget(itemButton)
        }
    }
}
