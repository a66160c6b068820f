/*
 * Item reward granted by an achievement: the item id and its quantity.
 */
package com.jalvera.common.achievements

data class AchievementReward(val itemId: Int, val quantity: Int)
