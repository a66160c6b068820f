/*
 * A hideable HUD that also receives HP changes for a boss bar.
 */
package com.jalvera.game.client.ui.widget.hud

interface WorldBossHUD : HideableHUD {
    fun updateHpBar(changedHp: Int, hpAfterChange: Int)
}
