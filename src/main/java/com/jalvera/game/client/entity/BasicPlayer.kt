/*
 * Combines drawing, movement and identity, plus toggling whether the name is drawn.
 */
package com.jalvera.game.client.entity

interface BasicPlayer : EntityDrawable, Movable, Identifiable {
    fun updateDrawName(enabled: Boolean)
}
