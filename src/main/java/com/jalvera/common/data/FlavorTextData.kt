/*
 * Wraps flavor text for each language, keyed by a language code such as en.
 */
package com.jalvera.common.data

data class FlavorTextData(
    val translatedFlavorTextData : Map<String, TranslatedFlavorTextData>
)
