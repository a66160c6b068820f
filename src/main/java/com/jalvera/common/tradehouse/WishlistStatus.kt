/*
 * Wishlist states keyed by explicit id, independent of declaration order.
 */
package com.jalvera.common.tradehouse

enum class WishlistStatus(val id: Int) {
    UNKNOWN(-1),
    ACTIVE(0),
    FULFILLED(1),
    PARTIALLY_FULFILLED(2),
    EXPIRED(3),
    CANCELLED(4);

    companion object {
        /**
         * `get` returns UNKNOWN for ids absent here.
         */
        private val map = values().associateBy(WishlistStatus::id)
        @JvmStatic
        fun get(id: Int) = map[id] ?: UNKNOWN
    }
}
