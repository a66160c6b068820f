/*
 * One crew skill level with its next-level experience and its perk.
 */
package com.jalvera.common.crew

data class CrewSkill(
    val level: Int,
    val experienceNextLevel: Long,
    val description: String,
    val crewPerk: CrewPerk
)
