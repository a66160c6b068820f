/*
 * Names the kinds of animation a player can be shown with.
 */
package com.jalvera.game.client.entity.player.animation

enum class AnimationType {
    ON_FOOT,
    RUNNING,
    CYCLE,
    MOUNT,
    SURF
}
