package com.jalvera.game.client.ui.dialogs.settings

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane

/**
 * Simple runnable to scroll to bottom of scroll pane.
 */
class ScrollToBottomRunnable(private val scrollPane: ScrollPane) : Runnable {
    override fun run() {
        // Layout runs first so the scroll range includes newly added content; 1f means the bottom.
        scrollPane.layout()
        scrollPane.setScrollPercentY(1f)
    }
}
