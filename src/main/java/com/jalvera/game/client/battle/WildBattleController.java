/*
 * Drives a battle against a single wild Pokemon on top of BattleController. The constructor
 * resolves the opponent's translated name and passes a per-Pokemon level-scale function when the
 * message lists levels. It then sets our current Pokemon, builds the opponent and shows the
 * dialog, in that order, because BattleContext takes both battlers as they are. tryRun sends a RUN
 * move, optionally after a delay, and handleFleeSuccessMessage closes the dialog and tells the
 * server the screen closed. Enemy switch messages are rejected, and a catch counts as breaking a
 * shiny tracker only when a tracker exists for another species.
 */
package com.jalvera.game.client.battle;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Timer;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.Pokemon;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import com.jalvera.game.client.ui.dialogs.DialogScaleManager;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.battle.BattleContext;
import com.jalvera.game.client.ui.dialogs.battle.BattleDialogFactory;
import com.jalvera.game.client.ui.dialogs.battle.WildBattleParams;
import com.jalvera.game.client.ui.hud.dialogs.ShinyTrackerDialog;
import com.jalvera.game.client.util.Function;
import com.jalvera.game.client.util.V2UI;

import java.util.HashMap;

public class WildBattleController extends BattleController {
    /**
     * Delay in seconds before tryRun sends the RUN move; zero or less sends it at once.
     */
    private final float wildBattleRunDelay;
    private final Stage stage;

    WildBattleController(float wildBattleRunDelay,
                         OurPlayer ourPlayer,
                         NetworkProtocol.NetworkMessage.WildBattleInitMessage message,
                         Stage stage,
                         Texture bgTexture
    ) {
        super(PokemonUIUtils.getTranslatedName(message.getPokedexNum()), ourPlayer, new VisTable(), stage,
                message.getPossibleMegaEvolutionsList(),
                message.getLevelsForEachPokemonCount() > 0
                ? new Function<OurPokemon, Integer>() {
                    @Override
                    public Integer apply(OurPokemon ourPokemon) {
                        // A linear search by database id. If the message lists ids 12 and 40 and
                        // our Pokemon has id 40, its listed level is returned. A Pokemon missing
                        // from the list keeps its own level.
                        for (NetworkProtocol.NetworkMessage.PVEBattleLevelScaleMessage pveBattleLevelScaleMessage : message.getLevelsForEachPokemonList()) {
                            if (pveBattleLevelScaleMessage.getPokemonId() == ourPokemon.getDatabaseId()) {
                                return pveBattleLevelScaleMessage.getLevelToScaleTo();
                            }
                        }
                        return ourPokemon.getLevel();
                    }
                }
                : null
        );

        this.wildBattleRunDelay = wildBattleRunDelay;
        this.stage = stage;

        setCurrentPokemon(ourPlayer, message.getOurPokeIndex());
        showWildBattleDialog(message, bgTexture);
    }

    private void showWildBattleDialog(NetworkProtocol.NetworkMessage.WildBattleInitMessage message, Texture bgTexture) {
        setOpponentPokemon(message);

        // The last flag is true only when the message has the field and it is set, so a message
        // without it gives false.
        battleDialog = BattleDialogFactory.forWildBattle(new WildBattleParams(
                new BattleContext(
                        ourPlayer.getBag(),
                        battlingParty,
                        currentPokemon,
                        oppositePokemon,
                        this,
                        bgTexture,
                        ourPlayer.getUserName(),
                        PokemonUIUtils.getTranslatedName(oppositePokemon.getName()),
                        stage
                ),
                message.getIsAlreadyCaught(),
                message.hasShouldConfirmBattleActions() && message.getShouldConfirmBattleActions()
        ));

        VisWindow battleDialogContainer = battleDialog.getContainer();

        Float newUIScale = DialogScaleManager.getBattleDialogScale();
        if (newUIScale != null) {
            stage.addActor(V2UI.wrapWithScale(battleDialogContainer, newUIScale, stage));
        } else {
            stage.addActor(battleDialogContainer);
        }

        // Reads the opponent's level and translated name, which setOpponentPokemon has already
        // filled in.
        battleDialog.addBattleMessage(String.format("Starting a new wild battle against Lv. %d %s!#1CA244",
                oppositePokemon.getLevel(), oppositePokemon.getTranslatedName()));
        battleDialog.addLogSpace();
    }

    /**
     * Unlike the PvP opponent, the species comes from the pokedex number, and HP comes from the
     * currHp and maxHp fields; the result replaces oppositePokemon.
     */
    private void setOpponentPokemon(NetworkProtocol.NetworkMessage.WildBattleInitMessage message) {
        Pokemon pokemon = new Pokemon(
                0, //wild pokemon have no database id
                message.getPokedexNum(),
                new HashMap<>(),
                message.getIsShiny(),
                message.getIsAlpha()
        );

        pokemon.setCurrentHp(message.getCurrHp());
        pokemon.setLevel(message.getPokeLevel());
        pokemon.setMaxHp(message.getMaxHp());
        pokemon.setNonVolatileStatusEffect(StatusEffect.getStatusEffect(message.getWildPokemonStatus()));

        oppositePokemon = new OpponentUIBattler(pokemon);
    }

    @Override
    public void tryRun() {
        // Buttons are disabled first so that no other action can be chosen while the RUN move is
        // pending or delayed.
        battleDialog.disableAllButtons();

        if (wildBattleRunDelay > 0) {
            // Timer.schedule runs the task once after wildBattleRunDelay seconds; what it sends is
            // identical to the immediate branch.
            Timer.schedule(
                new Timer.Task() {
                    @Override
                    public void run() {
                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBattleMoveMessage(0, NetworkProtocol.NetworkMessage.MoveType.RUN));
                    }
                },
                wildBattleRunDelay
            );
        } else {
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBattleMoveMessage(0, NetworkProtocol.NetworkMessage.MoveType.RUN));
        }
    }

    @Override
    public void handleFleeSuccessMessage() {
        // The message is logged before the container is removed, and only then is the
        // screen-closed message sent.
        battleDialog.addBattleMessage(String.format("Successfully ran away from %s.", oppositePokemon.getTranslatedName()));
        battleDialog.removeContainer();

        //now move on to the next message
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBattleScreenClosedMessage());
    }

    @Override
    void handleEnemyPokeSwitchMessage(NetworkProtocol.NetworkMessage.OpponentPokeSwitchMessage message, BattleMessages messageToShow) {
        // Any enemy switch message during a wild battle throws UnsupportedOperationException
        // instead of being shown.
        throw new UnsupportedOperationException("Cannot invoke handle enemy poke switch from wild battle!");
    }

    @Override
    public boolean canCatchingThisPokemonBreakShinyTrackerIfAny() {
        // Without tracker data the result is false. Otherwise it is true only when the tracked id
        // differs from the wild Pokemon's pokedex number: tracking 25 while facing 25 gives false,
        // and facing 19 gives true.
        ShinyTrackerDialog.Data.ShinyTrackerData shinyTrackerData = ShinyTrackerDialog.Data.INSTANCE.getShinyTrackerData();
        if (shinyTrackerData == null) {
            return false;
        }

        return shinyTrackerData.getPokemonId() != oppositePokemon.getPokedexNum();
    }
}
