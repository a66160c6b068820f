package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.widget.VisTable

/**
 * Base for per-challenge content; subclasses size their layout from contentWidth and
 * contentHeight.
 */
abstract class ChallengeContentProvider(
    protected val stage: Stage,
    protected val contentWidth: Float,
    protected val contentHeight: Float
) {
    companion object {
        const val CONTENT_SPACING = 10f
        const val DEFAULT_CONTENT_WIDTH = 570f
        const val DEFAULT_CONTENT_HEIGHT = 430f
        const val STATIC_CONTENT_HEIGHT = 140f
        const val SCROLL_PANE_HEIGHT_OFFSET = 60f
        const val SCROLL_PANE_WIDTH_PADDING = 20f
    }
    
    /**
     * Create content widget for the challenge
     * @param container The table where content should be added
     * @param challengeInfo Challenge information, may be null
     */
    abstract fun createContent(container: VisTable, challengeInfo: ChallengeInfo? = null)
    
    /**
     * Called when the challenge is shown
     */
    open fun onShow() {}
    
    /**
     * Called when switching away from this challenge
     */
    open fun onHide() {
        // Hiding disposes by default, so a provider must rebuild its resources in createContent
        // before being shown again.
        dispose()
    }
    
    /**
     * Clean up resources used by this challenge
     */
    open fun dispose() {}
}
