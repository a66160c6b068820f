/*
 * Holds an objective's name and description, plus localized names and descriptions that default to
 * empty.
 */
package com.jalvera.common.expeditions

import com.jalvera.common.utils.LocaleText

data class MapObjectiveData(
    val objectiveName: String,
    val description: String,
    val names: Map<String, LocaleText> = LinkedHashMap(),
    val descriptions: Map<String, LocaleText> = LinkedHashMap(),
)
