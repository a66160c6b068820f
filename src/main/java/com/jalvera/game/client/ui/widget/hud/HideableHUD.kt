/*
 * HUD whose display can be switched on or off by a flag.
 */
package com.jalvera.game.client.ui.widget.hud

interface HideableHUD : HUD {
    fun toggleHide(enabled: Boolean)
}
