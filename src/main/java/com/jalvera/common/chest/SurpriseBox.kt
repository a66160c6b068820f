/*
 * A surprise box with id, rewardCount and items; toString prints only the id, and copy is what the
 * loader uses to reorder items.
 */
package com.jalvera.common.chest

data class SurpriseBox(val id: Int, val rewardCount: Int, val items: List<SurpriseItem>) : Box {

    override val boxItems: List<SurpriseItem>
        get() = items

    override val boxId: Int
        get() = id

    override fun toString(): String {
        return "${id}"
    }
}
