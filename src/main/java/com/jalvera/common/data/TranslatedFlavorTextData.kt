/*
 * Holds one flavor text string that has already been translated.
 */
package com.jalvera.common.data

data class TranslatedFlavorTextData(
    val flavorText: String,
)
