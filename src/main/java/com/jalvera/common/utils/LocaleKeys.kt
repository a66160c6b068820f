/*
 * Locale tags; only English and Portuguese add region suffixes.
 */
package com.jalvera.common.utils

object LocaleKeys {

    const val CHINESE = "zh"
    const val ENGLISH = "en-GB"
    const val GERMAN = "de"
    const val PORTUGUESE = "pt-BR"
    const val SPANISH = "es"
}
