package com.jalvera.game.client.entity.player.animation.consolidation

/**
 * Enum representing available consolidation methods.
 */
enum class ConsolidationMethod {
    /**
     * The benchmark alternates only between these two values, and the comparison report reads both
     * by name.
     */
    PIXMAP,
    FBO
}
