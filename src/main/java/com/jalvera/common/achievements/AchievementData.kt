/*
 * Holds one achievement: the game event and optional player stat it tracks, the target counter,
 * names and descriptions keyed by language, the icon id and an optional item reward.
 */
package com.jalvera.common.achievements

import com.jalvera.common.events.GameEventType
import com.jalvera.common.statistics.PlayerStatType
import com.jalvera.common.utils.LocaleText

data class AchievementData(
    val id: Int,
    val gameEventType: GameEventType,
    val playerStatType: PlayerStatType?,
    val counter: Int,
    val achievementCategory: AchievementCategory,
    val names: Map<String, LocaleText>,
    val descriptions: Map<String, LocaleText>,
    val achievementIconId: Int,
    val reward: AchievementReward?
)
