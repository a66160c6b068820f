/*
 * Common view of a chest: an integer id plus its items, which the validators read.
 */
package com.jalvera.common.chest

interface Box {

    val boxId: Int
    val boxItems: List<Item>
}
