/*
 * Maps reward types to their text codes and back, using a table built once from the entries.
 */
package com.jalvera.common.reward

enum class RewardType(private val representation: String) {
	NONE(""),
	ITEM("ITEM"),
	DONATOR_TOKENS("GEMS");

	companion object {
		private val lookup = RewardType.entries.associateBy(RewardType::representation)
		/**
		 * error() throws IllegalStateException for any unknown code; "GEMS", for example, returns
		 * DONATOR_TOKENS.
		 */
		fun get(representation: String): RewardType = lookup[representation] ?: error("No enum with $representation")
	}
}
