/*
 * Opens the add-cash popup through the table's popup receiver when the cash-deposit button is
 * pressed.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class CrewStorageTableCashDepositListener (
    private val source : Actor,
    private val table: CrewStorageTable
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        val sourceButton = source as VisImageButton
        // Both conditions must hold. With the player's money at 0 or below, the press does
        // nothing, so no deposit window opens without cash to put in.
        if (!table.isUpdateActionRunning() && table.ourPlayer.money > 0) {
            table.additionalPopupReceiver(table.createAddCashWindow())
        }
    }
}
