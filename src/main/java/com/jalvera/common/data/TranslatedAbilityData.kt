/*
 * Holds an ability's translated name and descriptions; only the long description may be null.
 */
package com.jalvera.common.data

data class TranslatedAbilityData(
    val name: String,
    val desc: String?,
    val shortDesc: String
)
