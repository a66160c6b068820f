/*
 * Sets up a client battle against an NPC from the server's init message. The constructor hands the
 * base controller the enemy name, player, mega evolution list and an optional level-scaling
 * function, then selects our outgoing pokemon and builds the dialog. showNpcBattleDialog creates
 * the opposing battler first, then the dialog from a BattleContext, and adds it to the stage.
 * Running is refused, a flee success does nothing and catching never breaks a shiny tracker.
 */
package com.jalvera.game.client.battle;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayer;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.Pokemon;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.DialogScaleManager;
import com.jalvera.game.client.ui.dialogs.battle.BattleContext;
import com.jalvera.game.client.ui.dialogs.battle.BattleDialogFactory;
import com.jalvera.game.client.ui.dialogs.battle.NpcBattleParams;
import com.jalvera.game.client.util.Function;
import com.jalvera.game.client.util.V2UI;

import java.util.HashMap;

/**
 * Handles the battle dialog between the human player and an NPC.
 */
public class NPCBattleController extends BattleController {

    private final Stage stage;

    NPCBattleController(final OurPlayer ourPlayer, NetworkProtocol.NetworkMessage.NpcBattleInitMessage message, final Stage stage, final Texture battleBackground) {
        // getEnemyName is static because nothing on this instance can be used before super
        // returns.
        super(
                getEnemyName(message),
                ourPlayer,
                new VisTable(),
                stage,
                message.getPossibleMegaEvolutionsList(),
                message.getLevelsForEachPokemonCount() > 0 ? new Function<OurPokemon, Integer>() {
                    @Override
                    public Integer apply(OurPokemon ourPokemon) {
                        for (NetworkProtocol.NetworkMessage.PVEBattleLevelScaleMessage pveBattleLevelScaleMessage : message.getLevelsForEachPokemonList()) {
                            if(pveBattleLevelScaleMessage.getPokemonId() == ourPokemon.getDatabaseId()) {
                                return pveBattleLevelScaleMessage.getLevelToScaleTo();
                            }
                        }
                        return ourPokemon.getLevel();
                    }
                } : null
        );
        this.stage = stage;

        // Set the pokemon being sent out
        setCurrentPokemon(ourPlayer, message.getOurPokeIndex());

        // Must follow setCurrentPokemon, since the dialog's BattleContext reads currentPokemon.
        showNpcBattleDialog(message, battleBackground);
    }



    /**
     * Build the dialog and set all initial values
     */
    private void showNpcBattleDialog(final NetworkProtocol.NetworkMessage.NpcBattleInitMessage message,
                                     Texture battleBackground) {
        // Runs first so oppositePokemon is set before the BattleContext captures it.
        setUpOpponentPokemon(message);

        this.battleDialog = BattleDialogFactory.forNpcBattle(
            new NpcBattleParams(
                new BattleContext(
                    ourPlayer.getBag(),
                    battlingParty,
                    currentPokemon,
                    oppositePokemon,
                    this,
                    battleBackground,
                    ourPlayer.getUserName(),
                    enemyName,
                    stage
                ),
                    message.getTotalPokemon(), message.getTotalAlivePokemon()
            )
        );

        final Float scale = DialogScaleManager.getBattleDialogScale();
        // With no configured scale the dialog container is added unwrapped.
        if(scale != null) {
            stage.addActor(V2UI.wrapWithScale(battleDialog.getContainer(), scale, stage));
        } else {
            stage.addActor(battleDialog.getContainer());
        }
        // The trailing hex suffix is the color code, in the same text-then-color form
        // BattleMessages produces.
        battleDialog.addBattleMessage("Starting a new NPC battle.#1CA244");
        battleDialog.addLogSpace();

        battleDialog.getContainer().setMovable(true);
    }

    public static String getEnemyName(final NetworkProtocol.NetworkMessage.NpcBattleInitMessage message) {
        // Looks the NPC up on the current map by player id; if none is found the name becomes
        // Unknown.
        return ClientModule.getInstance(MapManager.class).getNpcPlayer(message.getPlayerId())
                .map(new Function<NetworkNpcPlayer, String>() {
                    @Override
                    public String apply(NetworkNpcPlayer networkNpcPlayer) {
                        return networkNpcPlayer.getUserName();
                    }
                })
                .orElse("Unknown");
    }

    private void setUpOpponentPokemon(final NetworkProtocol.NetworkMessage.NpcBattleInitMessage message) {
        Pokemon pokemon = new Pokemon(message.getNpcPokemonId(), message.getCurrentPokemonNumber(),
                new HashMap<>(), message.getIsShiny(), message.getIsAlpha());
        // Current HP comes from the message's total-HP field, with max HP set separately; status
        // starts as NONE regardless of the message.
        pokemon.setCurrentHp(message.getCurrentPokemonTotalHp());
        pokemon.setLevel(message.getCurrentPokemonLevel());
        pokemon.setMaxHp(message.getCurrentPokemonMaxHp());
        pokemon.setNonVolatileStatusEffect(StatusEffect.NONE);

        oppositePokemon = new OpponentUIBattler(pokemon);
    }

    @Override
    public void tryRun() {
        // Only logs a message; the battle continues.
        battleDialog.addBattleMessage("You cannot run from a NPC battle!");
    }

    @Override
    public void handleFleeSuccessMessage() {
    }


    @Override
    public boolean canCatchingThisPokemonBreakShinyTrackerIfAny() {
        // Always false for NPC battles.
        return false;
    }

}
