/*
 * Lists the rod tiers, each with an id, a locale key and the bag item ids that count as that rod.
 * A tier can be found from either its type id or an item id. Both lookups fall back to UNKNOWN and
 * never return null.
 */
package com.jalvera.common.fishing

/**
 * Enum representing the different types of fishing rods available in the game
 */
enum class FishingRodType(
    val id: Int,
    val localeKey: String,
    val itemIds: Set<Int>
) {
    OLD_ROD(
        id = 1,
        localeKey = "rod.old",
        itemIds = setOf(634)
    ),
    GOOD_ROD(
        id = 2,
        localeKey = "rod.good",
        itemIds = setOf(4571)
    ),
    SUPER_ROD(
        id = 3,
        localeKey = "rod.super",
        itemIds = setOf(4572)
    ),
    MYTHIC_ROD(
        id = 4,
        localeKey = "rod.mythic",
        itemIds = setOf(4573)
    ),
    AETHER_ROD(
        id = 5,
        localeKey = "rod.aether",
        itemIds = setOf(4575)
    ),
    /**
     * The item set here holds -1, so getRodTypeByRodItemId(-1) finds UNKNOWN through set
     * membership rather than through the fallback.
     */
    UNKNOWN(
        id = -1,
        localeKey = "rod.unknown",
        itemIds = setOf(-1)
    );

    companion object {
        fun getLocaleKey(id: Int): String {
            return values().firstOrNull { it.id == id }?.localeKey ?: UNKNOWN.localeKey
        }

        fun getRodTypeByTypeId(id: Int): FishingRodType {
            return values().firstOrNull { it.id == id } ?: UNKNOWN
        }

        fun getRodTypeByRodItemId(itemId: Int): FishingRodType {
            // Scans the tiers in declaration order, so an item id listed under two tiers would
            // resolve to the earlier one. For example, 4572 gives SUPER_ROD.
            return values().firstOrNull { itemId in it.itemIds } ?: UNKNOWN
        }
    }

}
