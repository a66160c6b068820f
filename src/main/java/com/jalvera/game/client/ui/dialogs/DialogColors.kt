/*
 * Holds shared libGDX Color instances that dialogs read by name. Several entries are the very same
 * object as a libGDX constant or as another entry, and Color is mutable, so copy a color taken
 * from here before changing its fields.
 */
package com.jalvera.game.client.ui.dialogs

import com.badlogic.gdx.graphics.Color
import com.jalvera.game.client.util.V2UI

/**
 * Centralized color palette for all dialogs.
 */
object DialogColors {
    val COLOR_HEADER = Color(0.7f, 0.8f, 0.9f, 1f)

    val OFF_WHITE = Color.valueOf("#e6e6e6")
    val COLOR_ADD = Color.valueOf("#38bdf8")
    val COLOR_DANGER = Color.valueOf("#ef4444")
    /**
     * The Int constructor reads the value as packed RGBA8888, so the lowest byte is alpha.
     */
    val FONT_SHADOW_COLOR = Color(0x111111FF)
    // ==========================================
    // HEADING COLORS
    // ==========================================
    val TITLE = V2UI.COLOR_HEADER
    /**
     * HEADER and TITLE both refer to the object held by V2UI.COLOR_HEADER, not to copies.
     */
    val HEADER = TITLE
    /**
     * Same components as COLOR_HEADER but a separate instance, so the two never change together.
     */
    val SECONDARY_HEADER = Color(0.7f, 0.8f, 0.9f, 1f)

    // ==========================================
    // TEXT COLORS
    // ==========================================
    val VALUE = Color(1f, 0.85f, 0.4f, 1f)  // Golden/amber for values
    /**
     * Reuses libGDX's static Color.WHITE, so altering its fields changes white for every user of
     * that constant.
     */
    val TEXT_PRIMARY = Color.WHITE
    val TEXT_SECONDARY = Color(0.9f, 0.9f, 0.9f, 1f)
    val SUCCESS = Color.GREEN
    val WARNING = Color(1f, 0.8f, 0.2f, 1f)
    val ERROR = Color.RED
    val INFO = Color(0.4f, 0.9f, 0.9f, 1f)
    val INFO_GREEN = Color(0.4f, 0.9f, 0.4f, 1f)
    val DISABLED = Color.GRAY

    // ==========================================
    // STATUS/SUCCESS COLORS
    // ==========================================
    val ACTIVATED = Color.GREEN
    /**
     * READY, ACTIVATED and SUCCESS are all the single Color.GREEN object.
     */
    val READY = Color.GREEN
    val LOCKED = Color.RED
    /**
     * Shares the Color.GRAY object with DISABLED.
     */
    val DEFEATED = Color.GRAY
    val EMPTY_STATE = Color(0.4f, 0.9f, 0.6f, 1f)

    // ==========================================
    // ACCENT COLORS
    // ==========================================
    val HIGHLIGHT = Color(1f, 0.85f, 0.4f, 1f)  // Bright gold for highlights

    // ==========================================
    // SEMANTIC ALIASES
    // ==========================================
    val LOCATION = Color(1f, 0.85f, 0.4f, 1f)
    /**
     * LOCATION, USER_NAME, PROGRESS_PERCENTAGE, VALUE and HIGHLIGHT have equal components, but
     * each is its own instance.
     */
    val USER_NAME = Color(1f, 0.85f, 0.4f, 1f)
    val PROGRESS_PERCENTAGE = Color(1f, 0.85f, 0.4f, 1f)

    // ==========================================
    // SPECIAL COLORS
    // ==========================================
    val ITEM_BADGE_BG = Color(0.2f, 0.3f, 0.4f, 0.9f)  // Dark blue badge
}
