/*
 * Plays a sound named by its path under assets.
 */
package com.jalvera.game.client.ui.dialogs.battle

interface BattleSoundPlayer{
    fun play(soundNameWithPathInAssetsDirectory : String)
}
