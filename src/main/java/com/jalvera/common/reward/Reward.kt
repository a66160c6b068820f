/*
 * Models rewards as a sealed hierarchy in which each subclass passes a fixed RewardType and a
 * level up to the base constructor. Subclasses add their own payload. Their toString output adds
 * the base text after their own, except for RandomItemReward, which prints only its map.
 */
package com.jalvera.common.reward

import com.jalvera.common.data.ItemData

sealed class Reward(val  rewardType: RewardType, val level: Int ) {
	class EmptyReward(level: Int) : Reward(RewardType.NONE, level) {
		override fun toString(): String {
			return "EmptyReward() ${super.toString()}"
		}
	}

	class ItemReward(level: Int = 1, val itemData: ItemData, val quantity: Int) : Reward(
		RewardType.ITEM,
		level
	) {
		override fun toString(): String {
			return "ItemReward(item=${itemData.name}, quantity=$quantity) ${super.toString()}"
		}
	}

	class DonatorTokensReward(level: Int, val tokensToGive: Int) : Reward(RewardType.DONATOR_TOKENS, level) {
		override fun toString(): String {
			return "DonatorTokensReward(quantity=$tokensToGive) ${super.toString()}"
		}
	}

	/**
	 * This class is also typed ITEM, so rewardType alone cannot tell a fixed item reward from a
	 * random one.
	 */
	class RandomItemReward(
		level: Int = 1,
		private val rewardsToRandomizeFromToQuantity: Map<ItemData, Int>
	) : Reward(
		RewardType.ITEM,
		level,
	) {
		/**
		 * Picks a map entry uniformly at random, and random() throws NoSuchElementException if the
		 * map is empty.
		 */
		fun getRandomReward(): Pair<ItemData, Int> {
			val item = rewardsToRandomizeFromToQuantity.entries.random()
			return Pair(item.key, item.value)
		}

		override fun toString(): String {
			return rewardsToRandomizeFromToQuantity.toString()
		}
	}

	override fun toString(): String {
		return "Reward(rewardType=$rewardType, level=$level)"
	}
}
