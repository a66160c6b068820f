/*
 * Holds at most one TrainerChallengesDialog for the stage and forwards server response messages to
 * it. showDialog either raises an attached dialog or builds a new one, passing this service into
 * the dialog's constructor, and onDialogClosed clears the reference. Every response handler uses a
 * safe call on the dialog, so a response that arrives while no dialog exists is silently dropped.
 * Rechallengeable NPC responses are split by their category so that each one reaches a separate
 * handler on the dialog.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.map.MapManager

/**
 * Service to manage TrainerChallengesDialog lifecycle and handle server responses.
 * Routes responses to the matching dialog handler based on category.
 */
class TrainerChallengesDialogService(
    private val stage: Stage
) {
    /**
     * Null before the first showDialog and after onDialogClosed; a non-null value can still be
     * detached from the stage, which is why callers test hasParent rather than null alone.
     */
    private var dialog: TrainerChallengesDialog? = null

    fun showDialog(mapManager: MapManager, ourPlayer: OurPlayer) {
        // A dialog is reused only while it is attached; a null or detached one is replaced by a
        // fresh instance instead of being brought to the front.
        if (dialog?.hasParent() == true) {
            dialog?.toFront()
            return
        }
        
        dialog = TrainerChallengesDialog(mapManager, stage, this, ourPlayer)
    }

    fun onDialogClosed() {
        dialog = null
    }

    /**
     * Handles V1 response: Available VS Seeker NPCs
     */
    fun handleVSSeekerResponse(message: NetworkProtocol.NetworkMessage.AvailableVSSeekerResponseMessage) {
        dialog?.handleVSSeekerResponse(message)
    }

    /**
     * Handles V2 response: Rechallengeable NPCs by category
     */
    fun handleRechallengeableNpcResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        // Each listed category goes to exactly one dialog handler; any other category value
        // reaches the else branch and the message is discarded.
        when (message.category) {
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.CHAMPION -> {
                dialog?.handleChampionResponse(message)
            }
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.GYM_LEADER -> {
                dialog?.handleGymLeaderResponse(message)
            }
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.HEX_MANIAC -> {
                dialog?.handleHexManiacResponse(message)
            }
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.WORLD_BOSS -> {
                dialog?.handleWorldBossResponse(message)
            }
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.REGIS -> {
                dialog?.handleRegisResponse(message)
            }
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.MONK -> {
                dialog?.handleMonkResponse(message)
            }
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.LAKE_TRIO -> {
                dialog?.handleLakeTrioResponse(message)
            }
            NetworkProtocolV2.NetworkMessageV2.NpcCategory.OTHER -> {
                dialog?.handleOtherResponse(message)
            }
            else -> {
                // Unknown category - ignore
            }
        }
    }

    /**
     * Handles V2 response: Battle Frontier view
     */
    fun handleBattleFrontierResponse(message: NetworkProtocolV2.NetworkMessageV2.BattleFrontierViewResponseMessage) {
        dialog?.handleBattleFrontierResponse(message)
    }

    /**
     * Handles V2 response: Battle Tower view
     */
    fun handleBattleTowerResponse(message: NetworkProtocolV2.NetworkMessageV2.BattleTowerViewResponseMessage) {
        dialog?.handleBattleTowerResponse(message)
    }

    /**
     * Handles V1 response: Daily Activity details
     */
    fun handleDailyActivityResponse(message: NetworkProtocol.NetworkMessage.DailyActivityDetailsResponseMessage) {
        dialog?.handleDailyActivityResponse(message)
    }

    /**
     * Returns true if the dialog is currently open.
     */
    fun isDialogOpen(): Boolean {
        // With no dialog the safe call yields null, and null == true is false, so a missing dialog
        // reads as closed just like a detached one.
        return dialog?.hasParent() == true
    }
}
