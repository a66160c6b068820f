/*
 * Drives the battle side panel from which the player picks a party pokemon to switch in. It builds
 * six slot buttons, and the previously active battler's button starts disabled and marked active.
 * In a timed battle, each time a switch becomes required a one-second countdown runs against the
 * per-turn limit and the whole-battle budget, and a disconnect request is sent over TCP when
 * either runs out. Every button shares one callback that stops the countdown and counts the turn
 * as stalling when it was picked late. enableTimerForThisBattle must run before a switch is
 * required, or the battle is treated as untimed and no countdown starts.
 */
package com.jalvera.game.client.ui.dialogs.battle.sub.pokemon;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.battle.BattleController;
import com.jalvera.game.client.battle.FormChangingUIBattler;
import com.jalvera.game.client.battle.PlayerUIBattler;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.battle.NameAndCountdownTable;
import com.jalvera.game.client.ui.dialogs.battle.V2BattleAtlas;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SelectPokemonForSwitchInBattleManager {

    /**
     * Looked up once, when the class is initialised, and shared by all instances.
     */
    private static final TextureAtlas ATLAS_REGION = ClientModule.getInjector().getMainAssetLoader().get("assets/ui/ui.atlas", TextureAtlas.class);
    private final VisTable displayRoot;
    private final Array<SelectPokemonForSwitchInBattleButton> selectPokemonForSwitchInBattleButtons;
    private final Table pokemonAreaTable;
    private NameAndCountdownTable pokemonTable;
    /**
     * Caller-owned counter of whole-battle seconds left; every countdown tick decrements it, and
     * at zero or below a disconnect request is sent.
     */
    private AtomicInteger fullBattleTimeoutToReduce;
    /**
     * Caller-owned count of stalling turns still allowed; each late pick decrements it, and at
     * zero or below the per-turn limit is replaced by the penalty value.
     */
    private AtomicInteger totalFailuresAllowed;
    /**
     * Caller-owned per-turn limit in seconds; it also sets how many times the countdown task
     * repeats.
     */
    private AtomicInteger battleMoveTimeout;
    private long battleId;
    /**
     * If the turn seconds left at the moment of picking are at or below this, the turn counts as
     * stalling.
     */
    private int totalFailureSecondsAllowedBeforeReduction;
    private int battleMoveTimeoutAfterPenalty;
    /**
     * Countdown task for the current required switch, kept so it can be cancelled when a pick
     * happens or a new countdown starts.
     */
    private Timer.Task schedule;
    private boolean isTimedBattle;
    /**
     * Seconds used in the current required switch; written by each tick and read by the stalling
     * check.
     */
    private final AtomicInteger currentTurnTimeTaken = new AtomicInteger();
    /**
     * True while a switch choice is still owed; ticks that see false change nothing but the
     * whole-battle counter.
     */
    private final AtomicBoolean pokemonRequiresSwitch = new AtomicBoolean(false);

    public SelectPokemonForSwitchInBattleManager(Array<FormChangingUIBattler> battlers, FormChangingUIBattler previouslyActive, BattleController battleController, VisTable displayRoot) {
        this.displayRoot = displayRoot;
        selectPokemonForSwitchInBattleButtons = new Array<>();

        // One callback is given to every button, so all slots share the same timer stop and
        // stalling check.
        final Runnable onPokemonSelectTask = new Runnable() {

            @Override
            public void run() {
                if (SelectPokemonForSwitchInBattleManager.this.isTimedBattle) {
                    disableTimerIfTimed();
                }
            }
        };

        // Always builds exactly six buttons. Slots beyond battlers.size use the constructor with
        // no index or battler, so with four battlers slots 0 to 3 are filled and 4 and 5 are
        // empty.
        for (int i = 0; i < 6; ++i) {
            if (i >= battlers.size) {
                SelectPokemonForSwitchInBattleButton button = new SelectPokemonForSwitchInBattleButton(V2BattleAtlas.getPokemonAndControlBackgroundButtonStyle(), battleController, onPokemonSelectTask);
                selectPokemonForSwitchInBattleButtons.add(button);
            } else {
                SelectPokemonForSwitchInBattleButton button = new SelectPokemonForSwitchInBattleButton(V2BattleAtlas.getPokemonAndControlBackgroundButtonStyle(), i, battlers.get(i), battleController, onPokemonSelectTask);
                selectPokemonForSwitchInBattleButtons.add(button);
                // Battlers are matched by database id. previouslyActive must be non-null whenever
                // any battler exists, because its id is read here.
                if (battlers.get(i).getDatabaseId() == previouslyActive.getDatabaseId()) {
                    button.setDisabled(true);
                    button.setActive();
                }
            }
        }

        pokemonAreaTable = createPokemonAreaTable();
    }

    /**
     * The required flag is cleared before cancelling so that a tick already queued sees false and
     * skips its checks. The isTimedBattle test comes first, so the timer fields, null until
     * enableTimerForThisBattle runs, are never read in untimed battles. Example: limit 30, taken
     * 26, threshold 5 gives 4 ≤ 5, so a notice is shown and the allowance drops; if it reaches 0,
     * later turns use the penalty limit.
     */
    private void disableTimerIfTimed() {
        pokemonRequiresSwitch.set(false);
        if (isTimedBattle && schedule != null) {
            schedule.cancel();
        }

        if (isTimedBattle && battleMoveTimeout.get() - currentTurnTimeTaken.get() <= totalFailureSecondsAllowedBeforeReduction) {
            ClientModule.getClientNotificationService().showNotification("Your current turn will be counted as stalling turn!!");
            totalFailuresAllowed.decrementAndGet();
            if (totalFailuresAllowed.get() <= 0) {
                battleMoveTimeout.set(battleMoveTimeoutAfterPenalty);
            }
        }
    }

    /**
     * Stacks the buttons in one column, one per row, with padding 2, on the panel_pokemons
     * background.
     */
    private VisTable createPokemonAreaTable() {
        VisTable container = new VisTable();
        container.defaults().pad(2);
        container.center();
        container.background(V2BattleAtlas.getRegion("panel_pokemons"));

        for (SelectPokemonForSwitchInBattleButton selectPokemonForSwitchInBattleButton : selectPokemonForSwitchInBattleButtons) {
            container.add(selectPokemonForSwitchInBattleButton).row();
        }

        return container;
    }

    public void disableAllButtons() {
        for (SelectPokemonForSwitchInBattleButton selectPokemonForSwitchInBattleButton : selectPokemonForSwitchInBattleButtons) {
            selectPokemonForSwitchInBattleButton.setDisabled(true);
        }
    }

    /**
     * A battle counts as timed only if the whole-battle counter is above zero at this call. The
     * AtomicInteger objects are kept by reference, so decrements and the penalty made here are
     * seen by the caller, and the caller's changes are seen here.
     */
    public void enableTimerForThisBattle(NameAndCountdownTable pokemonMovesDescriptionTable, AtomicInteger battleMoveTimeoutAfterStalling,
                                         AtomicInteger fullBattleTimeoutToReduce, long battleId, int totalFailureSecondsAllowedBeforeReduction,
                                         AtomicInteger totalFailuresAllowedBeforeKick, int battleTimeoutInSecondsAfterPenalty) {
        this.isTimedBattle = fullBattleTimeoutToReduce.get() > 0;
        this.battleMoveTimeout = battleMoveTimeoutAfterStalling;
        this.pokemonTable = pokemonMovesDescriptionTable;
        this.fullBattleTimeoutToReduce = fullBattleTimeoutToReduce;
        this.battleId = battleId;
        this.totalFailureSecondsAllowedBeforeReduction = totalFailureSecondsAllowedBeforeReduction;
        this.totalFailuresAllowed = totalFailuresAllowedBeforeKick;
        this.battleMoveTimeoutAfterPenalty = battleTimeoutInSecondsAfterPenalty;
    }

    /**
     * Asks each button to enable itself; each button decides for itself whether it can.
     */
    public void enableAllPossiblePokemons() {
        for (SelectPokemonForSwitchInBattleButton selectPokemonForSwitchInBattleButton : selectPokemonForSwitchInBattleButtons) {
            selectPokemonForSwitchInBattleButton.setEnableIfPossible();
        }
    }

    /**
     * Hands the battler to every button; this loop does no matching, the button's own method does.
     */
    public void setPokemonFainted(PlayerUIBattler ourPokemon) {
        for (SelectPokemonForSwitchInBattleButton x : selectPokemonForSwitchInBattleButtons) {
            x.trySetPokemonFaint(ourPokemon);
        }
    }

    /**
     * Same broadcast as setPokemonFainted, for the newly active battler.
     */
    public void setPokemonActive(PlayerUIBattler ourPokemon) {
        for (SelectPokemonForSwitchInBattleButton x : selectPokemonForSwitchInBattleButtons) {
            x.trySetPokemonActive(ourPokemon);
        }
    }

    /**
     * Same broadcast, for the battler leaving the field.
     */
    public void setPokemonInactive(PlayerUIBattler oldPokemon) {
        for (SelectPokemonForSwitchInBattleButton x : selectPokemonForSwitchInBattleButtons) {
            x.trySetPokemonInactive(oldPokemon);
        }
    }

    private TextureRegionDrawable getTexture(final String iconName) {

        return new TextureRegionDrawable(ATLAS_REGION.findRegion(iconName));

    }

    /**
     * Marks a switch as owed and, in timed battles, replaces any running countdown with a fresh
     * one.
     */
    public void setPokemonRequiredToTrueAndTickTimerIfNeeded() {
        pokemonRequiresSwitch.set(true);

        if (isTimedBattle) {

            if (schedule != null) {
                schedule.cancel();
            }

            // Each call gets its own counter, so seconds from an earlier countdown never carry
            // over.
            final AtomicInteger count = new AtomicInteger(0);

            Timer.Task task = new Timer.Task() {
                @Override
                public void run() {
                    int currentTurnTimeTaken = count.incrementAndGet();
                    // The whole-battle counter is decremented on every tick, even after a pick has
                    // cleared the required flag.
                    int fullBattleTimeoutLeft = SelectPokemonForSwitchInBattleManager.this.fullBattleTimeoutToReduce.decrementAndGet();


                    if (pokemonRequiresSwitch.get()) {
                        // Whole-battle budget used up: a disconnect request is sent for this
                        // battle id and the countdown is cancelled.
                        if (fullBattleTimeoutLeft <= 0) {
                            ClientModule.getNetworkService().sendTcp
                                    (ClientModule.getMessageFactory()
                                            .getClientDisconnectRequestDueToEntireBattleTimerDebugMessage
                                                    (SelectPokemonForSwitchInBattleManager.this.battleId));
                            schedule.cancel();
                        }

                        //inform server that client need to be disconnected
                        if (currentTurnTimeTaken >= battleMoveTimeout.get()) {
                            ClientModule.getNetworkService().sendTcp
                                    (ClientModule.getMessageFactory()
                                            .getClientDisconnectRequestDueToPokeSwitchTimerDebugMessage
                                                    (SelectPokemonForSwitchInBattleManager.this.battleId));
                            schedule.cancel();
                        } else {
                            pokemonTable.showUpdatedMoveTime(battleMoveTimeout.get() - currentTurnTimeTaken, fullBattleTimeoutToReduce.get());
                        }
                        // Stored so the stalling check can work out how many turn seconds remained
                        // at the moment of picking.
                        SelectPokemonForSwitchInBattleManager.this.currentTurnTimeTaken.set(currentTurnTimeTaken);
                    }
                }
            };
            // First run after 1 s, then every 1 s. libGDX treats the last argument as extra
            // repeats, so a limit of 30 allows up to 31 runs.
            schedule = Timer.schedule(task, 1f, 1f, battleMoveTimeout.get());
        }
    }

    /**
     * Stops the countdown without clearing the required flag.
     */
    public void cancelSchedule() {
        if (schedule != null) {
            schedule.cancel();
        }
    }

    /**
     * Drops any animation still running, then attaches the panel at 80 by 432 pixels with its x
     * scale at 0 and its origin at the left, so it grows rightward to full width over 0.5 s.
     */
    public void show() {
        displayRoot.clear();
        pokemonAreaTable.getActions().clear();

        pokemonAreaTable.setTransform(true);
        pokemonAreaTable.setOrigin(Align.left);
        pokemonAreaTable.setScaleX(0f);
        displayRoot.add(pokemonAreaTable).size(80, 432).expandX().left();

        pokemonAreaTable.addAction(Actions.scaleTo(1f, 1f, 0.5f, Interpolation.exp5Out));
    }

    /**
     * If the panel is attached, it shrinks to zero width and the root is cleared only after the
     * animation ends; if not, the root is cleared at once.
     */
    public void hide() {
        if (pokemonAreaTable.hasParent()) {
            pokemonAreaTable.getActions().clear();
            pokemonAreaTable.addAction(Actions.sequence(Actions.scaleTo(0f, 1f, 0.5f, Interpolation.exp5In), Actions.run(() -> {
                displayRoot.clear();
            })));
        } else {
            displayRoot.clear();
        }
    }
}
