/*
 * Pairs the free and premium reward for one pass level and picks one of them by pass type.
 */
package com.jalvera.common.pass

import com.jalvera.common.reward.Reward

data class GamePassRewardData(
    val freeReward: Reward,
    val premiumReward: Reward,
) {

    fun getReward(gamePassType: GamePassType): Reward {
        if (gamePassType == GamePassType.NONE) error("None type was passed")

        // BASIC gets the free reward.
        return if (gamePassType == GamePassType.PREMIUM) premiumReward
        else freeReward
    }
}
