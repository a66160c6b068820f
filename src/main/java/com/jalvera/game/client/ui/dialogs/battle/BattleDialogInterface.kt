/*
 * Defines what a battle dialog must offer. It enables and disables controls and runs a move timer.
 * It plays hit, miss, status, catch and weather animations. It adds and removes move locks, field
 * effects, terrains and substitutes, and it refreshes HP, status, form, PP and item displays. It
 * extends BattleLogRecorder, so every implementation also records log entries. Many methods take
 * NetworkProtocol or NetworkProtocolV2 messages as they are, so implementations read those message
 * types directly.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.battle.BattleLogRecorder
import com.jalvera.game.client.battle.FormChangingUIBattler
import com.jalvera.game.client.battle.PlayerUIBattler
import com.jalvera.game.client.battle.UIBattler

interface BattleDialogInterface : BattleLogRecorder {
    fun disableAllButtons()

    fun enableButtonsForNextMove()

    /**
     * All seven parameters are Int and are passed by position, so callers must keep this order:
     * the first-turn timeout, the per-move timeout and the whole-battle timeout, then the battle
     * id and the three stall-penalty values.
     */
    fun enableTimer(battleMoveTimeoutForFirstTurn: Int,
                    battleMoveTimeout: Int, fullBattleTimeout: Int,
                    battleId: Long, totalFailureSecondsAllowedBeforeReduction: Int,
                    totalStallFailuresAllowed: Int, battleMoveTimeoutAfterPenalty: Int)

    /**
     * Returns the dialog's VisWindow; removeContainer is the matching call that takes it away.
     */
    fun getContainer(): VisWindow

    fun removeContainer()

    /**
     * This method is overloaded. One form carries a move name and its MoveEffectiveness, and the
     * no-argument form carries neither. Our side's HP-absorbed methods below are paired the same
     * way.
     */
    fun addOppositeSideHpAbsorbedAnimation(moveName: String, effectiveness: MoveEffectiveness)

    fun addOppositeSideHpAbsorbedAnimation()

    fun addOurSideHpAbsorbedAnimation(moveName: String, effectiveness: MoveEffectiveness)

    fun addOurSideHpAbsorbedAnimation()

    fun addOurPokemonStatusEffectDamageAnimation(status: NetworkProtocol.NetworkMessage.MiscStatusType)

    fun addEnemyPokemonStatusEffectDamageAnimation(status: NetworkProtocol.NetworkMessage.MiscStatusType)

    fun addWeatherEffect(message: NetworkProtocol.NetworkMessage.Weather)

    /**
     * Takes the same weather message as the one-argument form, plus a total turn count.
     */
    fun addWeatherEffect(message: NetworkProtocol.NetworkMessage.Weather, totalTurns: Int)

    /**
     * Most locks are added by a slot number or a list of slot numbers, but addTrapLock takes none.
     * Each remove method takes no arguments, except removeRampageLock, which takes the AttackLock.
     * addAssaultLock has no remove method in this interface.
     */
    fun addRampageLock(attackLock: NetworkProtocol.NetworkMessage.AttackLock, slotNum: Int)

    fun addChargeLock(slotNum: Int)

    fun addTormentLock(slotNum: Int)

    fun addTrapLock()

    fun addChoiceLock(slotNum: Int)

    fun addAssaultLock(slotsToLockList: List<Int>)

    fun addPsychicNoiseLock(slotsList: List<Int>)

    fun addTautDisableLock(slotNumbersToDisable: List<Int>)

    fun addThroatChopDisableLock(slotNumbersToDisable: List<Int>)

    fun addGigatonHammerLock(slot: Int)

    fun removeRampageLock(attackLock: NetworkProtocol.NetworkMessage.AttackLock)

    fun removeChargeLock()

    fun removeTormentLock()

    fun removeTrapLock()

    fun removeChoiceLock()

    fun removePsychicNoiseLock()

    fun removeTauntLock()

    fun removeThroatChopLock()

    fun removeGigatonHammerLock()

    fun addTeamPreview(
        enemyName: String, opponentTeamForPreview: List<NetworkProtocol.NetworkMessage.OpponentTeamForPreviewWithTheirDatabaseIds>
    )

    fun updateOpponentPokemonHp()

    fun addSubstituteOnOurPokemon()

    fun addSubstituteOnOppPokemon()

    fun removeOurPokemonSubstitute()

    fun removeOppPokemonSubstitute()

    fun addTerrainTickMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect, turnNumber: Int)

    fun addLogSpace()

    fun addOurSideAttackedUsingMultiHitAnimation(moveName: String, effectiveness: MoveEffectiveness, totalHits: Int)

    fun addOppSideAttackedUsingMultiHitAnimation(moveName: String, effectiveness: MoveEffectiveness, totalHits: Int)

    fun addOurSideAttackedUsingAnimation(moveName: String, effectiveness: MoveEffectiveness)

    fun addOpponentAttackedUsingAnimation(moveName: String, effectiveness: MoveEffectiveness)

    fun updateFieldMessageOur(message: NetworkProtocol.NetworkMessage.BattleFieldTickMessageOur, text: String)

    fun updateFieldMessageOpponent(message: NetworkProtocol.NetworkMessage.BattleFieldTickMessageOpp, text: String)

    fun handleFieldEffectInducedOnOurSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect)

    fun handleFieldEffectInducedOnOppSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect)

    fun handleTrickRoomTickMessage(turnsLeft: Int)

    fun handleWeatherRemovedMessage(message: NetworkProtocol.NetworkMessage.WeatherRemoveMessage)

    fun handleTrickRoomInduced(totalTurns: Int)

    fun handleTrickRoomRemoved()

    fun tickWeather(weatherTickMessage: NetworkProtocol.NetworkMessage.WeatherTickMessage)

    fun addOurSideAttackMissedAnimation(moveName: String)

    fun addOpponentSideAttackMissedAnimation(moveName: String)

    fun handleEffectRemovalOnOurSide(effect: NetworkProtocol.NetworkMessage.BattleFieldEffect)

    fun handleEffectRemovalOnOpponentSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect)

    fun updateEnemyPokeStatus()

    fun updateEnemyPokemonForm(megaEvolution: Boolean)

    fun handleTerrainAddMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect, permanent: Boolean)

    fun handleTerrainRemoveMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect)

    /**
     * Both catch animations take a Runnable instead of returning a result, so any work that has to
     * follow the animation must go in that task.
     */
    fun addPokemonCatchSuccessAnimation(pokeballId: Int, afterAnimationCompletionTask: Runnable)

    fun addPokemonCatchFailureAnimation(pokeballId: Int, afterAnimationCompletionTask: Runnable)

    fun isAnimationPlaying(): Boolean

    fun handleBattleItemOrAbilityPopupAddedMessage(message: NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupAddedMessage)

    fun handleBattleItemOrAbilityPopupRemovedMessage(message: NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupRemovedMessage)

    /**
     * Our new battler must be a PlayerUIBattler, while the opponent's only has to be a UIBattler.
     */
    fun showAndUpdateNewCurrentPokemon(currentPokemon: PlayerUIBattler)

    fun showAndUpdateNewOpponentPokemon(enemyCurrentPokemon: UIBattler)

    fun enableButtonsAfterOurPokeFaint()

    fun disableButtonsAfterOurPokeFaint(currentPokemon: PlayerUIBattler)

    fun disableButtonsAfterOurForceSwitchRequest(currentPokemon: UIBattler)

    fun showAndUpdateControlAreaAfterFainting(ourPokemon: FormChangingUIBattler)

    fun showAndUpdateControlAreaAfterMoveSwitch(oldPokemon: FormChangingUIBattler, currentPokemon: FormChangingUIBattler)

    fun enableButtonsAfterOurPokeSwitchRequest()

    /**
     * Takes the same PvpBattleParams type that BattleDialogFactory.forPvpBattle passes to
     * initializePvpBattle.
     */
    fun continueAfterLeadSelection(params: PvpBattleParams)

    fun updateOurPokeStatus()

    fun updateOurPokemonForm(megaEvolution: Boolean)

    fun updateItemQuantities()

    fun updatePpLabels()

    fun updateOurPokemonHp()
}
