/*
 * Gives battle animations the tables, images and substitute tables of both sides, plus sound
 * playback inherited from BattleSoundPlayer.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table

interface BattleScreenContext : BattleSoundPlayer {
    val enemyTable : Table
    val ourTable : Table
    val moveBackgroundTable : Table
    val moveEffectTable : Table
    val ourPokemonImage : Image
    val enemyPokemonImage : Image
    val ourSideSubstitute : SubstituteTable
    val enemySideSubstitute : SubstituteTable
}
