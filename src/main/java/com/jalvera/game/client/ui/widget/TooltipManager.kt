package com.jalvera.game.client.ui.widget

import com.badlogic.gdx.Preferences
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Timer
import com.jalvera.game.client.preferences.PreferencesManager

/**
 * Manager for creating and managing tooltips with internal preference tracking
 */
object TooltipManager {
    // Auto-dismiss tooltips after 10 seconds
    private const val AUTO_DISMISS_DELAY = 10f
    
    /**
     * Show a tooltip with preference tracking
     *
     * @param stage The stage to add the tooltip to
     * @param targetActor The actor the tooltip points to
     * @param tooltipId Unique ID for the tooltip (for tracking if it has been shown)
     * @param position Position of the tooltip relative to target
     * @param title Tooltip title
     * @param description Tooltip description
     * @param actionButtonText Optional text for action button
     * @param onActionButtonClick Optional callback when action button is clicked
     * @return True if the tooltip was shown, False if it's already been shown before
     */
    fun showTooltipWithTracking(
        stage: Stage,
        targetActor: Actor,
        tooltipId: String,
        position: TooltipPosition,
        title: String,
        description: String,
        actionButtonText: String? = null,
        onActionButtonClick: (() -> Unit)? = null
    ): Boolean {
        // The Float constant is truncated to whole seconds here, so 10f becomes 10; a fractional
        // default would lose its fraction.
        return showTooltipWithTracking(
            stage, targetActor, tooltipId, position, title, description,
            AUTO_DISMISS_DELAY.toInt(), actionButtonText, onActionButtonClick
        )
    }
    
    /**
     * Show a tooltip with preference tracking and a custom dismiss time
     *
     * @param autoDismissSeconds Time in seconds before auto-dismissing
     * @return True if the tooltip was shown, False if it's already been shown before
     */
    fun showTooltipWithTracking(
        stage: Stage,
        targetActor: Actor,
        tooltipId: String,
        position: TooltipPosition,
        title: String,
        description: String,
        autoDismissSeconds: Int,
        actionButtonText: String? = null,
        onActionButtonClick: (() -> Unit)? = null
    ): Boolean {
        // Check if this tooltip has already been shown
        val preferenceKey = "tooltip_shown_$tooltipId"
        // The flag is written only when the tooltip is dismissed, not when it is shown, so a
        // tooltip still on screen can be shown again by a second call with the same id.
        val alreadyShown = PreferencesManager.getInstance().mainPreferences.getBoolean(preferenceKey, false)
        if (alreadyShown) {
            return false
        }
        
        // Create and show the tooltip
        val tooltip = TrackingTooltip(
            targetActor = targetActor,
            position = position,
            title = title,
            description = description,
            autoDismissSeconds = autoDismissSeconds,
            onClose = { markTooltipAsShown(tooltipId) },
            actionButtonText = actionButtonText,
            onActionButtonClick = onActionButtonClick
        )
        
        // Animate and add to stage
        tooltip.animateIn()
        // Animation is started before the actor joins the stage, so the first frame drawn already
        // uses the animated starting state.
        stage.addActor(tooltip)
        
        // Schedule auto-dismiss
        scheduleAutoDismiss(tooltip, autoDismissSeconds.toFloat())
        
        // True means a new tooltip was added; the id is recorded as shown only once onDismiss
        // runs.
        return true
    }
    
    /**
     * Show a tooltip without creating/updating internal preferences
     *
     * @param stage The stage to add the tooltip to
     * @param targetActor The actor the tooltip points to
     * @param position Position of the tooltip relative to target
     * @param title Tooltip title
     * @param description Tooltip description
     * @param autoDismissSeconds Time in seconds before auto-dismissing (default: 10)
     * @param actionButtonText Optional text for action button
     * @param onActionButtonClick Optional callback when action button is clicked
     */
    fun showTooltipWithoutTracking(
        stage: Stage,
        targetActor: Actor,
        position: TooltipPosition,
        title: String,
        description: String,
        autoDismissSeconds: Int = AUTO_DISMISS_DELAY.toInt(),
        actionButtonText: String? = null,
        onActionButtonClick: (() -> Unit)? = null
    ) {
        // Create and show the tooltip without any tracking
        val tooltip = TrackingTooltip(
            targetActor = targetActor,
            position = position,
            title = title,
            description = description,
            autoDismissSeconds = autoDismissSeconds,
            onClose = { /* No tracking on dismiss */ },
            actionButtonText = actionButtonText,
            onActionButtonClick = onActionButtonClick
        )
        
        // Animate and add to stage
        tooltip.animateIn()
        // Nothing is read or written in preferences here, so repeated calls always add another
        // tooltip, even for a target that already has one.
        stage.addActor(tooltip)
        
        // Schedule auto-dismiss
        scheduleAutoDismiss(tooltip, autoDismissSeconds.toFloat())
    }
    
    /**
     * Legacy method
     * @deprecated Use showTooltipWithTracking or showTooltipWithoutTracking for clarity
     */
    @Deprecated(
        message = "Use showTooltipWithTracking or showTooltipWithoutTracking for clarity",
        replaceWith = ReplaceWith("showTooltipWithTracking(stage, targetActor, tooltipId, position, title, description, actionButtonText, onActionButtonClick)")
    )
    /**
     * Routes to the default-delay overload, so the tooltip is tracked and dismissed after 10
     * seconds.
     */
    fun showTooltip(
        stage: Stage,
        targetActor: Actor,
        tooltipId: String,
        position: TooltipPosition,
        title: String,
        description: String,
        actionButtonText: String? = null,
        onActionButtonClick: (() -> Unit)? = null
    ): Boolean {
        // Named arguments are not used; the overload without autoDismissSeconds is chosen because
        // the seventh argument is a String? rather than an Int.
        return showTooltipWithTracking(
            stage, targetActor, tooltipId, position, title, description, actionButtonText, onActionButtonClick
        )
    }
    
    /**
     * Legacy method with custom dismiss time
     * @deprecated Use showTooltipWithTracking or showTooltipWithoutTracking for clarity
     */
    @Deprecated(
        message = "Use showTooltipWithTracking or showTooltipWithoutTracking for clarity",
        replaceWith = ReplaceWith("showTooltipWithTracking(stage, targetActor, tooltipId, position, title, description, autoDismissSeconds, actionButtonText, onActionButtonClick)")
    )
    fun showTooltip(
        stage: Stage,
        targetActor: Actor,
        tooltipId: String,
        position: TooltipPosition,
        title: String,
        description: String,
        autoDismissSeconds: Int,
        actionButtonText: String? = null,
        onActionButtonClick: (() -> Unit)? = null
    ): Boolean {
        // Same behaviour as the new overload; only the name differs.
        return showTooltipWithTracking(
            stage, targetActor, tooltipId, position, title, description, autoDismissSeconds, actionButtonText, onActionButtonClick
        )
    }
    
    /**
     * Schedule a task to auto-dismiss the tooltip after the specified delay
     */
    private fun scheduleAutoDismiss(tooltip: TrackingTooltip, delaySeconds: Float = AUTO_DISMISS_DELAY) {
        // Timer tasks run on the render thread after delaySeconds. The task is not cancelled, so
        // dismiss() still runs even if the tooltip was closed earlier.
        Timer.schedule(object : Timer.Task() {
            override fun run() {
                tooltip.dismiss()
            }
        }, delaySeconds)
    }
    
    /**
     * Mark a tooltip as shown - only used internally when tracking is enabled
     */
    private fun markTooltipAsShown(tooltipId: String) {
        // Key format must match the one read in showTooltipWithTracking and the prefix scanned in
        // resetAllTooltipStatuses.
        val preferenceKey = "tooltip_shown_$tooltipId"
        val preferences: Preferences = PreferencesManager.getInstance().mainPreferences
        preferences.putBoolean(preferenceKey, true)
        // Flushed at once so a shown tooltip stays recorded if the app exits before the next
        // flush.
        preferences.flush()
    }
    
    /**
     * Reset the shown status of a tooltip
     */
    fun resetTooltipStatus(tooltipId: String) {
        val preferenceKey = "tooltip_shown_$tooltipId"
        val preferences = PreferencesManager.getInstance().mainPreferences
        // Removing the key makes the next read fall back to the default false, so the tooltip can
        // be shown again.
        preferences.remove(preferenceKey)
        preferences.flush()
    }
    
    /**
     * Reset all tooltip statuses
     */
    fun resetAllTooltipStatuses() {
        val preferences = PreferencesManager.getInstance().mainPreferences
        val keysToRemove = mutableListOf<String>()
        
        // Keys are collected first and removed in a second pass, so removal never changes the map
        // while it is being iterated.
        for (key in preferences.get().keys) {
            // Only keys with this prefix are cleared; other entries in mainPreferences stay as
            // they are.
            if (key.startsWith("tooltip_shown_")) {
                keysToRemove.add(key)
            }
        }
        
        for (key in keysToRemove) {
            preferences.remove(key)
        }
        
        preferences.flush()
    }
}
