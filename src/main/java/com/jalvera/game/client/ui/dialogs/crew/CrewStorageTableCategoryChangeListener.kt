/*
 * Reacts to a new choice in the category select box by requesting that category's crew storage
 * contents from the server. The box is locked and the update flag set until that exchange is
 * handled.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisSelectBox

class CrewStorageTableCategoryChangeListener(
    private val source : Actor,
    private val table: CrewStorageTable
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        val sourceBox = source as VisSelectBox<CrewStorageTable.Category>

        // Choosing the category that is already current sends nothing, so no duplicate request is
        // made.
        if (!table.isUpdateActionRunning() && table.currentCategory != table.selectBox.selected) {
            // Disabling the box stops further choices while the request is pending.
            table.selectBox.isDisabled = true
            table.setUpdateActionRunningToTrue()
            // This must come before the send, because the request reads
            // currentCategory.crewStorageType.
            table.currentCategory = table.selectBox.selected
            CrewStorageTable.networkService.sendTcp(
                CrewStorageTable.messageFactoryFactory.getCrewStorageDetailsRequestMessage(
                    table.currentCategory.crewStorageType
                )
            )
        }
    }
}
