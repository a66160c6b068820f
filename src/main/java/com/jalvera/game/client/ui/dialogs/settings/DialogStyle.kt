/*
 * Lists the dialog header styles, each pairing a ninepatch resource name with a locale key. Styles
 * are saved as lowercase text through toStorageString and read back through fromString. Feeding
 * one into the other returns the same style.
 */
package com.jalvera.game.client.ui.dialogs.settings

/**
 * Enum defining available visual styles for dialog headers.
 * Each style maps to a specific ninepatch resource.
 */
enum class DialogStyle(val ninePatchName: String, val localeKey: String) {
    ROUNDED("tintlesswindowheader", "dialog_style_rounded"),
    SQUARED("squaredtintlesswindowheader", "dialog_style_squared"),
    ROUNDED_OUTLINE("tintlesswindowheaderoutline", "dialog_style_rounded_outline"),
    SQUARED_OUTLINE("squaredtintlesswindowheaderoutline", "dialog_style_squared_outline");

    companion object {
        fun fromString(value: String): DialogStyle {
            // Matching ignores case, so "Squared_Outline" gives SQUARED_OUTLINE. Any unknown text,
            // including an empty string, falls back to DEFAULT (ROUNDED).
            return when (value.lowercase()) {
                "rounded" -> ROUNDED
                "squared" -> SQUARED
                "rounded_outline" -> ROUNDED_OUTLINE
                "squared_outline" -> SQUARED_OUTLINE
                else -> DEFAULT
            }
        }

        val DEFAULT = ROUNDED
    }

    fun toStorageString(): String {
        // The exhaustive when forces a case here for each new constant. That constant also needs a
        // case in fromString, or it reads back as ROUNDED.
        return when (this) {
            ROUNDED -> "rounded"
            SQUARED -> "squared"
            ROUNDED_OUTLINE -> "rounded_outline"
            SQUARED_OUTLINE -> "squared_outline"
        }
    }
}
