/*
 * Gathers what a battle dialog works from into one value: the bag, the party, both active
 * battlers, the controller, the background texture, both side names and the UI stage.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Array
import com.jalvera.game.client.battle.BattleController
import com.jalvera.game.client.battle.FormChangingUIBattler
import com.jalvera.game.client.battle.UIBattler
import com.jalvera.game.client.entity.player.bag.Bag

/**
 * Every property is a val, so changing one means building a new instance, for example with the
 * generated copy; either active battler may be null.
 */
data class BattleContext(
    val bag: Bag,
    val party: Array<FormChangingUIBattler>,
    val currentPokemon: FormChangingUIBattler?,
    val enemyPokemon: UIBattler?,
    val battleController: BattleController,
    val backgroundTexture: Texture,
    val ourName: String,
    val oppositionName: String,
    val uiStage: Stage
)
