/*
 * Holds a prefix's name and description, plus string-keyed LocaleText maps that start empty by
 * default.
 */
package com.jalvera.common.expeditions

import com.jalvera.common.utils.LocaleText

data class PrefixData(
    val name: String,
    val description: String,
    val names: Map<String, LocaleText> = LinkedHashMap(),
    val descriptions: Map<String, LocaleText> = LinkedHashMap()
)
