/*
 * Resolves an item id to its pickaxe kind and sprite sheet; ids that are no pickaxe fall back to
 * UNKNOWN and sprite -1 instead of null.
 */
package com.jalvera.common.mining

/**
 * The kinds of pickaxe, each with the item ids that are that pickaxe. Pickaxe sprite sheets are
 * numbered by item id, as pickaxe skins are.
 */
enum class PickaxeType(
    val localeKey: String,
    val itemIds: Set<Int>
) {
    /**
     * Its item set holds -1, so a lookup for item id -1 matches this entry directly.
     */
    UNKNOWN(
        localeKey = "pickaxe.unknown",
        itemIds = setOf(-1)
    ),
    BASIC(
        localeKey = "pickaxe.basic",
        itemIds = setOf(4601)
    );

    companion object {
        /**
         * Any item id that is no pickaxe yields UNKNOWN rather than null.
         */
        fun getPickaxeTypeByPickaxeItemId(itemId: Int): PickaxeType {
            // Entries are searched in declaration order and the first set holding the id wins, so
            // an id in two sets belongs to the earlier kind.
            return entries.firstOrNull { itemId in it.itemIds } ?: UNKNOWN
        }

        /**
         * The sprite sheet of the pickaxe: its item id, or -1 when the item is no pickaxe.
         */
        fun getPickaxeSpriteByPickaxeItemId(itemId: Int): Int {
            // E.g. 4601 gives sprite 4601, while 17 and -1 both resolve to UNKNOWN and give -1.
            return if (getPickaxeTypeByPickaxeItemId(itemId) == UNKNOWN) -1 else itemId
        }
    }
}
