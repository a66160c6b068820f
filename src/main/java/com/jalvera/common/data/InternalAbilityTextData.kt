/*
 * Holds an ability name with a required short description and an optional long one.
 */
package com.jalvera.common.data

internal data class InternalAbilityTextData(
    val name: String,
    val desc: String?,
    val shortDesc: String
)
