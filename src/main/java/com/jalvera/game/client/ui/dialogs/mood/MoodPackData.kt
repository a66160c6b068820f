/*
 * Holds one mood pack row, with value equality over all five fields and toString returning only
 * the display name.
 */
package com.jalvera.game.client.ui.dialogs.mood

class MoodPackData(
        val itemId: Int?,
        val packId: Int,
        val displayName: String,
        val premium: Boolean,
        val requiresBase: Boolean) {

    override fun toString(): String = displayName

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoodPackData) return false

        if (itemId != other.itemId) return false
        if (packId != other.packId) return false
        if (displayName != other.displayName) return false
        if (premium != other.premium) return false
        if (requiresBase != other.requiresBase) return false

        return true
    }

    override fun hashCode(): Int {
        // A null itemId seeds the hash with 0, the same seed as an itemId of 0; equals still tells
        // the two apart, which the hash contract allows.
        var result = itemId ?: 0
        result = 31 * result + packId
        result = 31 * result + displayName.hashCode()
        result = 31 * result + premium.hashCode()
        result = 31 * result + requiresBase.hashCode()
        return result
    }


}
