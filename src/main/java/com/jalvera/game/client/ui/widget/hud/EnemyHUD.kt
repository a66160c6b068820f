/*
 * Hideable HUD contract that also accepts crew logo changes, possibly null.
 */
package com.jalvera.game.client.ui.widget.hud

interface EnemyHUD : HideableHUD {

    fun updateCrewLogoId(crewLogoId: Int?)
}
