/*
 * Confirms a cash deposit from the amount field. It sends the amount with the current category's
 * storage type to the server, then fades the deposit window out.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisValidatableTextField
import com.jalvera.game.client.ui.dialogs.PBOWindow

class CrewStorageTableDepositCashListener(
    private val source : Actor,
    private val table: CrewStorageTable,
    private val amountField : VisValidatableTextField,
    private val depositItemWindow: PBOWindow
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        val sourceButton = source as VisImageButton
        // Validity is checked first so text.toInt() runs only on text the field accepted. For
        // example, "250" is sent as 250. Text that is not an integer would make toInt() throw
        // NumberFormatException.
        if (!table.isUpdateActionRunning() && amountField.isInputValid) {
            // The flag is set before sending, so a second press during the request does nothing.
            table.setUpdateActionRunningToTrue()
            CrewStorageTable.networkService.sendTcp(
                CrewStorageTable.messageFactoryFactory.getCrewCashStorageRequestMessage(
                    amountField.text.toInt(),
                    table.currentCategory.crewStorageType
                )
            )
            // The window fades out after the request is sent. When the guard fails, it stays open
            // for correction.
            depositItemWindow.fadeOut()
        }
    }
}
