/*
 * Holds a milestone level with string-keyed localized reward names and descriptions.
 */
package com.jalvera.common.fishing

import com.jalvera.common.utils.LocaleText

data class FishingMilestoneData(
    val level: Int,
    val rewardNames: Map<String, LocaleText>,
    val descriptions: Map<String, LocaleText>
)
