/*
 * Pairs a crew logo id with its category from the mapping CSV.
 */
package com.jalvera.common.data

data class CrewLogoData(
    val logoId: Int,
    val crewLogoCategory: CrewLogoCategory
)
