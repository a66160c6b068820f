/*
 * Adds to a player battler a mega evolution check and the step that performs it.
 */
package com.jalvera.game.client.battle

import com.jalvera.common.data.StatType

interface FormChangingUIBattler : PlayerUIBattler {

    fun canMegaEvolve(): Boolean
    fun megaEvolve(ability: String, pokedexNumber: Int, name: String, statsToAddFromMessage: Map<StatType, Int>)
}
