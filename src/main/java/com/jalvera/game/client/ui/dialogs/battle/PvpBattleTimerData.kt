/*
 * Holds the server's PvP timing limits. leadSelectionTimeOut defaults to -1 when not supplied.
 */
package com.jalvera.game.client.ui.dialogs.battle

data class PvpBattleTimerData(
    val battleMoveTimeout: Int,
    val fullBattleTimeout: Int,
    val battleMoveTimeoutForFirstTurn: Int,
    val totalFailureSecondsAllowedBeforeReduction: Int,
    val battleId: Long,
    val totalStallFailuresAllowed: Int,
    val battleMoveTimeoutAfterPenalty: Int,
    val leadSelectionTimeOut: Int = -1
)
