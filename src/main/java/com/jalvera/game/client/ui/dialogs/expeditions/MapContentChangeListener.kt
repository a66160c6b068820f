package com.jalvera.game.client.ui.dialogs.expeditions

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener for the map content button; shows the loading indicator when actions are allowed.
 */
class MapContentChangeListener(private val target: Actor, private val dialog: MapExpeditionsAtlasAndLogDataDialog) : ChangeListener() {
    /**
     * Clicks while canTakeActions is false are ignored.
     */
    override fun changed(event: ChangeEvent, actor: Actor) {
        val button = target as TextButton
        if (dialog.canTakeActions) {
            // Only the indicator is shown here.
            dialog.showLoadingIndicator()
        }
    }
}
