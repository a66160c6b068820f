/*
 * Builds and runs the battle move panel: four attack buttons, a row of mechanic toggles and, in
 * timed battles, a countdown that ticks once per second. Every button shares this object's click
 * gate and its pending mega evolution flag, so enabling, disabling and the timer all reach the
 * buttons through those two values. Lock methods pass status effects on to single buttons, and
 * some then recheck whether every move is disabled. In a timed battle, enableTimerForThisBattle
 * must run first; after that, each enable or switch restarts the countdown, and each disable stops
 * it and decides whether the turn was a stall.
 */
package com.jalvera.game.client.ui.dialogs.battle.sub.attack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.Timer;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.battle.BattleController;
import com.jalvera.game.client.battle.FormChangingUIBattler;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.battle.BattleControlTable;
import com.jalvera.game.client.ui.dialogs.battle.LogsTable;
import com.jalvera.game.client.ui.dialogs.battle.NameAndCountdownTable;
import com.jalvera.game.client.ui.dialogs.battle.V2BattleAtlas;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class AttackArea {
	/**
	 * Chooses the layout. True puts the four moves in one row with the mechanics beside them;
	 * false stacks two rows of two with the mechanics underneath.
	 */
	private boolean expandInSingleRow = false;
	private final VisTable tableForAttackButtons;
	/**
	 * Holds four buttons once the constructor finishes. Slots past the Pokemon's known moves hold
	 * "None" placeholders, so callers can index 0 to 3 without null checks.
	 */
	private final AttackButton[] attacks;
	private final BattleController battleController;
	private FormChangingUIBattler ourPokemon;
	/**
	 * Pending mega evolution choice, handed to every move button. Each rebuild of the panel resets
	 * it to false.
	 */
	private final MutableBoolean isMegaEvolutionChecked = new MutableBoolean();
	private final BattleControlTable.CaptchaActionHandler captchaActionHandler;
	/**
	 * Click gate shared with every move button and the timer task. The timer sends its timeout
	 * message only if it is the one that flips this from true to false.
	 */
	private final AtomicBoolean canClickOnMoves;
	private final KeyBindingService keyBindingService;
	private final LogsTable logsTable;
	/**
	 * The first disableAllAttacks in a timed battle clears this, and at that point the opening
	 * move timeout is replaced by the default one.
	 */
	private boolean isFirstTurn = true;
	private NameAndCountdownTable nameAndCountdownTable;
	/**
	 * Should contain the battle id of the battle
	 */
	private long battleId;
	/**
	 * Stores the duration that a turn takes for a player.
	 * If no move is selected before it runs out, a disconnect request is sent.
	 */
	private AtomicInteger battleMoveTimeout;
	/**
	 * Move timeout applied once stalling mode has triggered.
	 */
	private int battleMoveTimeoutAfterPenalty;
	/**
	 * The battle move timeout default
	 */
	private int defaultBattleMoveTimeout;
	/**
	 * Duration of battle.
	 * If battle goes over that duration, a disconnect request is sent.
	 */
	private AtomicInteger fullBattleTimeout;
	/**
	 * If battle is a timed battle
	 */
	private boolean isTimedBattle;
	/**
	 * Task that runs every second for the turn counter.
	 */
	private Timer.Task schedule;
	/**
	 * Stall turns allowed before the move timeout is reduced.
	 */
	private AtomicInteger totalStallTurnsAllowedBeforeReduction;
	/**
	 * A move picked with this many seconds or fewer left counts as a stall turn.
	 */
	private int secondsToBeLeftBeforeAttackForAMoveToBeConsideredNonStalling;
	/**
	 * Seconds elapsed in the current turn, updated every timer tick.
	 */
	private final AtomicInteger currentTurnTimeTaken = new AtomicInteger();
	/**
	 * Turns true, if stalling reduction has already triggered
	 */
	private boolean hasStallingModeTriggered;

	public AttackArea(FormChangingUIBattler ourPokemon,
	                  BattleController battleController,
	                  BattleControlTable.CaptchaActionHandler captchaActionHandler,
	                  LogsTable logsTable,
	                  VisTable tableForAttackButtons,
	                  boolean initialExpandInSingleRow) {
		this.ourPokemon = ourPokemon;
		this.captchaActionHandler = captchaActionHandler;
		this.logsTable = logsTable;
		this.tableForAttackButtons = tableForAttackButtons;
		attacks = new AttackButton[4];
		this.battleController = battleController;
		canClickOnMoves = new AtomicBoolean(true);
		keyBindingService = ClientModule.getInstance(KeyBindingService.class);
		expandInSingleRow = initialExpandInSingleRow;
		// The buttons must exist before layout, because refreshAttackPanel adds attacks[0] to
		// attacks[3] directly. canClickOnMoves is created above for the same reason, since each
		// button receives it.
		createAttackButtons(ourPokemon, battleController, captchaActionHandler);
		refreshAttackPanel();
	}


	/**
	 * Refreshes the attack panel, and then re-adds the elements to the table.
	 * This SHOULD be called whenever any modifications are made.
	 */
	private void refreshAttackPanel() {
		// Rebuilds the whole layout from scratch on each call, so toggling the layout or switching
		// Pokemon leaves no stale widgets in the host table.
		tableForAttackButtons.clear();

		VisTable root = new VisTable();

		//TODO: this needs a better name than "attack"
		VisTable attackButtonTable = new VisTable();
		attackButtonTable.defaults().pad(2f);

		//TODO: this needs a better name than "attack"
		VisTable otherBattleFunctionTable = new VisTable();
		otherBattleFunctionTable.defaults().pad(4f, 12f, 4f, 12f);


		// For example, with expandInSingleRow false, slots 0 and 1 sit above slots 2 and 3, and
		// the root row is ended so later content goes below.
		if (expandInSingleRow) {
			attackButtonTable.add(attacks[0], attacks[1], attacks[2], attacks[3]);
			root.add(attackButtonTable);
		} else {
			attackButtonTable.add(attacks[0], attacks[1]).row();
			attackButtonTable.add(attacks[2], attacks[3]).row();
			root.add(attackButtonTable).row();
		}

		// A new mega button is made on every refresh, which also clears isMegaEvolutionChecked.
		// Only the mega button can become active; cancel and the two locked icons come from
		// getEmptyMechanicButton and stay disabled.
		VisImageButton getMegaEvolutionButton = getMegaEvolutionButton();
		VisImageButton cancelButton = getEmptyMechanicButton("icon_mechanics_cancel");
		VisImageButton terra = getEmptyMechanicButton("icon_locked");
		VisImageButton zMove = getEmptyMechanicButton("icon_locked");

		if (expandInSingleRow) {
			otherBattleFunctionTable.add(new Container(getMegaEvolutionButton)).growX();
			otherBattleFunctionTable.add(new Container(cancelButton)).growX();
			otherBattleFunctionTable.add(new Container(terra)).growX();
			otherBattleFunctionTable.add(new Container(zMove)).growX();
		} else {
			// Without this row break, the mechanics would sit to the right of the stacked buttons
			// instead of below them.
			root.row();
			otherBattleFunctionTable.add(new Container(getMegaEvolutionButton)).growX();
			otherBattleFunctionTable.add(new Container(cancelButton)).growX();
			otherBattleFunctionTable.add(new Container(terra)).growX();
			otherBattleFunctionTable.add(new Container(zMove)).growX();
		}

		root.add(otherBattleFunctionTable).height(60f);
		root.bottom();


		// Both layouts pin the root to the bottom at a fixed height of 200; only the stacked
		// layout is also pushed to the right edge.
		if (expandInSingleRow) {
			tableForAttackButtons.add(root).expand().bottom().height(200f);
		} else {
			tableForAttackButtons.add(root).expand().bottom().right().height(200f);
		}
	}

	/**
	 * Builds a disabled, greyed-out placeholder button for a mechanic.
	 *
	 * @param mechanicName the name of the mechanic being displayed.
	 * @return disabled {@link VisImageButton} to put in the array of mechanics.
	 */
	private VisImageButton getEmptyMechanicButton(String mechanicName) {
		// The grey tint on the image, not the button style, is what marks the mechanic as
		// unavailable.
		VisImageButton checkBox = new VisImageButton(V2BattleAtlas.getMechanicsButtonStyle());

		VisImage image = new VisImage(V2BattleAtlas.getRegion(mechanicName));
		image.setColor(Color.GRAY);

		checkBox.add(image);
		checkBox.setChecked(false);
		checkBox.setDisabled(true);
		return checkBox;
	}

	/**
	 * Returns a toggle whose checked state feeds isMegaEvolutionChecked. It is live only while the
	 * current Pokemon can mega evolve; otherwise it starts disabled and grey.
	 */
	private VisImageButton getMegaEvolutionButton() {
		VisImageButton checkBox = new VisImageButton(V2BattleAtlas.getMechanicsButtonStyle());
		VisImage iconMechanicsMega = new VisImage(V2BattleAtlas.getRegion("icon_mechanics_mega"));

		checkBox.add(iconMechanicsMega);
		checkBox.setChecked(false);
		isMegaEvolutionChecked.setValue(false);
		if (ourPokemon.canMegaEvolve()) {
			checkBox.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					isMegaEvolutionChecked.setValue(checkBox.isChecked());
					if (checkBox.isChecked()) {
						iconMechanicsMega.setColor(Color.WHITE);
					}
				}
			});
			// On a form change, the toggle is locked and greyed and any pending choice is cleared,
			// so the next move does not read a stale true from the shared flag.
			ourPokemon.registerFormChangeListener(() -> {
				checkBox.setDisabled(true);
				iconMechanicsMega.setColor(Color.GRAY);
				isMegaEvolutionChecked.setValue(false);
			});
			UIUtils.setInformationToolTip(LocaleService.COMMON.get("mega_evolve_question"), checkBox);
		} else {
			checkBox.setDisabled(true);
			iconMechanicsMega.setColor(Color.GRAY);
		}

		return checkBox;
	}

	/**
	 * Disables all attack buttons and, in timed battles, stops the turn timer and tracks stalling.
	 */
	public void disableAllAttacks() {
		// Because the click gate closes first, a timer tick that runs after this point cannot send
		// a move timeout disconnect.
		canClickOnMoves.set(false);
		attacks[0].setDisabled(true);
		attacks[1].setDisabled(true);
		attacks[2].setDisabled(true);
		attacks[3].setDisabled(true);
		if (isTimedBattle) {
			// Stopping the countdown freezes currentTurnTimeTaken at the seconds used this turn,
			// which the stall check below reads.
			schedule.cancel();
			nameAndCountdownTable.showUpdatedMoveTime(battleMoveTimeout.get(), fullBattleTimeout.get());

			if (isTimedBattle) {
				if (!hasStallingModeTriggered) {
					// A turn counts as a stall when the time left is at most the threshold. For
					// example, with a 30 second timeout, a threshold of 5 and 26 seconds used, 4
					// seconds remain, so the turn is logged and one allowance is spent. When the
					// allowance reaches zero, the penalty timeout replaces the normal one and the
					// flag stops any further counting.
					if (battleMoveTimeout.get() - currentTurnTimeTaken.get() <= secondsToBeLeftBeforeAttackForAMoveToBeConsideredNonStalling) {
						logsTable.appendText(LocaleService.COMMON.get("stall_turn", currentTurnTimeTaken.get()), Color.RED.toString());
						totalStallTurnsAllowedBeforeReduction.decrementAndGet();
						if (totalStallTurnsAllowedBeforeReduction.get() <= 0) {
							battleMoveTimeout.set(battleMoveTimeoutAfterPenalty);
							hasStallingModeTriggered = true;
						}
					}
				}
				// This runs after the stall check, so the first turn is judged against the timeout
				// the battle started with, and only then does the default take over.
				if (isFirstTurn) {
					isFirstTurn = false;
					battleMoveTimeout.set(defaultBattleMoveTimeout);
				}
			}
		}
	}

	/**
	 * Each bound key fires a pooled change event at its button, just as a click would. Disabled
	 * buttons are skipped, and a key bound to several move commands fires each of those buttons.
	 */
	public void keyPressed(int keycode) {
		if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.MOVE_1, keycode) && attacks[0] != null) {
			if (!attacks[0].isDisabled()) {
				attacks[0].fire(Pools.obtain(ChangeListener.ChangeEvent.class));
			}
		}
		if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.MOVE_2, keycode) && attacks[1] != null) {
			if (!attacks[1].isDisabled()) {
				attacks[1].fire(Pools.obtain(ChangeListener.ChangeEvent.class));
			}
		}
		if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.MOVE_3, keycode) && attacks[2] != null) {
			if (!attacks[2].isDisabled()) {
				attacks[2].fire(Pools.obtain(ChangeListener.ChangeEvent.class));
			}
		}
		if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.MOVE_4, keycode) && attacks[3] != null) {
			if (!attacks[3].isDisabled()) {
				attacks[3].fire(Pools.obtain(ChangeListener.ChangeEvent.class));
			}
		}

	}

	/**
	 * Each button decides for itself whether it can enable. handleLocks must follow so the buttons
	 * learn whether all four ended up disabled. In a timed battle this also starts a fresh turn
	 * countdown.
	 */
	public void enableAllPossibleAttacks(boolean hasPp, boolean isLockedToMove) {
		canClickOnMoves.set(true);
		attacks[0].enableIfPossible(hasPp);
		attacks[1].enableIfPossible(hasPp);
		attacks[2].enableIfPossible(hasPp);
		attacks[3].enableIfPossible(hasPp);
		handleLocks();

		if (isTimedBattle) {
			nameAndCountdownTable.showUpdatedMoveTime(battleMoveTimeout.get(), fullBattleTimeout.get());
			startTimer();
		}
	}

	/**
	 * First finds whether every button is disabled, then passes that one answer to each button, so
	 * all four handle the fully locked case the same way.
	 */
	private void handleLocks() {
		boolean areAllMovesDisabled = true;
		for (AttackButton attack : attacks) {
			if (!attack.isDisabled()) {
				areAllMovesDisabled = false;
				break;
			}
		}

		for (AttackButton x : attacks) {
			x.handleLocks(areAllMovesDisabled);
		}
	}

	/**
	 * Rebuilds the buttons and layout for the incoming Pokemon and restarts the countdown with
	 * zero seconds used. Only after that does it reopen the click gate.
	 */
	public void updateAttackAreaTableAfterSwitch(FormChangingUIBattler newPokemon) {
		ourPokemon = newPokemon;
		createAttackButtons(newPokemon, battleController, captchaActionHandler);
		refreshAttackPanel();
		if (isTimedBattle) {
			nameAndCountdownTable.showUpdatedMoveTime(battleMoveTimeout.get(), fullBattleTimeout.get());
			startTimer();
		}
		canClickOnMoves.set(true);
	}

	/**
	 * Passes both flags to every button, and each button refreshes its own PP and name.
	 */
	public void updatePp(boolean hasPp, boolean isLockedToMove) {
		attacks[0].updatePpAndNameIfPossible(hasPp, isLockedToMove);
		attacks[1].updatePpAndNameIfPossible(hasPp, isLockedToMove);
		attacks[2].updatePpAndNameIfPossible(hasPp, isLockedToMove);
		attacks[3].updatePpAndNameIfPossible(hasPp, isLockedToMove);
	}

	/**
	 * Locks the attacks to the given slot, adding a charge lock to all other slots.
	 *
	 * @param slotNum The slot num that should be locked to.
	 */
	public void addLock(int slotNum) {
		// Matches on each button's slot number, not its array position. The matching button is
		// marked as locked to its move, and every other button gets a charge lock.
		for (AttackButton attack : attacks) {
			if (attack.getSlotNum() != slotNum) {
				attack.addChargeDisableLock();
			} else {
				attack.setLockedToThisMove(true);
			}
		}
	}

	public void removeChargeLock() {
		for (AttackButton attack : attacks) {
			attack.removeChargeDisableLock();
			attack.setLockedToThisMove(false);
		}
	}

	/**
	 * Torment and choice locks block every slot except slotNum, matched by slot number. Unlike
	 * addLock, the kept slot gets no mark of its own.
	 */
	public void addTormentLock(int slotNum) {
		for (AttackButton attachButton : attacks) {
			if (attachButton.getSlotNum() != slotNum) {
				attachButton.addTormentDisableLock();
			}
		}
	}

	public void removeTormentLock() {
		for (AttackButton attachButton : attacks) {
			attachButton.removeTormentDisableLock();
		}
	}

	public void addChoiceLock(int slotNum) {
		for (AttackButton attachButton : attacks) {
			if (attachButton.getSlotNum() != slotNum) {
				attachButton.addChoiceDisableLock();
			}
		}
	}

	public void removeChoiceLock() {
		for (AttackButton attachButton : attacks) {
			attachButton.removeChoiceDisableLock();
		}
	}

	/**
	 * Taunt, throat chop and psychic noise locks index the array directly, so each entry must be 0
	 * to 3 or an ArrayIndexOutOfBoundsException is thrown. An empty list adds nothing.
	 */
	public void addTauntLock(List<Integer> slotNumbersToDisable) {
		for (int slot : slotNumbersToDisable) {
			attacks[slot].addTauntDisableLock();
		}
	}

	public void addThroatChopLock(List<Integer> slotNumbersToDisable) {
		for (int slot : slotNumbersToDisable) {
			attacks[slot].addThroatChopLock();
		}
	}

	public void addPsychicNoiseLock(List<Integer> slotsList) {
		for (int slot : slotsList) {
			attacks[slot].addPsychicNoiseLock();
		}
	}

	public void removePsychicNoiseLock() {
		for (AttackButton attack : attacks) {
			attack.removePsychicNoiseLock();
		}
	}

	/**
	 * The same 0 to 3 array range applies to this single slot.
	 */
	public void addGigatonHammerLock(int slot) {
		attacks[slot].addGigatonHammerLock();
	}

	public void removeGigatonHammerLock() {
		for (AttackButton attack : attacks) {
			attack.removeGigatonHammerLock();
		}
	}

	public void removeTauntLock() {
		for (AttackButton attack : attacks) {
			attack.removeTauntDisableLock();
		}
	}

	public void removeThroatChopLock() {
		for (AttackButton attack : attacks) {
			attack.removeThroatChopLock();
		}
	}

	/**
	 * Unlike the other add methods, this one rechecks straight away whether all four moves are now
	 * disabled, using the same test as handleLocks.
	 */
	public void addAssaultLock(List<Integer> slotsToLockList) {
		for (int slot : slotsToLockList) {
			this.attacks[slot].addAssaultLock();
		}

		boolean areAllMovesDisabled = true;
		for (AttackButton button : attacks) {
			if (!button.isDisabled()) {
				areAllMovesDisabled = false;
				break;
			}
		}

		for (AttackButton button : attacks) {
			button.handleLocks(areAllMovesDisabled);
		}
	}

	/**
	 * Stores the timing rules and keeps the caller's AtomicInteger objects themselves. Decrements
	 * and resets made here, such as spent stall allowances or the penalty timeout, therefore
	 * change the caller's counters too.
	 */
	public void enableTimerForThisBattle(NameAndCountdownTable pokemonTable, AtomicInteger battleMoveTimeout,
	                                     AtomicInteger fullBattleTimeout, long battleId,
	                                     int secondsToBeLeftBeforeAttackForAMoveToBeConsideredNonStalling,
	                                     AtomicInteger totalFailuresAllowed, int battleMoveTimeoutAfterPenalty,
										 int defaultBattleMoveTimeout) {
		this.battleId = battleId;
		this.secondsToBeLeftBeforeAttackForAMoveToBeConsideredNonStalling = secondsToBeLeftBeforeAttackForAMoveToBeConsideredNonStalling;
		this.totalStallTurnsAllowedBeforeReduction = totalFailuresAllowed;
		this.battleMoveTimeoutAfterPenalty = battleMoveTimeoutAfterPenalty;

		isTimedBattle = true;
		nameAndCountdownTable = pokemonTable;
		this.defaultBattleMoveTimeout = defaultBattleMoveTimeout;
		this.battleMoveTimeout = battleMoveTimeout;
		this.fullBattleTimeout = fullBattleTimeout;
		// This must run before startTimer and before any timed path, because those paths use
		// nameAndCountdownTable and the timeout counters set above.
		pokemonTable.showTimerLabel(battleMoveTimeout.get(), fullBattleTimeout);

		startTimer();
	}

	private void startTimer() {
		// Cancelling any earlier task keeps a single countdown running; otherwise two tasks would
		// each decrement fullBattleTimeout every second.
		if (schedule != null) {
			schedule.cancel();
		}
		// count is per turn and restarts at zero here, while fullBattleTimeout keeps falling
		// across turns.
		AtomicInteger count = new AtomicInteger(0);
		currentTurnTimeTaken.set(0);
		Timer.Task task = new Timer.Task() {
			@Override
			public void run() {
				int current = count.incrementAndGet();
				int fullBattleTimeoutLeft = fullBattleTimeout.decrementAndGet();
				if (fullBattleTimeoutLeft <= 0) {
					ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getClientDisconnectRequestDueToEntireBattleTimerDebugMessage(battleId));
					schedule.cancel();
				}

				// With a 30 second timeout, ticks 1 to 29 show 29 down to 1 second left, and tick
				// 30 shows 0 and stops the task.
				if (current >= battleMoveTimeout.get()) {
					nameAndCountdownTable.showUpdatedMoveTime(0, fullBattleTimeout.get());
					schedule.cancel();
					// Sends the move timeout disconnect only if this tick is the one that closes
					// the click gate. If a move was already chosen, or the gate is already closed,
					// nothing is sent.
					if (canClickOnMoves.compareAndSet(true, false)) {
						ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getClientDisconnectedDueToMoveSelectTimerDebugMessage(battleId));
					}
				} else {
					nameAndCountdownTable.showUpdatedMoveTime(battleMoveTimeout.get() - current, fullBattleTimeout.get());
				}

				currentTurnTimeTaken.set(current);
			}
		};
		// The task first runs after one second and then every second after that. The repeat count
		// is taken from the move timeout, but the check above is what actually ends the turn.
		schedule = Timer.schedule(task, 1f, 1f, battleMoveTimeout.get());
	}

	/**
	 * Does nothing if no timer was ever started.
	 */
	public void cancelSchedule() {
		if (schedule != null) {
			schedule.cancel();
		}
	}

	private void createAttackButtons(FormChangingUIBattler ourPokemon,
	                                 BattleController battleController,
	                                 BattleControlTable.CaptchaActionHandler captchaActionHandler) {
		for (int i = 0; i < 4; ++i) {
			// Moves beyond the list size get a "None" button with no move or controller, so a
			// Pokemon with two moves still fills all four slots.
			if (i >= ourPokemon.getMoves().size()) {
				attacks[i] = new AttackButton("None", canClickOnMoves, captchaActionHandler);
			} else {
				PokemonMove move = ourPokemon.getMoves().get(i);
				attacks[i] = new AttackButton(move.getSlotNum(), move, battleController, ourPokemon.hasPpLeft(),
						canClickOnMoves, isMegaEvolutionChecked, captchaActionHandler);
			}
		}
	}

	//TODO: Implement this.
	public void show() {

	}

	/**
	 * Stores the new layout and rebuilds at once. As with any refresh, this also clears a pending
	 * mega choice.
	 */
	public void toggleAttackButtonPositions(boolean expandInSingleRow) {
		this.expandInSingleRow = expandInSingleRow;
		refreshAttackPanel();
	}

}
