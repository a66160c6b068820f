/*
 * Rebuilds the dialog's moves ban table from the full move set on every change event from the
 * widget this listener is attached to.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class LadderDialogBanDataMovesChangeListener(val source: Actor, val dialog: LadderDialog, val allMoves: Set<String>) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        dialog.updateMovesBanContentTable(allMoves)
    }
}
