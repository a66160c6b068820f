/*
 * Reports how much vertical space a HUD occupies above a player's head.
 */
package com.jalvera.game.client.ui.widget.hud

interface PlayerHUDData {
    fun spaceUsedFromHead(): Float
}
