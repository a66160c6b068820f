/*
 * Extension checks on a lookup function: each throws IllegalArgumentException when the box id, or
 * any item name, finds no item data.
 */
package com.jalvera.common.chest

import com.jalvera.common.data.ItemData

fun ((Int) -> ItemData?).validateBox(box: Box) {

    if (this(box.boxId) == null) {
        throw IllegalArgumentException("Could not locate item with id ${box.boxId}")
    }
}

fun ((String) -> ItemData?).validateItems(box: Box) {

    for (item in box.boxItems.map { it.itemName }) {
        if (this(item) == null) {
            throw IllegalArgumentException("Could not locate item with name $item")
        }
    }
}
