package com.jalvera.game.client.ui.dialogs.battle

/**
 * Parameters required to launch a wild battle UI
 * 
 * @param context Battle context
 * 
 * @param hasCaughtThisPokemonBefore Whether our player has caught this pokemon in the past
 * 
 * @param shouldBlockActions Whether the player's actions should be blocked
 * 
 */
data class WildBattleParams(
    val context: BattleContext,
    val hasCaughtThisPokemonBefore: Boolean,
    val shouldBlockActions: Boolean
)
