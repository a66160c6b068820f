/*
 * Merges the basic and premium reward CSVs into one reward pair per pass level. Loading fails if
 * the two files' levels do not match.
 */
package com.jalvera.common.pass

import com.jalvera.common.data.ItemDataLoader
import com.jalvera.common.data.MappedDataLoader
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class GamePassRewardDataLoader @Inject constructor(
    private val itemDataLoader: ItemDataLoader,
): MappedDataLoader<PassLevel, GamePassRewardData> {

    override fun get(): Map<PassLevel, GamePassRewardData> {
        val itemData = itemDataLoader.get()
        val freeRewards = getRewards(itemData, "pass/basic_pass_rewards.csv")
        val premiumRewards = getRewards(itemData, "pass/premium_pass_rewards.csv")

        // With equal sizes, the per-level lookup below means both files hold exactly the same
        // levels.
        if (freeRewards.size != premiumRewards.size) error("Free pass and premium pass rewards level differ")

        val dataMap = mutableMapOf<PassLevel, GamePassRewardData>()
        freeRewards.forEach { (passLevel, freeReward) ->
            val premiumReward = premiumRewards[passLevel] ?: error("Premium reward not found for level $passLevel")

            dataMap[passLevel] = GamePassRewardData(
                freeReward,
                premiumReward
            )
        }

        return dataMap
    }
}
