/*
 * Holds two-letter language codes, the set of all codes and of all but English, and each code's
 * NPC folder name.
 */
package com.jalvera.common.utils

object LanguageKeys {

    const val CHINESE = "zh"
    const val ENGLISH = "en"
    const val GERMAN = "de"
    const val PORTUGUESE = "pt"
    const val SPANISH = "es"

    val NON_ENGLISH = setOf(
        PORTUGUESE,
        CHINESE,
        SPANISH,
        GERMAN,
    )

    val ALL = setOf(
        ENGLISH,
        PORTUGUESE,
        CHINESE,
        SPANISH,
        GERMAN,
    )

    /**
     * Keys cover every code in ALL.
     */
    val NPC_LANGUAGE_FOLDER_NAME = mapOf(
        ENGLISH to "english",
        PORTUGUESE to "portuguese",
        CHINESE to "chinese",
        SPANISH to "spanish",
        GERMAN to "german",
    )
}
