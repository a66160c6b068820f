/*
 * Declares what the battle scene view must offer: it takes battlers, battle network messages and
 * move results and shows them, mostly in pairs for our side and the opponent's side. It also
 * covers weather, terrain, field effects, substitutes, trick room, catches and item or ability
 * popups. Beyond that, it reports whether an animation is playing, releases animation textures and
 * exposes its root table.
 */
package com.jalvera.game.client.ui.dialogs.battle;

import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.game.client.battle.PlayerUIBattler;
import com.jalvera.game.client.battle.UIBattler;

import java.util.List;

public interface PokemonTableLayout {
    void showAndUpdateNewOpponentCurrentPokemon(UIBattler opponentPlayerCurrentPokemon);

    void updateOpponentPokemonHp();

    void updateEnemyPokeStatus();

    void updateOurPokemonHP();

    void updateOurPokeStatus();

    void updateEnemyPokemonForm(boolean animateForm);

    void updateOurPokemonForm(boolean animateForm);

    void updateEnemyPartyIconTable(List<NetworkProtocol.NetworkMessage.OpponentTeamForPreviewWithTheirDatabaseIds> opponentIconListToRender);

    void addOurSideAttackMissedAnimation(String attackName);

    void addOurSideAttackedUsingAnimation(String attackName, MoveEffectiveness effectiveness);

    void addOppSideAttackedUsingMultiHitAnimation(String attackName, MoveEffectiveness effectiveness, int numHitsLanded);

    void addOurSideAttackedUsingMultiHitAnimation(String attackName, MoveEffectiveness effectiveness, int numHitsLanded);

    void updateWeatherMessage(NetworkProtocol.NetworkMessage.WeatherTickMessage message);

    void updateFieldMessageOur(NetworkProtocol.NetworkMessage.BattleFieldTickMessageOur message, String effectName);

    void updateFieldMessageOpponent(NetworkProtocol.NetworkMessage.BattleFieldTickMessageOpp message, String effectName);

    void addOurPokemonStatusEffectDamageAnimation(NetworkProtocol.NetworkMessage.MiscStatusType status);

    void addEnemyPokemonStatusEffectDamageAnimation(NetworkProtocol.NetworkMessage.MiscStatusType status);

    void handleFieldEffectInducedOnOurSide(NetworkProtocol.NetworkMessage.BattleFieldEffect message);

    void handleFieldEffectInducedOnOppSide(NetworkProtocol.NetworkMessage.BattleFieldEffect message);

    void handleWeatherRemovedMessage(NetworkProtocol.NetworkMessage.WeatherRemoveMessage message);

    void handleEffectRemovalOnOurSide(NetworkProtocol.NetworkMessage.BattleFieldEffect effect);

    void handleEffectRemovalOnOpponentSide(NetworkProtocol.NetworkMessage.BattleFieldEffect effect);

    void handleTerrainAddMessage(NetworkProtocol.NetworkMessage.TerrainEffect effect, boolean permanent);

    void handleTerrainRemoveMessage(NetworkProtocol.NetworkMessage.TerrainEffect effect);

    /**
     * Overload without a turn count; the overload further down also takes the number of turns
     * left.
     */
    void addWeatherEffect(NetworkProtocol.NetworkMessage.Weather weather);

    void handleTrickRoomInduced(final int turnsRemaining);

    void handleTrickRoomTickMessage(final int turnsRemaining);

    void handleTrickRoomRemoved();

    void addSubstituteOnOurSide();

    void addSubstituteOnOppSide();

    void removeSubstituteOnOurSide();

    void removeSubstituteOnOppSide();

    /**
     * Releases the textures created for animations; this is the only cleanup method the interface
     * declares.
     */
    void disposeTexturesFromAnimations();

    void addOpponentAttackedUsingAnimation(String attackName, final MoveEffectiveness effectiveness);

    void addOpponentSideAttackMissedAnimation(String attackName);

    void addWeatherEffect(NetworkProtocol.NetworkMessage.Weather currentBattleWeather, int turnsLeft);

    void addTerrainTickMessage(NetworkProtocol.NetworkMessage.TerrainEffect currentBattleTerrain, int turnsLeft);

    void showAndUpdateNewCurrentPokemon(PlayerUIBattler ourPlayerCurrentPokemon);

    /**
     * Takes the party slot to change and a Runnable for the next step, which leaves the
     * implementation to decide when that step runs.
     */
    void addCatchSuccessAnimation(final int slotNumToRemove, final Runnable nextAction);

    /**
     * Counterpart of the catch success call, with the slot to add back and the same kind of
     * follow-up Runnable.
     */
    void addCatchFailureAnimation(final int slotNumToAdd, final Runnable nextAction);

    void addOurSideHpAbsorbedAnimation(String attackName, MoveEffectiveness effectiveness);

    void addOppositeSideHpAbsorbedAnimation(String attackName, MoveEffectiveness effectiveness);

    /**
     * Lets callers check whether an animation is still running.
     */
    boolean isAnimationPlaying();

    void handleBattleItemOrAbilityPopupAddedMessage(NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupAddedMessage message);
    void handleBattleItemOrAbilityPopupRemovedMessage(NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupRemovedMessage message);

    /**
     * Returns the VisTable that the layout is built in.
     */
    VisTable getRoot();
}
