/*
 * Rebuilds the dialog's item ban table from the full item set each time the widget this listener
 * is attached to fires a change event.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogBanDataItemChangeListener(val source: Actor, val dialog: LadderDialog, val allItems: Set<String>) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.updateItemBanContentTable(allItems)
    }
}
