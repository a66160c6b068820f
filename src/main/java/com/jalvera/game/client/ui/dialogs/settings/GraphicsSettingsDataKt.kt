/*
 * Top-level defaults for the settings data. JvmName fixes the Java class name these members
 * compile into.
 */
@file:JvmName("GraphicsSettingsDataKt")

package com.jalvera.game.client.ui.dialogs.settings

const val DEFAULT_FULL_SCREEN_VALUE = true
const val DEFAULT_VSYNC_VALUE = true
const val DEFAULT_UI_TINT = "FFFFFF"
const val DEFAULT_ANTI_ALIAS_LEVEL = 0

/**
 * Every panel starts at white, the same value as DEFAULT_UI_TINT. This is the default argument for
 * panelTints, so each settings instance gets its own map.
 */
internal fun getDefaultPanelTints(): Map<String, String> {
    return mapOf(
        "player-panel" to "FFFFFF",
        "map-panel" to "FFFFFF",
        "cursor" to "FFFFFF",
        "party-panel" to "FFFFFF",
        "chat-panel" to "FFFFFF",
        "top-left-panel" to "FFFFFF",
        "server-events-sticky-panel" to "FFFFFF",
        "top-right-panel" to "FFFFFF"
    )
}
