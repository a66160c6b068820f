/*
 * Holds one record of a seller filling part of a wishlist, with unit and total price.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

data class WishlistFulfillmentData(
    val id: Long,
    val wishlistId: Long,
    val sellerId: Long,
    val sellerName: String,
    val quantityFulfilled: Int,
    val pricePerUnit: Int,
    val totalPrice: Int,
    val fulfilledAt: Long
)
