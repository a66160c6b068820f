/*
 * Describes bait tiers by type id, locale key, bag item id and uses before maintenance, and
 * resolves a tier from either id with NONE as the fallback.
 */
package com.jalvera.common.fishing

enum class FishingBaitType(val id: Int, val localeKey: String, val itemId: Int, val usesBeforeMaintenance: Int) {
    NONE(0, "bait.none", -1, 0),
    BASIC(1, "bait.basic", 4576, 500),
    ENHANCED(2, "bait.enhanced", 4577, 1000),
    MYTHIC(3, "bait.mythic", 4578, 1500);

    companion object {
        fun getLocaleKey(id: Int) = values().firstOrNull { it.id == id }?.localeKey ?: NONE.localeKey

        fun getBaitTypeByTypeId(id: Int) = values().firstOrNull { it.id == id } ?: NONE

        fun getBaitTypeByItemId(itemId: Int) = values().firstOrNull { it.itemId == itemId } ?: NONE

        /**
         * Excludes NONE, so item id -1 is not treated as bait.
         */
        fun isBaitItem(itemId: Int) = values().any { it.itemId == itemId && it != NONE }

        /**
         * An unknown item id falls back to NONE and gives 0.
         */
        fun getUsageCountByItemId(itemId: Int) = getBaitTypeByItemId(itemId).usesBeforeMaintenance

    }
}
