/*
 * Drives the client side of a player-versus-player battle on top of BattleController. One
 * constructor handles a plain init message: it sets our current Pokemon from the server's index,
 * builds the opponent, creates the battle dialog and adds it to the stage, then enables the turn
 * timer if the battle is timed. The other constructor handles a lead-picking init: it builds the
 * dialog with the opponent's team preview before either battler is set.
 * handleTeamLeadSelectionConfirmation must follow it later to fill in both battlers and let the
 * dialog continue. Running and fleeing do nothing, and catching never counts as breaking a shiny
 * tracker.
 */
package com.jalvera.game.client.battle;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.EnemyPlayer;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.Pokemon;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.DialogScaleManager;
import com.jalvera.game.client.ui.dialogs.battle.BattleContext;
import com.jalvera.game.client.ui.dialogs.battle.BattleDialogFactory;
import com.jalvera.game.client.ui.dialogs.battle.PvpBattleParams;
import com.jalvera.game.client.ui.dialogs.battle.PvpBattleTimerData;
import com.jalvera.game.client.ui.hud.PartyHudPanel;
import com.jalvera.game.client.util.Function;
import com.jalvera.game.client.util.V2UI;

import java.util.Collections;
import java.util.HashMap;

public class PvpBattleController extends BattleController {
    /**
     * Stored by showPvpBattleDialog so that handleTeamLeadSelectionConfirmation can build new
     * params from it after the lead is picked.
     */
    private PvpBattleParams params;
    private final Stage stage;

    PvpBattleController(OurPlayer ourPlayer,
                        Stage stage,
                        NetworkProtocol.NetworkMessage.PvpInitMessage message,
                        Texture bgTexture,
                        int noTimerMoveSelectTimeout,
                        boolean isBattleTimed,
                        PartyHudPanel partyHudPanel,
                        //these 2 must be set if isBattleTimed
                        int battleTurnLimitSeconds,
                        int timeoutForFirstTurnSeconds,
                        //these 3 only apply if battle is timed
                        int totalFailureSecondsAllowedBeforeReduction,
                        int totalStallFailuresAllowed,
                        int timeoutAfterTimeAdvantageSpent
    ) {
        // The level-scale function ignores which of our Pokemon it is given and returns the one
        // level from the message for each of them; when the message has no level, null is passed
        // instead of a function.
        super(getEnemyName(message), ourPlayer, new VisTable(), stage,
                message.getPossibleMegaEvolutionsList(),
                message.hasLevelToScaleTo()
                ? new Function<OurPokemon, Integer>() {
                    @Override
                    public Integer apply(OurPokemon ourPokemon) {
                        return message.getLevelToScaleTo();
                    }
                }
                : null
        );

        this.stage = stage;

        // Our current Pokemon must be set before showPvpBattleDialog, because the BattleContext
        // built there takes currentPokemon as it is at that moment.
        setCurrentPokemon(ourPlayer, message.getOurPokeIndex());
        showPvpBattleDialog(message, bgTexture);
        if (isBattleTimed) { //the timer is enabled after the dialog has been shown
            // These values come from the constructor parameters, not from the message, although
            // showPvpBattleDialog builds its PvpBattleTimerData from the message's own timer
            // fields. The order differs from the parameter list: first-turn timeout, then the
            // untimed move-select timeout, then the turn limit.
            battleDialog.enableTimer(
                    timeoutForFirstTurnSeconds,
                    noTimerMoveSelectTimeout,

                    battleTurnLimitSeconds,
                    message.getBattleId(),
                    totalFailureSecondsAllowedBeforeReduction,
                    totalStallFailuresAllowed,
                    timeoutAfterTimeAdvantageSpent
            );
        }

        //UI change
        if (message.hasLevelToScaleTo()) {
            // Only the party HUD changes here: its max HP is rescaled to the same level that the
            // scale function returns.
            partyHudPanel.scalePokemonMaxHp(message.getLevelToScaleTo());
        }
    }

    PvpBattleController(OurPlayer ourPlayer,
                        Stage stage,
                        NetworkProtocol.NetworkMessage.PvpInitWithLeadPickingMessage message,
                        Texture bgTexture,
                        PartyHudPanel partyHudPanel
    ) {
        // This message type has no getEnemyName overload, so the name is looked up from the raw
        // player id.
        super(getEnemyName(message.getPlayerId()), ourPlayer, new VisTable(), stage,
                message.getPossibleMegaEvolutionsList(),
                message.hasLevelToScaleTo()
                ? new Function<OurPokemon, Integer>() {
                    @Override
                    public Integer apply(OurPokemon ourPokemon) {
                        return message.getLevelToScaleTo();
                    }
                }
                : null
        );

        this.stage = stage;

        //don't set the current pokemon, it's set after they pick their lead
        showPvpBattleDialog(message, bgTexture);

        //UI change
        if (message.hasLevelToScaleTo()) {
            partyHudPanel.scalePokemonMaxHp(message.getLevelToScaleTo());
        }
    }

    /**
     * Finishes the lead-picking path and belongs after the second constructor. It sets our lead
     * from the server's index, builds the opposing Pokemon, and hands the dialog new params made
     * from the stored params plus both battlers. This is needed because the original BattleContext
     * was built before either battler was set.
     */
    public void handleTeamLeadSelectionConfirmation(NetworkProtocol.NetworkMessage.PvpInitAfterLeadSelectionMessage message) {
        //don't need the common initialization for the other pvp battle since that was done before
        //we previously got pvp init w/ lead pick here
        setCurrentPokemon(ourPlayer, message.getOurPokeIndex());
        // Uses the overload that reads PvpInitAfterLeadSelectionMessage and replaces
        // oppositePokemon.
        setUpOpponentPokemon(message);

        //got initial pvp data, so now we can continue past team preview / overlay stage
        battleDialog.continueAfterLeadSelection(new PvpBattleParams(params, oppositePokemon, currentPokemon));
    }

    @Override //running is impossible in pvp, so it is ignored
    public void tryRun() {}
    /**
     * Fleeing also has no effect in PvP, matching tryRun.
     */
    @Override
    public void handleFleeSuccessMessage() {}

    /**
     * Builds the params for a battle without lead picking. The opponent is set up first because
     * BattleContext takes oppositePokemon as it is now. The preview list is passed only when team
     * preview is enabled, otherwise an empty list. Timer data exists only for timed battles.
     */
    private void showPvpBattleDialog(NetworkProtocol.NetworkMessage.PvpInitMessage message, Texture bgTexture) {
        setUpOpponentPokemon(message);

        // The boolean argument is false here and true in the lead-picking builder; it is the only
        // argument that is fixed rather than read from the message.
        this.params = new PvpBattleParams(
                new BattleContext(
                        ourPlayer.getBag(),
                        battlingParty,
                        currentPokemon,
                        oppositePokemon,
                        this,
                        bgTexture,
                        ourPlayer.getUserName(),
                        enemyName,
                        stage
                ),

                message.getToalPokemon(),
                message.getTotalAlivePokemon(),

                false,

                message.getTeamPreviewEnabled()
                ? message.getOpponentTeamForPreviewList()
                : Collections.emptyList(),

                message.getIsTimed()
                        ? new PvpBattleTimerData(
                            message.getBattleMoveTimeout(),

                            message.getFullBattleTimeout(),
                            message.getBattleMoveTimeoutForFirstTurn(),

                            //only for timed battles
                            message.getTotalFailureSecondsAllowedBeforeReduction(),
                            message.getBattleId(),
                            message.getTotalStallFailuresAllowed(),
                            message.getBattleMoveTimeoutAfterPenalty(),
                            -1 //no lead pick timeout
                    )
                : null
        );

        battleDialog = BattleDialogFactory.forPvpBattle(this.params);
        // When DialogScaleManager gives no scale, the container is added to the stage as is;
        // otherwise it is first wrapped with V2UI.wrapWithScale at that scale.
        Float newUIScale = DialogScaleManager.getBattleDialogScale();
        if (newUIScale != null) {
            stage.addActor(V2UI.wrapWithScale(battleDialog.getContainer(), newUIScale, stage));
        } else {
            stage.addActor(battleDialog.getContainer());
        }

        battleDialog.addBattleMessage("Starting a new PVP battle against " + getEnemyName(message) + ".#1CA244");
        battleDialog.addLogSpace();
    }

    /**
     * Lead-picking counterpart of the builder above. currentPokemon and oppositePokemon have not
     * been set by this point, so the BattleContext holds their values as they are now. The
     * opponent preview list is passed without checking a preview flag, and the lead pick timeout
     * is read from the message.
     */
    private void showPvpBattleDialog(NetworkProtocol.NetworkMessage.PvpInitWithLeadPickingMessage message, Texture bgTexture) {
        this.params = new PvpBattleParams(
                new BattleContext(
                        ourPlayer.getBag(),
                        battlingParty,
                        currentPokemon,
                        oppositePokemon,
                        this,
                        bgTexture,
                        ourPlayer.getUserName(),
                        enemyName,
                        stage
                ),

                message.getTotalPokemon(),
                message.getTotalAlivePokemon(),

                true,

                message.getOpponentTeamForPreviewList(),

                message.getIsTimed()
                        ? new PvpBattleTimerData(
                            message.getBattleMoveTimeout(),

                            message.getFullBattleTimeout(),
                            message.getBattleMoveTimeoutForFirstTurn(),

                            //only for timed battles
                            message.getTotalFailureSecondsAllowedBeforeReduction(),
                            message.getBattleId(),
                            message.getTotalStallFailuresAllowed(),
                            message.getBattleMoveTimeoutAfterPenalty(),
                            message.getLeadPickTimeout()
                    )
                : null
        );

        // Same dialog creation and scaling as in the other builder.
        battleDialog = BattleDialogFactory.forPvpBattle(this.params);
        Float newUIScale = DialogScaleManager.getBattleDialogScale();
        if (newUIScale != null) {
            stage.addActor(V2UI.wrapWithScale(battleDialog.getContainer(), newUIScale, stage));
        } else {
            stage.addActor(battleDialog.getContainer());
        }

        battleDialog.addBattleMessage("Starting a new PVP battle against " + getEnemyName(message.getPlayerId()) + ".#1CA244");
        battleDialog.addLogSpace();
    }

    /**
     * Shortcut that takes the player id from a plain init message.
     */
    public static String getEnemyName(NetworkProtocol.NetworkMessage.PvpInitMessage message) {
        return getEnemyName(message.getPlayerId());
    }

    /**
     * Finds the enemy through the MapManager that ClientModule provides and maps it to its user
     * name; if the lookup yields no EnemyPlayer, the name is "Unknown".
     */
    public static String getEnemyName(long playerId) {
        return ClientModule.getInstance(MapManager.class).getEnemyPlayer(playerId).map(new Function<EnemyPlayer, String>() {
            @Override
            public String apply(EnemyPlayer enemyPlayer) {
                return enemyPlayer.getUserName();
            }
        }).orElse("Unknown");
    }

    /**
     * Builds a display-only Pokemon for the opponent. The map argument starts empty, and HP,
     * level, max HP and status are set afterwards from the message. The current HP is read from
     * the field named total HP. The result is wrapped in OpponentUIBattler and replaces
     * oppositePokemon.
     */
    private void setUpOpponentPokemon(NetworkProtocol.NetworkMessage.PvpInitMessage message) {
        Pokemon pokemon = new Pokemon(
                message.getOpponentPokemonDatabaseId(),
                message.getCurrentPokemonNumber(),
                new HashMap<>(),
                message.getIsShiny(),
                message.getIsAlpha()
        );

        pokemon.setCurrentHp(message.getCurrentPokemonTotalHp());
        pokemon.setLevel(message.getCurrentPokemonlevel());
        pokemon.setMaxHp(message.getCurrentPokemonMaxHp());
        pokemon.setNonVolatileStatusEffect(StatusEffect.getStatusEffect(message.getStatus()));

        oppositePokemon = new OpponentUIBattler(pokemon);
    }

    /**
     * Same steps as the overload above, reading the identically named fields of the message sent
     * after lead selection.
     */
    private void setUpOpponentPokemon(NetworkProtocol.NetworkMessage.PvpInitAfterLeadSelectionMessage message) {
        Pokemon pokemon = new Pokemon(
                message.getOpponentPokemonDatabaseId(),
                message.getCurrentPokemonNumber(),
                new HashMap<>(),
                message.getIsShiny(),
                message.getIsAlpha()
        );

        pokemon.setCurrentHp(message.getCurrentPokemonTotalHp());
        pokemon.setLevel(message.getCurrentPokemonlevel());
        pokemon.setMaxHp(message.getCurrentPokemonMaxHp());
        pokemon.setNonVolatileStatusEffect(StatusEffect.getStatusEffect(message.getStatus()));

        oppositePokemon = new OpponentUIBattler(pokemon);
    }

    @Override
    public boolean canCatchingThisPokemonBreakShinyTrackerIfAny() {
        return false; //impossible, there is no catch in pvp
    }
}
