/*
 * Holds an ability's text per language code, such as "en".
 */
package com.jalvera.common.data

data class AbilityTextData(
    val translatedAbilityTextData: Map<String, TranslatedAbilityData>
)
