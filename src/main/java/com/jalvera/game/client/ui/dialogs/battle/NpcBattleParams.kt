/*
 * Holds a battle context together with total and alive Pokémon counts.
 */
package com.jalvera.game.client.ui.dialogs.battle

data class NpcBattleParams(val context: BattleContext, val totalPokemon: Int, val totalAlivePokemon: Int)
