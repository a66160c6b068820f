/*
 * A bundle box read from JSON, exposing id and items through Box; as a plain class, it has no copy
 * and no value equality.
 */
package com.jalvera.common.chest

class BundleItemBox constructor(
    val id: Int,
    val items: List<BundleItem>
) : Box {

    override val boxItems: List<Item>
        get() = items
    override val boxId: Int
        get() = id

    override fun toString(): String {
        return "BundleItemBox(id=$id, items=$items)"
    }
}
