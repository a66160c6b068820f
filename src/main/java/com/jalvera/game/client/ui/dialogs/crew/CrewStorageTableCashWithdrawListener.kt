/*
 * Opens the withdraw-cash popup through the table's popup receiver when the cash-withdraw button
 * is pressed.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

class CrewStorageTableCashWithdrawListener(
    private val source : Actor,
    private val table: CrewStorageTable
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        val sourceButton = source as VisImageButton
        // Only the update flag is checked here. Unlike deposit, there is no money check, so the
        // window opens whatever the player holds.
        if (!table.isUpdateActionRunning()) {
            table.additionalPopupReceiver(table.createWithdrawCashWindow())
        }
    }
}
