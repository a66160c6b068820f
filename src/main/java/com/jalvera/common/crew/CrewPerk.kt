/*
 * Holds the numeric bonuses that one crew skill level grants, as carried by CrewSkill.
 */
package com.jalvera.common.crew

data class CrewPerk(
    val expRaisePercent: Double,
    val martCostReduction: Double,
    val catchRateRaisePercent: Double,
    val moneyDropIncreaseValue: Int,
    val slotIncrease: Int,
    val skynetDiscount: Double,
)
