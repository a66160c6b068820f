/*
 * A HUD that can be hidden and re-attached to its stage.
 */
package com.jalvera.game.client.ui.widget.hud

interface ReAddableHUD : HUD, HideableHUD {
    fun reAdd()
}
