/*
 * Holds a panel's x and y coordinates and a custom-placement flag, with equality defined over all
 * three fields.
 */
package com.jalvera.game.client.ui.dialogs.settings

/**
 * Stores position data for panels including whether they have custom positions.
 */
class PanelPosition(
    val x: Float,
    val y: Float,
    val isCustomPosition: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as PanelPosition
        if (x != other.x) return false
        if (y != other.y) return false
        return isCustomPosition == other.isCustomPosition
    }

    override fun hashCode(): Int {
        var result = x.toBits()
        result = result * 31 + y.toBits()
        // Each field is folded in by multiplying by 31, and the flag adds 1 when set or 0
        // otherwise.
        result = result * 31 + (if (isCustomPosition) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "PanelPosition(x=$x, y=$y, isCustomPosition=$isCustomPosition)"
    }

    companion object {
        /**
         * Returns the origin (0, 0) with the custom flag off.
         */
        fun default() = PanelPosition(0f, 0f, false)
    }
}
