package com.jalvera.game.client.ui.dialogs.expeditions

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener that handles atlas selection changes and updates map selector accordingly.
 */
class AtlasAndMapSelectorChangeListener(
    private val target: Actor,
    private val dialog: MapExpeditionsAtlasAndLogDataDialog,
) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        // target is a SelectBox
        val selBox = target as SelectBox<*>

        // The selected index is used straight as an index into atlasIds, so the select box items
        // and atlasIds must stay in the same order and length; an index of -1 would throw here.
        dialog.selectedAtlasId = dialog.atlasIds[dialog.atlasSelectBox.getSelectedIndex()]

        // Tab 1 (history) has no atlas-dependent refresh, and its atlas box is disabled there
        // anyway.
        when (dialog.currentTabIndex) {
            0 -> {
                dialog.updateMapPanel(dialog.selectedAtlasId)
            }
            // The map selector is rebuilt before the request so that selectedMapId matches the new
            // atlas when it is sent.
            2 -> {
                // Update map selector when atlas changes
                dialog.updateMapSelectorForAtlas(dialog.selectedAtlasId)
                // Request updated leaderboard data
                dialog.requestLeaderboardData(dialog.selectedAtlasId, dialog.selectedMapId)
            }
        }
    }
}
