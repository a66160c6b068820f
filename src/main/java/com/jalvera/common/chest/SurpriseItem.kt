/*
 * A surprise box entry whose quantity is text, so the loader's sort compares it as a string, not
 * as a number.
 */
package com.jalvera.common.chest

data class SurpriseItem(
    val chances: Double,
    val quantity: String,
    val name: String,
) : Item {

    override val itemName: String
        get() = name

    override fun toString(): String {
        return "${name}"
    }
}
