/*
 * Bundles the data needed to open a PvP battle dialog. The secondary constructor builds the
 * per-turn copy: it swaps our battler and the enemy battler in the context, turns lead picking
 * off, and keeps the counts, preview team and timer data.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.battle.FormChangingUIBattler
import com.jalvera.game.client.battle.UIBattler

data class PvpBattleParams(
    val context: BattleContext,
    val totalPokemon: Int,
    val totalAlivePokemon: Int,
    val requiresLeadPicking: Boolean,
    val opponentTeamForPreview: List<NetworkProtocol.NetworkMessage.OpponentTeamForPreviewWithTheirDatabaseIds>,
    val timerData: PvpBattleTimerData? = null
) {
    constructor(
        params: PvpBattleParams,
        enemyPokemon: UIBattler,
        ourPokemon: FormChangingUIBattler
    ) : this(
        params.context.copy(
            currentPokemon = ourPokemon,
            enemyPokemon = enemyPokemon
        ),
        params.totalPokemon,
        params.totalAlivePokemon,
        false,
        params.opponentTeamForPreview,
        params.timerData
    )
}
