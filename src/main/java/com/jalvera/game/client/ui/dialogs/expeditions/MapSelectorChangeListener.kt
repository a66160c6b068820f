package com.jalvera.game.client.ui.dialogs.expeditions

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener that handles map selection changes and updates leaderboard accordingly.
 */
class MapSelectorChangeListener(
    private val target: Actor,
    private val dialog:  MapExpeditionsAtlasAndLogDataDialog,
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        // target is a SelectBox
        val selBox = target as SelectBox<*>

        // Guards against an empty map list or no selection (index -1), either of which would make
        // the lookup below throw.
        if (dialog.mapIds.isNotEmpty() && dialog.mapSelectBox.getSelectedIndex() >= 0) {
            val newMapId = dialog.mapIds[dialog.mapSelectBox.getSelectedIndex()]
            // Re-selecting the same map sends no duplicate leaderboard request.
            if (newMapId != dialog.selectedMapId) {
                dialog.selectedMapId = newMapId
                // Request leaderboard data for new map
                dialog.requestLeaderboardData(dialog.selectedAtlasId, dialog.selectedMapId)
            }
        }
    }
}
