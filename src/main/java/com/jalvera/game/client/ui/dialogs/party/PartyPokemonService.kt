/*
 * Keeps track of the open party Pokemon dialogs and sends server responses about EVs, IVs,
 * vitamins, PP items, held items, resets, move-bank moves and skill upgrades to the right one.
 * Incoming messages usually update the stored player data through OurPlayerManager or the
 * OurPlayer Pokemon first, then tell the matching dialog, then show a notification. Dialogs are
 * looked up by Pokemon database id in one shared map. Entries are added when a dialog is shown and
 * removed by the dialog's close callback, removeDialog or removeAllDialogs. The constructor turns
 * the protocol metadata into the simpler reset and skill-tree maps that every dialog receives.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.common.data.StatType
import com.jalvera.common.item.ItemUseFailureReasons
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BoostMetadata
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.HoldItemChangeRequestResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.HoldItemRemovalRequestResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.IVItemUseResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.IVRandomizerIncrementedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemUseViaUIFailureResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LevelUpMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonMoveUpdateViaMoveBankResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonPPUpgradeMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonResetResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillPointsResetMetadata
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillTreeMetadata
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillTreeType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillUpgradeResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ProteinUseEVUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.UnAssignedEVAssignRequestResponseMessage
import com.jalvera.common.skills.PokemonSkillPointRequestErrors
import com.jalvera.common.stats.EVAllocationFailureReason
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.entity.pokemon.toStatMap
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.ClientNotificationService
import com.jalvera.game.client.ui.dialogs.DialogScaleManager
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.MoveUIUtils
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.hud.PartyHudPanel
import com.jalvera.game.client.util.V2UI

/**
 * Creates one service per stage and player; the two metadata messages are read only in init and
 * are not kept.
 */
class PartyPokemonService(
    private val ourPlayer: OurPlayer,
    private val stage: Stage,
    private val playerManager: OurPlayerManager,
    private val clientNotificationService: ClientNotificationService,
    pokemonSkillPointsResetMetadata: PokemonSkillPointsResetMetadata,
    pokemonSkillTreeMetadata: PokemonSkillTreeMetadata
) {

    /**
     * Keyed by Pokemon database id; first is the actor added to the stage (the dialog itself or
     * its scale wrapper) and second is the dialog, so stage removal must use first. The initial
     * capacity of 6 matches a full party, and the map still grows past that if needed.
     */
    private val partyDialogs = HashMap<Long, Pair<Actor, PartyPokemonDialog>>(6)
    private val skillPointsResetMetadata: SkillPointsResetMetadata
    private val skillTreeMetadata: SkillTreeMetadata

    init {
        // Maps reset count to the skill points awarded; for example entries (0, 5) and (1, 8)
        // become {0=5, 1=8}, and if a reset count appears twice the later entry wins.
        val skillPointsPerLevel = pokemonSkillPointsResetMetadata.skillPointPerResetListList.associate { it.resetTimes to it.skillPointsAwarded }
        val maxAllowedResets = pokemonSkillPointsResetMetadata.maxAllowedResets
        skillPointsResetMetadata = SkillPointsResetMetadata(skillPointsPerLevel, maxAllowedResets)
        skillTreeMetadata = createSkillTreeMetadata(pokemonSkillTreeMetadata)
    }

    /**
     * Skill points awarded per number of resets, plus the reset cap, passed unchanged to every
     * PartyPokemonDialog.
     */
    data class SkillPointsResetMetadata(
        val skillPointsPerLevel: Map<Int, Int>,
        val maxAllowedResets: Int
    )

    /**
     * Per skill type, a map from skill level to its cost and boosts, built by
     * createSkillTreeMetadata; the ability lists come straight from the protocol message.
     */
    data class SkillTreeMetadata(
        val skillMetadata: Map<PokemonSkillTreeType, Map<Int, PokemonSkillMetadata>>,
        val syncAbilities: List<String>,
        val pickupAbilities: List<String>
    )

    data class PokemonSkillMetadata(
        val level: Int,
        val skillPointsRequired: Int,
        val currentLevelBoost: Double,
        val totalBoost: Double
    )

    fun handleOutsideBattleMoveUseFailureMessage() {
        println("Move could not be used this time...")
    }

    /**
     * Matches on the dialog's party slot, not the database-id key, so it scans every open dialog;
     * with no dialogs open it returns false.
     */
    fun isDialogShown(partyNumber: Int): Boolean {
        for (partyDialog in partyDialogs) {
            if (partyDialog.value.second.getPartySlot() == partyNumber) {
                return true
            }
        }
        return false
    }

    fun showPartyPokemonDialog(pokemonId: Long) {
        // Showing a Pokemon that already has an entry does nothing, so each Pokemon has at most
        // one dialog.
        if (partyDialogs.containsKey(pokemonId)) return

        // The !! throws if the id is not one of the player's Pokemon, before anything is added to
        // the stage or the map.
        val ourPokemon = ourPlayer.getPokemonByDatabaseId(pokemonId)!!
        // The close callback removes this entry, so a dialog closed from its own UI does not leave
        // a stale key behind.
        val currentPartyPokeDialog = PartyPokemonDialog(ourPokemon, ourPlayer, skillPointsResetMetadata, skillTreeMetadata) { partyDialogs.remove(pokemonId) }
        currentPartyPokeDialog.pack()
        val scale = DialogScaleManager.getPartyDialogScale()
        // With a configured scale the dialog is wrapped and the wrapper becomes the stage actor;
        // with no scale the dialog is added directly.
        val container: Actor = scale?.let { V2UI.wrapWithScale(currentPartyPokeDialog, it, stage) } ?: currentPartyPokeDialog
        stage.addActor(container)
        // Centering is done only for the unwrapped dialog, and after addActor so the dialog is
        // already on the stage.
        if (scale == null) currentPartyPokeDialog.centerWindow()
        ClientModule.getSoundManager().playPokemonCry(PokemonUIUtils.getData(ourPokemon.pokedexNum).showdownId, false, false)

        // Stored last, so if any earlier step throws no entry is left for a dialog that was never
        // shown.
        partyDialogs[pokemonId] = Pair(container, currentPartyPokeDialog)
    }

    /**
     * Stats are updated on success before the dialog is told, so the dialog is handled after the
     * stored Pokemon already has the new stats. The failure text is resolved once from the error
     * code and reused in both the dialog message and the notification.
     */
    fun handleEvAssignRequestResponseMessage(message: UnAssignedEVAssignRequestResponseMessage) {
        if (message.success) {
            playerManager.updateStats(message.pokemonId, message.newStats)

            partyDialogs[message.pokemonId]?.second?.handleEvUpdateSuccess(
                localeService.get(
                    "ev_update_success_dialog",
                    ourPlayer.getPokemonByDatabaseId(message.pokemonId).translatedName
                )
            )

            clientNotificationService.showNotification(localeService.get(
                "ev_update_success",
                ourPlayer.getPokemonByDatabaseId(message.pokemonId).translatedName
            ))
        } else {
            val failureMessage = localeService.get(EVAllocationFailureReason.getFailureReason(message.errorCode).errorKey)
            partyDialogs[message.pokemonId]?.second?.handleEvUpdateFailure(
                localeService.get(
                    "ev_update_failure_dialog",
                    ourPlayer.getPokemonByDatabaseId(message.pokemonId).translatedName,
                    failureMessage
                )
            )
            clientNotificationService.showNotification(localeService.get(
                "ev_update_failure",
                ourPlayer.getPokemonByDatabaseId(message.pokemonId).translatedName,
                failureMessage
            ))
        }
    }

    /**
     * Closes only when the dialog reports it is not updating; otherwise the call does nothing and
     * the entry stays, so a dialog waiting for a response keeps receiving it.
     */
    fun removeDialog(pokemonId: Long) {
        if (partyDialogs[pokemonId]?.second?.isNotUpdating() == true) {
            // fadeOut is called on the dialog, not the stage container held in first.
            partyDialogs[pokemonId]?.second?.fadeOut()
            partyDialogs.remove(pokemonId)
        }
    }

    /**
     * On success the new IVs are applied for any item id, but only the two known item ids send a
     * notification and decrease the bag count, and only the potion raises the potion-used counter.
     * On failure an unknown item id gives no notification.
     */
    fun handleIvUpdateMessage(message: IVItemUseResponseMessage) {
        if (message.success) {
            val pokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonDatabaseId)
            pokemon.stats.updateIvs(message.newIVsList.toStatMap())
            if (message.itemId == ivPotionId) {
                clientNotificationService.showNotification(localeService.get("iv_potion_use_success", pokemon.translatedName))
                playerManager.decrementItemQuantity(ivPotionId, 1)
                pokemon.incrementIvPotionsUsed()
            } else if (message.itemId == ivToxinId) {
                clientNotificationService.showNotification(localeService.get("iv_toxin_use_success", pokemon.translatedName))
                playerManager.decrementItemQuantity(ivToxinId, 1)
            }
        } else {
            if (message.itemId == ivPotionId) {
                clientNotificationService.showNotification(localeService.get("iv_potion_use_failure", message.failureMessage))
            } else if (message.itemId == ivToxinId) {
                clientNotificationService.showNotification(localeService.get("iv_toxin_use_failure", message.failureMessage))
            }
        }
        /* Rebuild the IV view of this Pokemon's dialog - the dialog only rebuilds it if displayed */
        partyDialogs.filter { (pokemonId, _) -> pokemonId == message.pokemonDatabaseId }.forEach { (_, value) -> value.second.rebuildIVViewIfDisplayed() }
    }

    /**
     * Only the randomizer counter changes here; the IV values themselves are not touched by this
     * message.
     */
    fun handleIvRandomizerIncrementedMessage(message: IVRandomizerIncrementedMessage) {
        val pokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonDatabaseId)
        pokemon.incrementIvRandomizersUsed()
        /* Rebuild the IV view of this Pokemon's dialog - the dialog only rebuilds it if displayed */
        partyDialogs.filter { (pokemonId, _) -> pokemonId == message.pokemonDatabaseId }.forEach { (_, value) -> value.second.rebuildIVViewIfDisplayed() }
    }

    /**
     * Reads the old unallocated EV before writing the new value, so the dialog gets the gain; for
     * example 10 rising to 30 is passed as 20.
     */
    fun handleProteinEvUpdateMessage(message: ProteinUseEVUpdateMessage) {
        val pokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonId)
        val statType = StatType.fromOrdinal(message.statNum)
        // A stat type with no entry in unallocatedEVs throws here, before any state is changed.
        val oldEv = pokemon.stats.unallocatedEVs[statType] ?: throw IllegalStateException("Should never happen for stat type $statType")
        pokemon.stats.updateUnAssignedForStatType(statType!!, message.updatedUnAllocatedEvs)
        // A dialog with a pending vitamin request shows the result itself; otherwise, including
        // when no dialog is open, a notification with the old and new values is shown instead.
        if (partyDialogs[message.pokemonId]?.second?.hasVitaminUseRequest() == true) {
            partyDialogs[message.pokemonId]?.second?.handleVitaminUseSuccess(statType, message.proteinItemId, message.updatedUnAllocatedEvs - oldEv)
        } else {
            clientNotificationService.showNotification(localeService.get(
                "protein_ev_update_success",
                statType,
                pokemon.translatedName,
                oldEv,
                message.updatedUnAllocatedEvs
            ))
        }
        partyDialogs.filter { (pokemonId, _) -> pokemonId == message.pokemonId }.forEach { (_, value) -> value.second.rebuildEVMedicineViewIfDisplayed() }
    }

    /**
     * Without an open dialog that has a pending move-medicine request, this message has no effect.
     */
    fun handleMovePpRestoreMessage(pokemonId: Long, itemId: Int) {
        if (partyDialogs[pokemonId]?.second?.hasMoveMedicineUseRequest() == true) {
            partyDialogs[pokemonId]?.second?.handleMoveMedicineUseSuccess(itemId)
        }
    }

    fun handleMoveItemFailureMessage(message: ItemUseViaUIFailureResponseMessage) {
        // The failure code is used as an index into the enum entries, so a code outside the entry
        // range throws IndexOutOfBoundsException.
        val errorCode = ItemUseFailureReasons.entries[message.itemUseFailureReasonCode]
        when (errorCode) {
            ItemUseFailureReasons.POKEMON_NOT_SELECTED_FOR_ITEM -> {
                clientNotificationService.showNotification(localeService.get("pp_item_update_failure_no_pokemon"))
                removeAllDialogs()
            }

            ItemUseFailureReasons.MOVE_NOT_SELECTED -> {
                clientNotificationService.showNotification(localeService.get("pp_item_update_failure_no_move"))
                removeAllDialogs()
            }

            ItemUseFailureReasons.PP_ALREADY_MAX -> {
                clientNotificationService.showNotification(localeService.get("pp_item_update_failure_max_pp"))
                removeAllDialogs()
            }

            ItemUseFailureReasons.DOES_NOT_EXIST -> {
                clientNotificationService.showNotification(localeService.get("item_does_not_exist", ItemUIUtils.getItemName(message.itemId)))
                removeAllDialogs()
            }

            // The only branch that keeps the dialogs open. It uses the bag locale key of the
            // reason and reaches the dialog only when that dialog has a pending move-medicine
            // request; otherwise nothing is shown.
            ItemUseFailureReasons.PP_MAX_LIMIT_REACHED -> {
                if (partyDialogs[message.pokemonId]?.second?.hasMoveMedicineUseRequest() == true) {
                    partyDialogs[message.pokemonId]?.second?.handleMoveMedicineUseFailure(bagLocaleService.get(ItemUseFailureReasons.PP_MAX_LIMIT_REACHED.localeKey))
                }
            }

            else -> {
                // Any other reason closes every dialog after showing a generic message with the
                // item name.
                clientNotificationService.showNotification(localeService.get("unrecognized_error_contact_admin", ItemUIUtils.getItemName(message.itemId)))
                removeAllDialogs()
            }
        }
    }

    /**
     * Same code-to-enum lookup as handleMoveItemFailureMessage, but only a missing Pokemon and a
     * missing item close all dialogs.
     */
    fun handleEVItemUseFailureMessage(message: ItemUseViaUIFailureResponseMessage) {
        val errorCode = ItemUseFailureReasons.entries[message.itemUseFailureReasonCode]
        when (errorCode) {
            ItemUseFailureReasons.POKEMON_NOT_SELECTED_FOR_ITEM -> {
                clientNotificationService.showNotification(localeService.get("protein_ev_update_failure_no_pokemon"))

                removeAllDialogs()
            }

            ItemUseFailureReasons.DOES_NOT_EXIST -> {
                // Uses getTranslatedReadableName here, while the move-item handler uses
                // getItemName for the same reason.
                clientNotificationService.showNotification(localeService.get("item_does_not_exist", ItemUIUtils.getTranslatedReadableName(message.itemId)))

                removeAllDialogs()
            }

            else -> {
                // For every other reason the dialogs stay open; the reason text comes from the bag
                // locale by the enum's localeKey.
                val pokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonId)
                val errorMessage = bagLocaleService.get(errorCode.localeKey)
                // The dialog hears of the failure only when it has a pending vitamin request, but
                // the notification is shown in every case.
                if (partyDialogs[message.pokemonId]?.second?.hasVitaminUseRequest() == true) {
                    partyDialogs[message.pokemonId]?.second?.handleVitaminUseFailure(errorMessage!!)
                }
                clientNotificationService.showNotification(
                    localeService.get(
                        "protein_ev_update_failure",
                        pokemon.translatedName,
                        errorMessage
                    )
                )
            }
        }
    }

    fun removeAllDialogs() {
        // Removes each stage container, which may be a scale wrapper, then empties the map in a
        // separate step so the map is not changed while forEach walks it.
        partyDialogs.forEach { (_, partyView) -> partyView.first.remove() }
        partyDialogs.clear()
    }

    /**
     * The dialog is told first and the player manager afterwards; the manager gets the response
     * whether or not it was approved and whether or not a dialog is open.
     */
    fun handleHoldItemRemoveResponseMessage(message: HoldItemRemovalRequestResponseMessage) {
        if (message.approved) {
            partyDialogs[message.pokemonId]?.second?.handleHoldItemRemovalSuccess()
        } else {
            partyDialogs[message.pokemonId]?.second?.handleHoldItemRemovalFailure()
        }

        playerManager.handleHoldItemRemoveRequestResponseMessage(message)
    }

    /**
     * A rejected change leaves the dialog's item button as it is.
     */
    fun refreshHoldItemIfPokemon(message: HoldItemChangeRequestResponseMessage) {
        if (message.approved) {
            partyDialogs[message.pokemonId]?.second?.rebuildItemButton()
        }
    }

    /**
     * On success the stored Pokemon is reset before the dialog and the party HUD are updated, so
     * both handlers run after the reset. On failure no data changes; only a notification is shown
     * and the dialog is told.
     */
    fun handlePokemonResetResponseMessage(message: PokemonResetResponseMessage, partyHudPanel: PartyHudPanel) {
        if (message.success) {
            playerManager.resetPokemonToLevel1AndUpdateSkills(message)
            partyDialogs[message.pokemonDbId]?.second?.handlePokemonResetResponseSuccess()
            val ourPokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonDbId)
            partyHudPanel.updatePartyMembers()

            clientNotificationService.showNotification(localeService.get("pokemon_reset_success", ourPokemon.translatedName))
        } else {
            val ourPokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonDbId)
            // The numeric error code is turned into a PokemonSkillPointRequestErrors entry whose
            // errorKey is then looked up in the party locale.
            val errorMessage = localeService.get(PokemonSkillPointRequestErrors.get(message.errorCode).errorKey)
            clientNotificationService.showNotification(localeService.get("pokemon_reset_failure", ourPokemon.translatedName, errorMessage))
            partyDialogs[message.pokemonDbId]?.second?.handlePokemonResetResponseFailure()
        }
    }

    /**
     * PP is stored for the move even with no dialog open; the dialog is told only when it has a
     * pending move-medicine request.
     */
    fun handlePpUpgradeMessage(message: PokemonPPUpgradeMessage) {
        playerManager.updatePpForMove(message)
        if (partyDialogs[message.pokemonId]?.second?.hasMoveMedicineUseRequest() == true) {
            partyDialogs[message.pokemonId]?.second?.handleMoveMedicineUseSuccess(message.itemId)
        }
    }

    /**
     * Only an open dialog is refreshed; the level data itself is not changed here.
     */
    fun updateUILevelIfOpened(message: LevelUpMessage) {
        partyDialogs[message.pokemonId]?.second?.handleLevelUpdateMessage()
    }

    /**
     * On success skills are updated before the move, and both before the dialog handler runs. The
     * failure path uses the same skill-point error lookup as the reset handler.
     */
    fun handlePokemonMoveUpdateViaMoveBankResponseMessage(message: PokemonMoveUpdateViaMoveBankResponseMessage) {
        if (message.success) {
            playerManager.updateSkills(message.pokemonId, message.pokemonSkillData)
            playerManager.updateMoveForPokemon(message.pokemonId, message.move)
            partyDialogs[message.pokemonId]?.second?.handlePokemonMoveBankMoveReplaceSuccess()

            clientNotificationService.showNotification(
                localeService.get(
                    "move_bank_move_teach_success",
                    ourPlayer.getPokemonByDatabaseId(message.pokemonId).translatedName,
                    MoveUIUtils.getTranslatedMoveName(message.move.name)
                )
            )
        } else {
            val ourPokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonId)
            val errorMessage = localeService.get(PokemonSkillPointRequestErrors.get(message.error).errorKey)
            clientNotificationService.showNotification(localeService.get("move_bank_move_teach_failure", ourPokemon.translatedName, errorMessage))
            partyDialogs[message.pokemonId]?.second?.handlePokemonMoveBankMoveReplaceFailure()
        }
    }

    /**
     * On success the skills are stored before the dialog is told and before the notification is
     * built.
     */
    fun handlePokemonSkillUpgradeResponseMessage(message: PokemonSkillUpgradeResponseMessage) {
        if (message.success) {
            playerManager.updateSkills(message)
            partyDialogs[message.pokemonDatabaseId]?.second?.handlePokemonSkillUpgradeResponseSuccess()
            val ourPokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonDatabaseId)
            clientNotificationService.showNotification(
                localeService.get(
                    "pokemon_skill_upgrade_success",
                    ourPokemon.translatedName
                )
            )
        } else {
            val ourPokemon = ourPlayer.getPokemonByDatabaseId(message.pokemonDatabaseId)
            // pickupAbilities is passed as a format argument for every error key, whether or not
            // that key's text uses it.
            val errorMessage = localeService.get(
                PokemonSkillPointRequestErrors.get(message.errorCode).errorKey,
                skillTreeMetadata.pickupAbilities
            )
            clientNotificationService.showNotification(
                localeService.get(
                    "pokemon_skill_upgrade_failure",
                    ourPokemon.translatedName,
                    errorMessage
                )
            )
            partyDialogs[message.pokemonDatabaseId]?.second?.handlePokemonSkillPointUpgradeResponseFailure()
        }
    }

    /**
     * Builds one level-indexed map for each of the nine listed skill types; a type with an empty
     * metadata list gets an empty map, not a missing key.
     */
    private fun createSkillTreeMetadata(skillMetadata: PokemonSkillTreeMetadata): SkillTreeMetadata {
        val skillData = mapOf(
            PokemonSkillTreeType.SKILL_MOVE_BANK to createDataMap(skillMetadata.moveBankMetadataList),
            PokemonSkillTreeType.SKILL_HP_REFRESH to createDataMap(skillMetadata.hpRefreshMetadataList),
            PokemonSkillTreeType.SKILL_PP_REFRESH to createDataMap(skillMetadata.ppRefreshMetadataList),
            PokemonSkillTreeType.SKILL_COMMON_UNCOMMON_SYNC to createDataMap(skillMetadata.commonUncommonSyncMetadataList),
            PokemonSkillTreeType.SKILL_RARE_SYNC to createDataMap(skillMetadata.rareSyncMetadataList),
            PokemonSkillTreeType.SKILL_VR_SYNC to createDataMap(skillMetadata.vrSyncMetadataList),
            PokemonSkillTreeType.SKILL_UR_SYNC to createDataMap(skillMetadata.urSyncMetadataList),
            PokemonSkillTreeType.SKILL_LEGENDARY_SYNC to createDataMap(skillMetadata.legendarySyncMetadataList),
            PokemonSkillTreeType.SKILL_ITEM_GATHERING to createDataMap(skillMetadata.itemGatheringMetadataList)
        )
        return SkillTreeMetadata(skillData, skillMetadata.syncAbilitiesList, skillMetadata.pickupAbilitiesList)
    }

    /**
     * Keys each entry by its level. Two entries with the same level keep the later one, and an
     * empty list gives an empty map.
     */
    private fun createDataMap(dataList: List<BoostMetadata>): Map<Int, PokemonSkillMetadata> {
        return buildMap<Int, PokemonSkillMetadata> {
            for (boostMetadata in dataList) {
                this[boostMetadata.level] = PokemonSkillMetadata(
                    boostMetadata.level,
                    boostMetadata.skillPointsRequired,
                    boostMetadata.currentLevelBoost,
                    boostMetadata.totalBoost
                )
            }
        }
    }

    companion object {
        /**
         * Party texts use this locale; item-failure reasons are looked up in the bag locale
         * instead.
         */
        private val localeService = LocaleService.of("party")
        private val bagLocaleService = LocaleService.of("bag")
        /**
         * Item ids compared against the itemId of IV item responses to pick the notification and
         * the bag item to decrease.
         */
        private const val ivPotionId = 1373
        private const val ivToxinId = 3791
    }
}
