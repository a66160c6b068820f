/*
 * Opens the create-category dialog anchored to its button, but only while the bag dialog has no
 * update request running; a click during one is dropped without any notice.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class CreateCategoryButtonListener(
    private val source: Actor,
    private val dialog: BagDialog,
    private val createButton: TextButton
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val actorAsButton = source as TextButton
        if (!dialog.updateActionRunning) {
            dialog.showCreateCategoryDialog(createButton)
        }
    }
}
