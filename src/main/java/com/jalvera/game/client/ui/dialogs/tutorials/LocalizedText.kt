package com.jalvera.game.client.ui.dialogs.tutorials

/**
 * Data class to hold localized text in different languages
 */
data class LocalizedText(
    val en: String,
    val es: String,
    val pt: String,
    val zh: String,
    val de: String
) {
    fun get(languageCode: String): String {
        // Matching ignores case, so "ES" also selects Spanish. Any unrecognized code, including an
        // empty one, falls back to English.
        return when (languageCode.lowercase()) {
            "es" -> es
            "pt" -> pt
            "zh" -> zh
            "de" -> de
            else -> en
        }
    }
}
