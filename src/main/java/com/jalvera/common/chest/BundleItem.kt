/*
 * One bundle entry, a name with a quantity; toString shows only the name.
 */
package com.jalvera.common.chest

data class BundleItem(
    val quantity: Int,
    val name: String
) : Item {

    override val itemName: String
        get() = name

    override fun toString(): String {
        return "${name}"
    }
}
