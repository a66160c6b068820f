/*
 * Donator shop item categories, each tied to a display label.
 */
package com.jalvera.common.data

import kotlin.jvm.JvmStatic

enum class DonatorShopItemType(
    val type: String
) {
    GENERAL_ITEMS("General Items"),
    BOOST_ITEMS("Boosts"),
    POKEMON("Pokemon"),
    CUSTOMISATION("Customisation"),
    MOUNT("Mount"),
    ADD_ONS("Add Ons");

    companion object {
        @JvmStatic
        fun getValueFromString(value: String): DonatorShopItemType {
            // Labels match ignoring case, so "boosts" gives BOOST_ITEMS, and unknown text such as
            // "Hats" falls back to GENERAL_ITEMS.
            return entries.firstOrNull {
                it.type.equals(value, true)
            } ?: GENERAL_ITEMS
        }
    }
}
