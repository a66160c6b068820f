package com.jalvera.game.client.ui.dialogs.expeditions

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Listener that handles tab switching logic.
 */
class TabButtonChangeListener(private val target: Actor, private val dialog: MapExpeditionsAtlasAndLogDataDialog, val tabIndex: Int) : ChangeListener() {

    override fun changed(event: ChangeEvent, actor: Actor) {
        val button = target as TextButton
        // Clicking the already active tab does nothing, so its data is not cleared and requested
        // again.
        if (dialog.currentTabIndex != tabIndex) {
            dialog.currentTabIndex = tabIndex
            // Atlas selection is disabled on the history tab, map selection everywhere but the leaderboard tab
            dialog.atlasSelectBox.setDisabled(tabIndex == 1)
            // Only the leaderboard tab (index 2) lets the map be picked.
            dialog.mapSelectBox.setDisabled(tabIndex != 2)
            when (tabIndex) {
                0 -> {
                    // The map tab issues no request, so any indicator left by another tab's
                    // request is hidden here.
                    dialog.hideLoadingIndicator()
                    dialog.updateMapContent(dialog.message)
                }
                1 -> {
                    // History tab
                    dialog.showEmptyHistoryTab()
                    dialog.requestHistoryData()
                }
                2 -> {
                    // Leaderboard tab
                    // Ensure map selector is updated for current atlas
                    dialog.updateMapSelectorForAtlas(dialog.selectedAtlasId)
                    dialog.showEmptyLeaderboardTab()
                    dialog.requestLeaderboardData(dialog.selectedAtlasId, dialog.selectedMapId)
                }
            }
        }
    }
}
