/*
 * Wishlist event types, looked up by declaration ordinal.
 */
package com.jalvera.common.tradehouse

enum class WishlistActionType {
    CREATED,
    FULFILLED,
    PARTIALLY_FULFILLED,
    CANCELLED,
    EXPIRED,
    DELETED_AFTER_FULFILLED
    ;

    companion object {
        /**
         * Keys are ordinals, so reordering constants changes which value each stored number maps
         * to.
         */
        private val ordinalMap = values().associateBy(WishlistActionType::ordinal)

        @JvmStatic
        fun fromOrdinal(ordinal: Int): WishlistActionType? = ordinalMap[ordinal]
        /**
         * Unlike `fromOrdinal`, never returns null; unknown ordinals become CREATED.
         */
        @JvmStatic
        fun fromOrdinalSafe(ordinal: Int): WishlistActionType  = ordinalMap[ordinal] ?: CREATED
    }
}
