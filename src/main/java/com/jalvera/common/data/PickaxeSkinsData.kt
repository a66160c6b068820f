/*
 * Holds the item data for an item listed as a pickaxe skin.
 */
package com.jalvera.common.data

data class PickaxeSkinsData(val itemData: ItemData)
