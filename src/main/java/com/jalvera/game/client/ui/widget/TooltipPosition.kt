package com.jalvera.game.client.ui.widget

/**
 * Enum defining the possible positions for a tooltip
 */
enum class TooltipPosition {
    /**
     * Side of the target actor on which the tooltip is placed.
     */
    RIGHT, LEFT, TOP, BOTTOM
}
