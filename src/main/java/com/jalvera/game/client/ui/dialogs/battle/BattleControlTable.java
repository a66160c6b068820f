/*
 * Builds the battle side panel: one display area shared by the bag and party-switch views, a
 * column of bag, pokemon and run buttons below it, and the attack area, and then attaches itself
 * to the right-hand panel root. The battle dialog drives it through package methods. These enable
 * the buttons for a new move, disable them after a choice, a faint or a forced switch, and add or
 * remove move locks, most of which go on to the attack area or to the button locks. The active
 * battler is kept here so that attack availability can be worked out again from its PP and move
 * lock after each switch. The run button passes through a captcha gate before it calls the
 * controller's run.
 */
package com.jalvera.game.client.ui.dialogs.battle;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pools;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.battle.BattleController;
import com.jalvera.game.client.battle.FormChangingUIBattler;
import com.jalvera.game.client.battle.PlayerUIBattler;
import com.jalvera.game.client.battle.UIBattler;
import com.jalvera.game.client.entity.player.bag.Bag;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.preferences.PreferencesManager;
import com.jalvera.game.client.ui.dialogs.battle.sub.attack.AttackArea;
import com.jalvera.game.client.ui.dialogs.battle.sub.bag.BagAreaNew;
import com.jalvera.game.client.ui.dialogs.battle.sub.control.ControlButtonNew;
import com.jalvera.game.client.ui.dialogs.battle.sub.pokemon.SelectPokemonForSwitchInBattleManager;
import com.jalvera.game.client.ui.dialogs.captcha.CaptchaWindow;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BattleControlTable extends PassThroughTable {
    /**
     * Preferences key whose stored boolean decides whether the bag opens, without animation, when
     * the table is built; an absent key reads as false and leaves the bag closed.
     */
    private static final String BATTLE_BAG_OPEN_STATE_KEY = "battle_bag_open_state";

    /**
     * Copy of the shared mechanics button style, so clearing its checked drawable in the
     * constructor affects only these three control buttons.
     */
    private final VisImageButton.VisImageButtonStyle controlButtonStyle = new VisImageButton.VisImageButtonStyle(V2BattleAtlas.getMechanicsButtonStyle());
    private final ControlButtonNew runButton;
    private final ControlButtonNew pokemonButton;
    private final ControlButtonNew bagButton;


    private final BagAreaNew bagArea;
    private final SelectPokemonForSwitchInBattleManager pokemonArea;
    private final CaptchaActionHandler captchaActionHandler;
    private final AttackArea attackArea;


    private final BattleController battleController;
    private static final Runnable EMPTY_TASK = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Gates the run button behind a captcha. Its flag starts true when actions aren't blocked, so
     * the gate is open from the start; otherwise only the callback handed to the captcha window
     * sets it to true.
     */
    public class CaptchaActionHandler {
        /**
         * Set when the captcha window is opened and never cleared, so the window opens at most
         * once per handler even if the captcha is never passed.
         */
        private boolean windowShown = false;
        /**
         * Written by the captcha window's callback and read by the run listener and by the attack
         * area, which is given this same handler in the constructor.
         */
        private final AtomicBoolean captchaActionTaken;

        CaptchaActionHandler(boolean shouldBlockActions) {
            captchaActionTaken = new AtomicBoolean(!shouldBlockActions);
        }

        public boolean captchaActionTaken() {
            return captchaActionTaken.get();
        }

        /**
         * Does nothing once the captcha is passed or the window has already been opened; otherwise
         * it opens the window on this table's stage.
         */
        public void showCaptchaWindowIfNotShownAlready() {
            if (captchaActionTaken()) {
                return;
            }
            if (windowShown) {
                return;
            }
            windowShown = true;
            new CaptchaWindow(90, BattleControlTable.this.getStage(), new Runnable() {
                @Override
                public void run() {
                    captchaActionTaken.set(true);
                }
            });
        }
    }

    /**
     * True while the bag view is shown; it seeds the bag toggle flag in addListeners, and
     * addRampageLock uses it to close the bag.
     */
    private boolean isBagCurrentlyOpen = false;

    /**
     * Battler whose PP and move lock decide which attacks enableAllPossibleAttacks and updatePp
     * allow; it is replaced on every accepted switch.
     */
    private FormChangingUIBattler activePokemon;

    /**
     * Sets up the fields, builds the layout and, as its last step, adds itself to
     * rightHandSideButtonPanelRoot, so the panel receives a fully built table.
     */
    BattleControlTable(Bag bag,
                       Array<FormChangingUIBattler> party,
                       FormChangingUIBattler ourPokemon,
                       BattleController battleController,
                       boolean shouldBlockActions,
                       LogsTable logsTable,
                       VisTable rightHandSideButtonPanelRoot,
                       VisTable tableForAttackButtons,
                       boolean initialExpandInSingleRow) {
        // With no checked drawable, toggling a control button doesn't switch it to a checked look.
        controlButtonStyle.checked = null;
        this.activePokemon = ourPokemon;
        this.battleController = battleController;
        // Must exist before the attack area, which is handed this same instance.
        this.captchaActionHandler = new CaptchaActionHandler(shouldBlockActions);
        this.runButton = getControlButton("icon_menu_run");
        this.pokemonButton = getControlButton("icon_menu_pokemon");
        this.bagButton = getControlButton("icon_menu_bag");
        this.attackArea = new AttackArea(
                ourPokemon,
                battleController,
                captchaActionHandler,
                logsTable,
                tableForAttackButtons,
                initialExpandInSingleRow);

        // The party view and the bag view share one display table, so both draw into the same 246
        // by 432 area above the buttons.
        PassThroughTable displayTable = new PassThroughTable();
        this.pokemonArea = new SelectPokemonForSwitchInBattleManager(
                party,
                ourPokemon,
                battleController,
                displayTable);
        this.bagArea = new BagAreaNew(
                bag,
                battleController,
                displayTable);
        VisTable buttonTable = buildButtonTable();

        displayTable.top();
        buttonTable.top();
        add(displayTable).left().top().size(246.0F, 432.0F).row();
        add(buttonTable).left().top();
        // Must run before addListeners, which copies isBagCurrentlyOpen into the bag toggle flag.
        // In reverse order the flag would start false, so the first bag press after a restored
        // open bag would show the bag again instead of hiding it.
        restoreBagStateFromPreferences();
        addListeners();
        rightHandSideButtonPanelRoot.add(this).expand().left().height(635.0F);
    }

    BattleControlTable(Bag bag,
                       Array<FormChangingUIBattler> party,
                       FormChangingUIBattler ourPokemon,
                       BattleController battleController,
                       boolean shouldBlockActions,
                       LogsTable logsTable,
                       VisTable rightHandSideButtonPanelRoot,
                       VisTable tableForAttackButtons) {
        // Same as the full constructor, with the attack buttons not expanded into a single row.
        this(bag, party, ourPokemon, battleController, shouldBlockActions, logsTable, rightHandSideButtonPanelRoot, tableForAttackButtons, false);
    }

    private void restoreBagStateFromPreferences() {
        boolean shouldOpenBag = PreferencesManager.Companion.getInstance().getMainPreferences().getBoolean(BATTLE_BAG_OPEN_STATE_KEY, false);
        if (shouldOpenBag) {
            bagArea.showWithoutAnimation();
            isBagCurrentlyOpen = true;
        }
    }

    private ControlButtonNew getControlButton(String name) {
        ControlButtonNew button = new ControlButtonNew(
                controlButtonStyle);
        button.add(new Container(new VisImage(V2BattleAtlas.getRegion(name))));
        return button;
    }

    private VisTable buildButtonTable() {
        PassThroughTable buttonTable = new PassThroughTable();
        buttonTable.setBackground(V2BattleAtlas.getRegion("panel_menu"));
        // Bag, pokemon and run are stacked from top to bottom, and each row grows vertically to
        // share the panel height.
        buttonTable.add(new Container(bagButton)).growY().row();
        buttonTable.add(new Container(pokemonButton)).growY().row();
        buttonTable.add(new Container(runButton)).growY();

        return buttonTable;
    }

    private void addListeners() {
        // One-element arrays let the anonymous listeners flip these shared flags; the bag flag
        // starts from the restored bag state.
        final boolean[] baghShown = new boolean[]{isBagCurrentlyOpen};
        final boolean[] pokemonShown = new boolean[]{false};

        bagButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Example: with the bag closed, a press sets the flag true and shows the bag, and
                // a second press sets it false and hides it. Each press also clears the pokemon
                // flag without hiding the party view, so the next pokemon press always shows it.
                baghShown[0] = !baghShown[0];
                pokemonShown[0] = false;
                if (baghShown[0]) {
                    bagArea.show();
                    isBagCurrentlyOpen = true;
                } else {
                    bagArea.hide();
                    isBagCurrentlyOpen = false;
                }
            }
        });

        pokemonButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Flips the party view's flag and resets the bag flag, so a later bag press opens
                // the bag.
                pokemonShown[0] = !pokemonShown[0];
                baghShown[0] = false;
                if (pokemonShown[0]) {
                    pokemonArea.show();
                } else {
                    pokemonArea.hide();
                }
            }
        });

        runButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Until the captcha is passed, a press only opens the captcha window, and only the
                // first time; after that, each press asks the controller to run.
                if (!captchaActionHandler.captchaActionTaken()) {
                    captchaActionHandler.showCaptchaWindowIfNotShownAlready();
                } else {
                    battleController.tryRun();
                }
            }
        });
    }

    /**
     * Disables the attack, party and bag entries first and then the three control buttons;
     * enableButtonsForNextMove enables them again.
     */
    void disableAllButtons() {
        disableAllAttacks();
        diableAllPokemons();
        disableAllItems();

        runButton.disable();
        pokemonButton.disable();
        bagButton.disable();
    }

    void enableButtonsForNextMove() {
        enableAllButtons();
    }

    /**
     * Attack availability comes from activePokemon, so it must already point at the current
     * battler when this runs.
     */
    private void enableAllButtons() {
        enableAllPossibleAttacks();
        enableAllPossiblePokemons();
        enableAllPossibleItems();

        runButton.enable();
        pokemonButton.enable();
        bagButton.enable();
    }

    private void enableAllPossibleItems() {
        bagArea.enableAllPossibleItems();
    }

    private void enableAllPossiblePokemons() {
        pokemonArea.enableAllPossiblePokemons();
    }

    private void enableAllPossibleAttacks() {
        attackArea.enableAllPossibleAttacks(activePokemon.hasPpLeft(), activePokemon.isLockedToMove());
    }

    private void diableAllPokemons() {
        pokemonArea.disableAllButtons();
    }

    private void disableAllAttacks() {
        attackArea.disableAllAttacks();
    }

    private void disableAllItems() {
        bagArea.disableAllItems();
    }

    /**
     * Marks the fainted battler and opens the party view, then clears every lock on the three
     * control buttons before disabling them, so only the party view is left for the required
     * switch; enableButtonsForFaintPokeSwitch enables its entries.
     */
    void disableButtonsAfterOurPokeFaint(PlayerUIBattler ourPokemon) {
        pokemonArea.setPokemonFainted(ourPokemon);
        pokemonArea.show();
        runButton.removeAllLocks();
        bagButton.removeAllLocks();
        pokemonButton.removeAllLocks();

        runButton.disable();
        bagButton.disable();
        pokemonButton.disable();
        pokemonArea.setPokemonRequiredToTrueAndTickTimerIfNeeded();
    }

    /**
     * Same steps as after a faint, except that no battler is marked fainted.
     */
    void disableButtonsAfterOurForceSwitchRequest(UIBattler currentPokemon) {
        pokemonArea.show();
        runButton.removeAllLocks();
        bagButton.removeAllLocks();
        pokemonButton.removeAllLocks();

        runButton.disable();
        bagButton.disable();
        pokemonButton.disable();
        pokemonArea.setPokemonRequiredToTrueAndTickTimerIfNeeded();
    }

    void enableButtonsForFaintPokeSwitch() {
        pokemonArea.enableAllPossiblePokemons();
    }

    void enableButtonsAfterOurPokeSwitchRequest() {
        pokemonArea.enableAllPossiblePokemons();
    }

    /**
     * Unlike updateButtonsAfterSwitchAccept, the previous battler is not marked inactive here;
     * after a faint it was already marked through setPokemonFainted.
     */
    void updateButtonsAfterFaintSwitchAccept(FormChangingUIBattler ourPokemon) {
        activePokemon = ourPokemon;
        pokemonArea.setPokemonActive(activePokemon);

        attackArea.updateAttackAreaTableAfterSwitch(activePokemon);
        disableAllButtons();
    }

    /**
     * Swaps the party view's active marker, rebuilds the attack buttons for the new battler and
     * leaves everything disabled until enableButtonsForNextMove.
     */
    void updateButtonsAfterSwitchAccept(PlayerUIBattler oldPokemon,
                                        FormChangingUIBattler currentPokemon) {
        activePokemon = currentPokemon;
        pokemonArea.setPokemonInactive(oldPokemon);
        pokemonArea.setPokemonActive(activePokemon);

        attackArea.updateAttackAreaTableAfterSwitch(activePokemon);
        disableAllButtons();
    }

    void updatePp() {
        attackArea.updatePp(activePokemon.hasPpLeft(), activePokemon.isLockedToMove());
    }

    void updateItemQuantities() {
        bagArea.updateItemQuantities();
    }

    /**
     * Locks the bag, run and pokemon buttons with the given lock, closes the bag if it is open,
     * hides the party view and then locks the given attack slot.
     */
    void addRampageLock(final NetworkProtocol.NetworkMessage.AttackLock attackLock,
                        int slotNum) {
        bagButton.addLock(attackLock);
        if (isBagCurrentlyOpen) {
            bagArea.hide();
            isBagCurrentlyOpen = false;
        }
        runButton.addLock(attackLock);
        pokemonButton.addLock(attackLock);
        pokemonArea.hide();
        attackArea.addLock(slotNum);
    }

    void addChargeLock(int slotNum) {
        attackArea.addLock(slotNum);
    }

    void removeChargeLock() {
        attackArea.removeChargeLock();
    }

    /**
     * Releases the same lock from the three buttons and frees the attack slot through
     * removeChargeLock; the bag and party views stay closed until they are pressed again.
     */
    void removeRampageLock(NetworkProtocol.NetworkMessage.AttackLock attackLock) {
        bagButton.removeLock(attackLock);
        pokemonButton.removeLock(attackLock);
        runButton.removeLock(attackLock);
        attackArea.removeChargeLock();
    }

    /**
     * A trap lock blocks only switching and running; the bag button is left as it was.
     */
    void addTrapLock() {
        pokemonButton.addLock(NetworkProtocol.NetworkMessage.AttackLock.Trap_Lock);
        runButton.addLock(NetworkProtocol.NetworkMessage.AttackLock.Trap_Lock);
        pokemonArea.hide();
    }

    void removeTrapLock() {
        pokemonButton.removeLock(NetworkProtocol.NetworkMessage.AttackLock.Trap_Lock);
        runButton.removeLock(NetworkProtocol.NetworkMessage.AttackLock.Trap_Lock);
    }

    public void addThroatChopDisableLock(List<Integer> slotNumbersToDisable) {
        attackArea.addThroatChopLock(slotNumbersToDisable);
    }

    public void addPsychicNoiseLock(List<Integer> slotsList) {
        attackArea.addPsychicNoiseLock(slotsList);
    }

    void removeThroatChopLock() {
        attackArea.removeThroatChopLock();
    }

    void removePsychicNoiseLock() {
        attackArea.removePsychicNoiseLock();
    }

    public void addGigatonHammerLock(int slot) {
        attackArea.addGigatonHammerLock(slot);
    }

    void removeGigatonHammerLock() {
        attackArea.removeGigatonHammerLock();
    }

    void addTauntLock(List<Integer> slotNumbersToDisable) {
        attackArea.addTauntLock(slotNumbersToDisable);
    }

    void removeTauntLock() {
        attackArea.removeTauntLock();
    }

    void addTormentLock(int slotNum) {
        attackArea.addTormentLock(slotNum);
    }

    void removeTormentLock() {
        attackArea.removeTormentLock();
    }

    void addChoiceLock(int slotNum) {
        attackArea.addChoiceLock(slotNum);
    }

    void removeChoiceLock() {
        attackArea.removeChoiceLock();
    }

    /**
     * The three counters are created once, and the same instances go to both the attack area and
     * the party area, so a change that either area makes is seen by the other. The per-move
     * counter starts at the first-turn timeout; only the attack area is also given the regular
     * per-move timeout.
     */
    void enableTimerForBattle(final NameAndCountdownTable nameAndCountdownTable, final int battleMoveTimeout, final int fullBattleTimeout, final long battleId,
                              final int battleMoveTimeoutForFirstTurn, final int totalFailureSecondsAllowedBeforeReduction, final int totalStallFailuresAllowed, final int battleMoveTimeoutAfterPenalty) {
        final AtomicInteger fullBattleTimeoutToReduce = new AtomicInteger(fullBattleTimeout);
        final AtomicInteger stallTurnsAllowed = new AtomicInteger(totalStallFailuresAllowed);
        final AtomicInteger perMoveTimeout = new AtomicInteger(battleMoveTimeoutForFirstTurn);
        attackArea.enableTimerForThisBattle(nameAndCountdownTable, perMoveTimeout, fullBattleTimeoutToReduce, battleId, totalFailureSecondsAllowedBeforeReduction, stallTurnsAllowed, battleMoveTimeoutAfterPenalty, battleMoveTimeout);
        pokemonArea.enableTimerForThisBattle(nameAndCountdownTable, perMoveTimeout, fullBattleTimeoutToReduce, battleId, totalFailureSecondsAllowedBeforeReduction, stallTurnsAllowed, battleMoveTimeoutAfterPenalty);
    }

    public void keyPressed(int keycode) {
        // The run key fires a pooled ChangeEvent on the run button, so it goes through the same
        // captcha check as a click. When the run button is disabled, the key falls through to the
        // attack area like any other key.
        if (ClientModule.getInstance(KeyBindingService.class).hasKeyCode(KeyBindingService.CommandType.RUN, keycode) && !runButton.isDisabled()) {
            runButton.fire(Pools.obtain(ChangeListener.ChangeEvent.class));
        } else {
            attackArea.keyPressed(keycode);
        }
    }

    public void addAssaultLock(List<Integer> slotsToLockList) {
        attackArea.addAssaultLock(slotsToLockList);
    }

    /**
     * Stops the scheduled timers in both the party area and the attack area.
     */
    public void cancelSchedules() {
        pokemonArea.cancelSchedule();
        attackArea.cancelSchedule();
    }

    public boolean isBagCurrentlyOpen() {
        return isBagCurrentlyOpen;
    }

    public void toggleAttackButtonPositions(final boolean expandInSingleRow) {
        attackArea.toggleAttackButtonPositions(expandInSingleRow);
    }
}
