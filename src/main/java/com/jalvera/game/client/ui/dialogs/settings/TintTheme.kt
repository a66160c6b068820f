package com.jalvera.game.client.ui.dialogs.settings

/**
 * Data class for exporting/importing color tint themes.
 * Includes dialog background tint and individual panel tint colors.
 */
data class TintTheme(
    val name: String,
    val dialogTint: String,           // Hex color string for dialog background
    val panelTints: Map<String, String>,  // Panel ID -> Hex color mapping
    val version: String = "1.0"       // Theme format version
)
