/*
 * Holds one stat type's display name plus its descriptions keyed by locale.
 */
package com.jalvera.common.statistics

import com.jalvera.common.utils.LocaleText

data class PlayerStatDescriptionData(
    val playerStatType: PlayerStatType,
    val name: String,
    val descriptions: Map<String, LocaleText>
)
