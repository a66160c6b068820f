/*
 * Turns server battle messages into client-side battle state and battle log output, and sends the
 * player's battle choices (moves, switches, items) to the server over TCP. Each handler updates
 * one or both active battlers, currentPokemon for our side and oppositePokemon for the opponent,
 * then asks battleDialog to log text, play animations and refresh HP, PP and status widgets. Our
 * party is wrapped once at construction into battlers indexed by database ID, and every switch
 * takes the new active battler from that index. currSwitchType carries state from a server switch
 * request, through the player's choice, to the server's acceptance, and turnNumber counts
 * completed turns for the log.
 */
package com.jalvera.game.client.battle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.LongMap;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.*;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.GigatonHammerLockMessage;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.MoveListDataWrapper;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.Pokemon;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.battle.BattleDialogInterface;
import com.jalvera.game.client.ui.dialogs.battle.BattleFieldTextOverlayTableKt;
import com.jalvera.game.client.ui.dialogs.battle.MoveEffectiveness;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.game.client.util.Function;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.helpers.MessageFormatter;

import static com.jalvera.game.client.entity.pokemon.enums.StatusEffect.getStatusEffect;
import static com.jalvera.game.client.injector.ClientModule.getSoundManager;

/**
 * Subclasses must implement tryRun, handleFleeSuccessMessage and
 * canCatchingThisPokemonBreakShinyTrackerIfAny. Several shared handlers also branch on whether the
 * instance is a WildBattleController or an NPCBattleController, so a new subclass gets the default
 * branch of each of those checks.
 */
public abstract class BattleController {

    /**
     * Sentinel sent and received in place of a move slot number to mean Struggle. useMove sends it
     * when the active battler has no PP left and is not locked to a move, and the hit and miss
     * handlers test for it before looking up a move slot, since Struggle is held on the battler
     * rather than in a slot.
     */
    private static final int STRUGGLE_MOVE_ID = -1;

    /**
     * Item table fetched from the main asset loader during static initialisation, so that asset
     * must already be loaded before this class is first touched. It turns item IDs into names for
     * drop, consume, knock-off and item tick messages.
     */
    private static final ItemDataWrapper ITEM_LIST = ClientModule.getInjector()
            .getMainAssetLoader().get("assets/data/items.csv", ItemDataWrapper.class);

    /**
     * Move table used for the opponent's moves, which arrive as move-list IDs rather than our slot
     * numbers. It supplies both the translated name for the log and the English name that the
     * dialog animations are keyed on.
     */
    protected static final MoveListDataWrapper MOVE_LIST = ClientModule.getInjector()
            .getMainAssetLoader().get("assets/data/moves.json", MoveListDataWrapper.class);

    /**
     * Client preferences, read in this class only for the catch-animation toggle in
     * showCatchAnimation.
     */
    private static final Preferences PREFERENCES = Gdx.app.getPreferences("PokemonBlazeOnline");

    /**
     * Shared factory for every outgoing battle request; it builds the move, item, switch and
     * battle-screen-closed messages.
     */
    protected static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);

    /**
     * Shared network service; every outgoing battle request in this class goes through its
     * sendTcp.
     */
    protected static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);

    /**
     * Default level provider used when the constructor receives no level function: each party
     * member battles at its own level.
     */
    private static final Function<OurPokemon, Integer> BATTLE_FUNCTION = new Function<OurPokemon, Integer>() {
        @Override
        public Integer apply(OurPokemon ourPokemon) {
            return ourPokemon.getLevel();
        }
    };

    /**
     * Not assigned anywhere in this class, so it must be set before any handler runs. Only
     * forceEndBattle and handleDynamaxHpUpdateMessage check it for null; every other handler
     * dereferences it directly.
     */
    protected BattleDialogInterface battleDialog;

    /**
     * Our active battler. Every assignment in this class takes it from battlingPartyByDatabaseId,
     * so it is the same object held there, and HP or status changed on it remain when that Pokémon
     * is later switched back in.
     */
    protected FormChangingUIBattler currentPokemon;

    /**
     * The opponent's active battler, replaced by a new OpponentUIBattler each time the enemy
     * switches, so nothing on the old one carries over.
     */
    protected UIBattler oppositePokemon;

    /**
     * Index of battlingParty by database ID, filled once during construction. Switches and
     * map-expedition messages look battlers up here; an ID with no entry gives null from
     * LongMap.get, and the callers use the result without checking.
     */
    protected final LongMap<FormChangingUIBattler> battlingPartyByDatabaseId = new LongMap<>();

    protected final String enemyName;

    protected final OurPlayer ourPlayer;

    protected final VisTable root;

    /**
     * Switch mode: Move_Switch by default, Faint_Switch after handleFaintSwitchRequest and
     * Attack_Switch after handleAttackSwitchRequest. trySwitchPokemon sends it with the chosen
     * slot, and handleSwitchAccept chooses its branch from it and then resets it to Move_Switch.
     */
    private SwitchType currSwitchType;

    /**
     * Count of completed turns, starting at 0 and incremented by enableButtonsForNextMove before
     * it is printed.
     */
    private int turnNumber;

    /**
     * Toast display bound to the stage given at construction; used here only to announce item
     * drops.
     */
    private final Toaster toaster;

    private final InBattleMegaEvolutionHandler inBattleMegaEvolutionHandler;

    /**
     * Our party wrapped as battlers in party order, built once in the constructor and never
     * rebuilt, so later party changes outside the battle are not reflected here.
     */
    protected final Array<FormChangingUIBattler> battlingParty;

    /**
     * ourPlayer must be assigned before createBattlingParty runs, because that method reads the
     * player's party; battlingPartyByDatabaseId is already set by its field initialiser at that
     * point. The mega-evolution handler is created first as well, since the battlers' callbacks
     * call it. A null battleLevelFunction falls back to BATTLE_FUNCTION, and battleDialog is left
     * unset here.
     */
    BattleController(final String enemyName, final OurPlayer ourPlayer, final VisTable root, final Stage stage,
                     final List<PossibleMegaEvolution> message, final Function<OurPokemon, Integer> battleLevelFunction) {
        this.enemyName = enemyName;
        this.ourPlayer = ourPlayer;
        this.root = root;
        this.currSwitchType = SwitchType.Move_Switch;
        this.turnNumber = 0;
        this.toaster = Toaster.getInstance(stage);
        this.inBattleMegaEvolutionHandler = new InBattleMegaEvolutionHandler(message);
        this.battlingParty = createBattlingParty(battleLevelFunction);
    }

    @SuppressWarnings("Convert2Lambda")
    private Array<FormChangingUIBattler> createBattlingParty(Function<OurPokemon, Integer> battleLevelFunction) {
        // A null function selects the own-level default, so callers can pass null for ordinary
        // battles.
        if (battleLevelFunction == null) {
            battleLevelFunction = BATTLE_FUNCTION;
        }

        final Array<FormChangingUIBattler> battlingParty = new Array<>();
        for (final OurPokemon ourPokemon : ourPlayer.getParty()) {
            // Each battler gets a callback that asks the mega-evolution handler about the database
            // ID it is given, so the check is made each time the battler invokes it rather than
            // once at construction. The battle level comes from the chosen level function applied
            // to that party member.
            final DefaultPlayerBattler defaultPlayerBattler = new DefaultPlayerBattler(ourPokemon, new Function1<Long, Boolean>() {
                @Override
                public Boolean invoke(final Long databaseId) {
                    return canMegaEvolve(databaseId);
                }
            }, battleLevelFunction.apply(ourPokemon));
            battlingParty.add(defaultPlayerBattler);
        }

        // The index is filled after the array is complete. If two party members shared a database
        // ID, the later one would replace the earlier in the map while both stayed in the array.
        for (final FormChangingUIBattler uiBattler : battlingParty) {
            this.battlingPartyByDatabaseId.put(uiBattler.getDatabaseId(), uiBattler);
        }

        return battlingParty;
    }

    /**
     * Maps a party slot to the player's OurPokemon and then, by its database ID, to the matching
     * battler. It uses the player passed in rather than the field; an unknown database ID leaves
     * currentPokemon null.
     */
    void setCurrentPokemon(final OurPlayer ourPlayer, final int slotNumber) {
        final OurPokemon pokemonToSwitchIn = ourPlayer.getPokemonByPartyNumber(slotNumber);
        currentPokemon = battlingPartyByDatabaseId.get(pokemonToSwitchIn.getDatabaseId());
    }

    /**
     * Delegates to the handler built from the constructor's list of possible mega evolutions; this
     * is the method the battlers' callbacks reach.
     */
    private boolean canMegaEvolve(final long databaseId) {
        return inBattleMegaEvolutionHandler.isMegaEvolutionPossible(databaseId);
    }

    /*move */
    public void useMove(final int slotNumber, final boolean wantsToMegaEvolve) {
        // Buttons are disabled before the request is sent; they come back through
        // enableButtonsForNextMove or the faint and switch request handlers once the server
        // answers.
        battleDialog.disableAllButtons();
        // Slot choice: with PP left, or while locked to a move by handleLock, the chosen slot is
        // sent; otherwise STRUGGLE_MOVE_ID replaces it. Example: no PP and no lock, so clicking
        // slot 2 still sends -1 with MoveType.ATTACK and the mega-evolution flag unchanged.
        if (currentPokemon.hasPpLeft()) {
            NETWORK_SERVICE
                    .sendTcp(MESSAGE_FACTORY.getBattleMoveMessage(slotNumber, MoveType.ATTACK, wantsToMegaEvolve));
        } else {
            if (currentPokemon.isLockedToMove()) {
                NETWORK_SERVICE
                        .sendTcp(MESSAGE_FACTORY.getBattleMoveMessage(slotNumber, MoveType.ATTACK, wantsToMegaEvolve));
            } else {
                NETWORK_SERVICE
                        .sendTcp(MESSAGE_FACTORY.getBattleMoveMessage(STRUGGLE_MOVE_ID, MoveType.ATTACK, wantsToMegaEvolve));
            }
        }
    }

    /*switch pokemon */
    public void trySwitchPokemon(final int slotNum) {
        battleDialog.disableAllButtons();
        // Both branches send the current switch type with the slot; the mode itself only returns
        // to Move_Switch when handleSwitchAccept runs.
        if (currSwitchType == SwitchType.Faint_Switch) {
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getSwitchMessage(currSwitchType, slotNum));
            currSwitchType = SwitchType.Faint_Switch;
        } else {
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getSwitchMessage(currSwitchType, slotNum));
        }
    }

    public void tryUseItem(final int itemId, final ItemType itemType) {
        // Wild battles accept poke balls and medicine, NPC battles only medicine. Any other item
        // type or controller type sends nothing and leaves the buttons enabled. The request
        // carries the item ID and the active battler's party number.
        if (this instanceof WildBattleController && (itemType == ItemType.POKEBALLS || itemType == ItemType.MEDICINE)) {
            battleDialog.disableAllButtons();
            NETWORK_SERVICE.sendTcp(
                    MESSAGE_FACTORY.getBattleMoveMessage(itemId, currentPokemon.getPartyNumber(), MoveType.ITEM));
        }
        if (this instanceof NPCBattleController && itemType == ItemType.MEDICINE) {
            battleDialog.disableAllButtons();
            NETWORK_SERVICE.sendTcp(
                    MESSAGE_FACTORY.getBattleMoveMessage(itemId, currentPokemon.getPartyNumber(), MoveType.ITEM));
        }
    }

    /**
     * Future Sight landing on the opponent. HP falls only when the target is the Pokémon itself;
     * any substitute target logs that the substitute took the hit, and one that faded this turn is
     * also removed from view. No_Effect suppresses the animation, and None suppresses the
     * effectiveness line.
     */
    public void handleFutureSightDamageMessageOpp(final NetworkMessage.FutureSightDamageOppMessage message) {
        if (message.getHpLostTarget() == HPLostTarget.TARGET_POKEMON) {
            oppositePokemon.decreaseHp(message.getDamage());
        }
        battleDialog.addBattleMessage(BattleMessages.FUTURE_SIGHT.getFormattedString(oppositePokemon.getTranslatedName()));
        if (message.getIsCritical())
            battleDialog.addBattleMessage(BattleMessages.CRITICAL_HIT.getFormattedString());

        if (message.getEffectiveNess() != Effectiveness.No_Effect) {
            // Drawn as our side attacking, since the damage lands on the opponent.
            battleDialog.addOurSideAttackedUsingAnimation("Future Sight", getMoveEffectiveness(message.getEffectiveNess()));
        }
        if (message.getEffectiveNess() != Effectiveness.None)
            battleDialog.addBattleMessage(BattleMessages.EFFECTIVENESS
                    .getFormattedString(BattleEffectiveness.getMessageFromEffectiveness(message.getEffectiveNess())));
        // Any target other than the Pokémon, including the faded case, counts as a substitute hit
        // here, so a fading substitute logs both the hit and the fade.
        if (message.getHpLostTarget() != HPLostTarget.TARGET_POKEMON) {
            battleDialog.addBattleMessage(
                    BattleMessages.SUBSTITUTE_TOOK_DAMAGE.getFormattedString(oppositePokemon.getTranslatedName()));
        }
        if (message.getHpLostTarget() == HPLostTarget.TARGET_SUBSTITUTE_BUT_FADED_THIS_TURN) {
            battleDialog.addBattleMessage(
                    BattleMessages.SUBSTITUTE_FADED.getFormattedString(oppositePokemon.getTranslatedName()));
            battleDialog.removeOppPokemonSubstitute();
        }
        battleDialog.updateOpponentPokemonHp();
    }


    /**
     * Mirror of the opponent version for our battler: the opponent-side animation plays, our
     * substitute is removed when it fades, and our HP bar is refreshed last.
     */
    public void handleFutureSightDamageMessageOur(final NetworkMessage.FutureSightDamageOurMessage message) {
        if (message.getHpLostTarget() == HPLostTarget.TARGET_POKEMON) {
            currentPokemon.decreaseHp(message.getDamage());
        }
        battleDialog.addBattleMessage(
                BattleMessages.FUTURE_SIGHT.getFormattedString(currentPokemon.getTranslatedName()));
        if (message.getIsCritical())
            battleDialog.addBattleMessage(BattleMessages.CRITICAL_HIT.getFormattedString());

        if (message.getEffectiveNess() != Effectiveness.No_Effect) {
            battleDialog.addOpponentAttackedUsingAnimation("Future Sight",
                    getMoveEffectiveness(message.getEffectiveNess()));
        }
        if (message.getEffectiveNess() != Effectiveness.None)
            battleDialog.addBattleMessage(BattleMessages.EFFECTIVENESS
                    .getFormattedString(BattleEffectiveness.getMessageFromEffectiveness(message.getEffectiveNess())));
        if (message.getHpLostTarget() != HPLostTarget.TARGET_POKEMON) {
            battleDialog.addBattleMessage(
                    BattleMessages.SUBSTITUTE_TOOK_DAMAGE.getFormattedString(currentPokemon.getTranslatedName()));
        }
        if (message.getHpLostTarget() == HPLostTarget.TARGET_SUBSTITUTE_BUT_FADED_THIS_TURN) {
            battleDialog.addBattleMessage(
                    BattleMessages.SUBSTITUTE_FADED.getFormattedString(currentPokemon.getTranslatedName()));
            battleDialog.removeOurPokemonSubstitute();
        }
        battleDialog.updateOurPokemonHp();
    }

    // our pokemon used a move on the opponent
    void handleHpChangeForOppPokemon(final HpChangeForAtkMessage message) {
        // Damage is subtracted only for a direct hit; the HP bar refreshes at once, before the log
        // lines and animation are queued.
        if (message.getTarget() == HPLostTarget.TARGET_POKEMON) {
            oppositePokemon.decreaseHp(message.getDamage());
        }
        battleDialog.updateOpponentPokemonHp();
        // For our moves moveId is a slot number, or STRUGGLE_MOVE_ID for Struggle, whose move
        // object comes from the battler rather than a slot and has no PP deducted here.
        if (message.getMoveId() == STRUGGLE_MOVE_ID) {
            battleDialog.addBattleMessage(BattleMessages.ATTACKED_USING.getFormattedString(
                    currentPokemon.getTranslatedName(), currentPokemon.getStruggle().getTranslatedName()));
            battleDialog.addOurSideAttackedUsingAnimation(currentPokemon.getStruggle().getEnglishName(),
                    getMoveEffectiveness(message.getEffectiveNess()));
        } else {
            final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getMoveId());
            battleDialog.addBattleMessage(
                    BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
            battleDialog.addOurSideAttackedUsingAnimation(move.getEnglishName(), getMoveEffectiveness(message.getEffectiveNess()));
            // PP reported by the server is deducted from the slot's move; updatePpLabels at the
            // end of the method shows the new value.
            move.decreasePp(message.getPp());
        }
        if (message.getIsCritical())
            battleDialog.addBattleMessage(BattleMessages.CRITICAL_HIT.getFormattedString());

        if (message.getEffectiveNess() != Effectiveness.None)
            battleDialog.addBattleMessage(BattleMessages.EFFECTIVENESS
                    .getFormattedString(BattleEffectiveness.getMessageFromEffectiveness(message.getEffectiveNess())));

        // Direct hits log the HP lost, for example damage 40 gives the HP_LOST line with 40; any
        // substitute target logs that the substitute absorbed it instead.
        if (message.getTarget() == HPLostTarget.TARGET_POKEMON) {
            battleDialog.addBattleMessage(
                    BattleMessages.HP_LOST.getFormattedString(oppositePokemon.getTranslatedName(), message.getDamage()));
        } else {
            battleDialog.addBattleMessage(
                    BattleMessages.SUBSTITUTE_TOOK_DAMAGE.getFormattedString(oppositePokemon.getTranslatedName()));
        }

        if (message.getTarget() == HPLostTarget.TARGET_SUBSTITUTE_BUT_FADED_THIS_TURN) {
            battleDialog.addBattleMessage(
                    BattleMessages.SUBSTITUTE_FADED.getFormattedString(oppositePokemon.getTranslatedName()));
            battleDialog.removeOppPokemonSubstitute();
        }
        battleDialog.updatePpLabels();
    }

    // opponent used a move on our pokemon
    void handleHpChangeForOurPokemon(final HpChangeForDefMessage message) {
        if (message.getTarget() == HPLostTarget.TARGET_POKEMON) {
            currentPokemon.decreaseHp(message.getDamage());
        }
        battleDialog.addBattleMessage(BattleMessages.ATTACKED_USING.getFormattedString(
                oppositePokemon.getTranslatedName(), MOVE_LIST.getTranslatedMoveName(message.getMoveId())));
        battleDialog.addOpponentAttackedUsingAnimation(MOVE_LIST.getEnglishMoveName(message.getMoveId()),
                getMoveEffectiveness(message.getEffectiveNess()));

        if (message.getIsCritical())
            battleDialog.addBattleMessage(BattleMessages.CRITICAL_HIT.getFormattedString());

        if (message.getEffectiveNess() != Effectiveness.None)
            battleDialog.addBattleMessage(BattleMessages.EFFECTIVENESS
                    .getFormattedString(BattleEffectiveness.getMessageFromEffectiveness(message.getEffectiveNess())));

        if (message.getTarget() == HPLostTarget.TARGET_POKEMON) {
            battleDialog.addBattleMessage(
                    BattleMessages.HP_LOST.getFormattedString(currentPokemon.getTranslatedName(), message.getDamage()));
        } else {
            battleDialog.addBattleMessage(
                    BattleMessages.SUBSTITUTE_TOOK_DAMAGE.getFormattedString(currentPokemon.getTranslatedName()));
        }

        if (message.getTarget() == HPLostTarget.TARGET_SUBSTITUTE_BUT_FADED_THIS_TURN) {
            battleDialog.addBattleMessage(
                    BattleMessages.SUBSTITUTE_FADED.getFormattedString(currentPokemon.getTranslatedName()));
            battleDialog.removeOurPokemonSubstitute();
        }
        battleDialog.updateOurPokemonHp();
    }

    /**
     * The null check lets this run even if the battle dialog was never created.
     */
    void forceEndBattle() {
        if (battleDialog != null) {
            battleDialog.removeContainer();
        }
    }

    /**
     * The steps after a successful catch are gathered in one Runnable so they run either when the
     * catch animation finishes or at once when the player has turned the animation off. Inside,
     * the log line comes first, then the container is removed, the server is told the battle
     * screen closed, battle music stops, and afterCatchAction runs last.
     */
    void handlePokeCatchSuccessMessage(final int pokeballId, final SoundManager soundManager, final Runnable afterCatchAction) {
        final Runnable taskToRunAfterAnimationIsOver = new Runnable() {
            @Override
            public void run() {
                battleDialog.addBattleMessage(oppositePokemon.getTranslatedName() + " was successfully caught!");
                battleDialog.removeContainer();
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBattleScreenClosedMessage());
                soundManager.stopBattleMusic();
                afterCatchAction.run();
            }
        };
        if (showCatchAnimation()) {
            battleDialog.addPokemonCatchSuccessAnimation(pokeballId, taskToRunAfterAnimationIsOver);
        } else {
            taskToRunAfterAnimationIsOver.run();
        }
    }

    /**
     * After a failed catch only the log line waits for the animation; the battle stays open and no
     * message is sent.
     */
    void handlePokeCatchFailMessage(final int pokeballId) {
        final Runnable afterAnimationCompletionTask = new Runnable() {
            @Override
            public void run() {
                battleDialog.addBattleMessage(
                        BattleMessages.FAILED_TO_CATCH.getFormattedString(oppositePokemon.getTranslatedName()));
            }
        };
        if (showCatchAnimation()) {
            battleDialog.addPokemonCatchFailureAnimation(pokeballId, afterAnimationCompletionTask);
        } else {
            afterAnimationCompletionTask.run();
        }
    }

    //we win...
    void handleVictory() {
        // NPC battles keep the dialog open and send no acknowledgement here;
        // removeDialogAndSendAckDuringNpcBattle performs both later. Other battles remove the
        // dialog and send the battle-screen-closed message.
        if (!(this instanceof NPCBattleController)) {
            battleDialog.removeContainer();
        }
        battleDialog.addBattleMessage("You won the battle!");
        if (!(this instanceof NPCBattleController)) {
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBattleScreenClosedMessage());
        }
    }

    /**
     * NPC counterpart of the close-and-acknowledge steps that handleVictory, handleLoss and
     * handleTie skip for NPC battles.
     */
    public void removeDialogAndSendAckDuringNpcBattle() {
        battleDialog.removeContainer();
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBattleScreenClosedMessage());
    }

    //we lose...
    void handleLoss() {
        // Same NPC rule as handleVictory: only non-NPC battles close the dialog and acknowledge
        // here.
        if (!(this instanceof NPCBattleController)) {
            battleDialog.removeContainer();
        }
        battleDialog.addBattleMessage("You lost the battle!");
        if (!(this instanceof NPCBattleController)) {
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBattleScreenClosedMessage());
        }
    }

    void handleTie() {
        // Same NPC rule as handleVictory and handleLoss, with the tie text.
        if (!(this instanceof NPCBattleController)) {
            battleDialog.removeContainer();
        }
        battleDialog.addBattleMessage("Battle tied!");
        if (!(this instanceof NPCBattleController)) {
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBattleScreenClosedMessage());
        }
    }

    void enableButtonsForNextMove() {
        // The counter is incremented first, so the first end-of-turn line reads turn 1; blank log
        // lines surround it.
        turnNumber++;
        battleDialog.enableButtonsForNextMove();
        battleDialog.addLogSpace();
        battleDialog.addBattleMessage(BattleMessages.END_OF_TURN.getFormattedString(turnNumber));
        battleDialog.addLogSpace();
    }

    /**
     * Our active battler fainted: its HP is forced to 0 on the client, faint-specific buttons are
     * set up, and Faint_Switch is recorded so the next trySwitchPokemon sends it and
     * handleSwitchAccept takes its faint branch.
     */
    void handleFaintSwitchRequest() {
        currentPokemon.setCurrentHp(0);
        battleDialog.disableButtonsAfterOurPokeFaint(currentPokemon);
        battleDialog.enableButtonsAfterOurPokeFaint();
        currSwitchType = SwitchType.Faint_Switch;
    }

    /**
     * The server asks for a switch after an attack. Attack_Switch is sent with the player's
     * choice, and handleSwitchAccept then treats it like a move switch before resetting the mode.
     */
    void handleAttackSwitchRequest() {
        battleDialog.disableButtonsAfterOurForceSwitchRequest(currentPokemon);
        battleDialog.enableButtonsAfterOurPokeSwitchRequest();
        currSwitchType = SwitchType.Attack_Switch;
    }

    /**
     * The server picked the replacement by database ID. The outgoing battler's lock, stages and
     * volatile statuses are cleared first, and the control area receives both old and new battlers
     * before currentPokemon is reassigned. currSwitchType is left as it was.
     */
    void handleForcedSwitch(final long databaseId) {
        switchOutPokemon();
        final FormChangingUIBattler newFormBasedPokemon = battlingPartyByDatabaseId.get(databaseId);
        battleDialog.showAndUpdateNewCurrentPokemon(newFormBasedPokemon);
        battleDialog.showAndUpdateControlAreaAfterMoveSwitch(currentPokemon, newFormBasedPokemon);
        battleDialog.addBattleMessage(
                BattleMessages.FORCED_SWITCH.getFormattedString(newFormBasedPokemon.getTranslatedName()));
        currentPokemon = newFormBasedPokemon;
    }

    void handleSwitchAccept(final int slotNum) {
        switchOutPokemon();
        // Logged while currentPokemon is still the outgoing battler, so the line names the one
        // being recalled.
        battleDialog.addBattleMessage(BattleMessages.COME_BACK_POKE.getFormattedString(currentPokemon.getTranslatedName()));
        final OurPokemon pokemonToSwitchIn = ourPlayer.getPokemonByPartyNumber(slotNum);
        final FormChangingUIBattler newCurrentPokemon = battlingPartyByDatabaseId.get(pokemonToSwitchIn.getDatabaseId());
        // In the faint branch the new battler becomes current before the dialog updates, since the
        // faint control area needs only the new one. In the other branch the old battler is still
        // current when the control area receives both. Both branches end in Move_Switch, and the
        // closing line names the new battler.
        if (currSwitchType == SwitchType.Faint_Switch) {
            currentPokemon = newCurrentPokemon;
            battleDialog.showAndUpdateNewCurrentPokemon(currentPokemon);
            battleDialog.showAndUpdateControlAreaAfterFainting(currentPokemon);
            currSwitchType = SwitchType.Move_Switch;
        } else {
            battleDialog.showAndUpdateNewCurrentPokemon(newCurrentPokemon);
            battleDialog.showAndUpdateControlAreaAfterMoveSwitch(currentPokemon, newCurrentPokemon);
            currentPokemon = newCurrentPokemon;
            currSwitchType = SwitchType.Move_Switch;
        }
        battleDialog.addBattleMessage(BattleMessages.SWITCH_OUR_POKE.getFormattedString(currentPokemon.getTranslatedName()));
    }

    /**
     * Clears state that must not follow a battler to the bench: the move lock, stat stages and
     * volatile statuses. Non-volatile status and HP are not touched here.
     */
    private void switchOutPokemon() {
        currentPokemon.setLockedToMove(false);
        currentPokemon.resetStageModifiers();
        currentPokemon.resetVolatileStatusEffects();
    }

    /**
     * Our recoil: both log lines are queued before the HP change and bar refresh.
     */
    void handleRecoilForOurPoke(final int damage) {
        battleDialog.addBattleMessage(BattleMessages.RECOIL.getFormattedString(currentPokemon.getTranslatedName()));
        battleDialog.addBattleMessage(BattleMessages.RECOIL_DAMAGE.getFormattedString(currentPokemon.getTranslatedName(), damage));
        currentPokemon.decreaseHp(damage);
        battleDialog.updateOurPokemonHp();
    }

    /**
     * Opponent recoil: HP changes and the bar refreshes before the single log line.
     */
    void handleRecoilForOppPoke(final int damage) {
        oppositePokemon.decreaseHp(damage);
        battleDialog.updateOpponentPokemonHp();
        battleDialog.addBattleMessage(
                BattleMessages.RECOIL_DAMAGE.getFormattedString(oppositePokemon.getTranslatedName(), damage));
    }

    /**
     * Builds the new opponent from the message with an empty stat map and the sent HP, level, max
     * HP and status. The come-back line uses the old opponent's name, so it must be logged before
     * oppositePokemon is replaced; messageToShow then names the newcomer together with enemyName.
     */
    void handleEnemyPokeSwitchMessage(final OpponentPokeSwitchMessage message,
                                      final BattleMessages messageToShow) {
        final Pokemon pokemon = new Pokemon(message.getPokemonDatabaseId(), message.getPokedexNum(), new HashMap<StatType, Integer>(),
                message.getIsShiny(), message.getIsAlpha());
        pokemon.setCurrentHp(message.getCurrHp());
        pokemon.setLevel(message.getPokeLevel());
        pokemon.setMaxHp(message.getMaxHp());
        pokemon.setNonVolatileStatusEffect(getStatusEffect(message.getStatus()));
        battleDialog.addBattleMessage(
                BattleMessages.COME_BACK_POKE_OPP.getFormattedString(enemyName, oppositePokemon.getTranslatedName()));
        oppositePokemon = new OpponentUIBattler(pokemon);
        battleDialog.addBattleMessage(messageToShow.getFormattedString(enemyName, oppositePokemon.getTranslatedName()));
        battleDialog.showAndUpdateNewOpponentPokemon(oppositePokemon);
    }

    /**
     * Opponent stat changes; see handleStatChanges for how the move that caused them is credited.
     */
    void handleEnemyPokeStatChangeMessage(final EnemyPokeBattleStatChangeMessage message) {
        handleStatChanges(message.hasMoveId(), message.hasPpToDeduct(), message.getMoveId(),
                message.getPpToDeduct(), message.getStatChangesList(), oppositePokemon);
    }

    /**
     * Shared by both sides' stat-change messages. A move ID with PP marks our move, so moveId is a
     * slot and PP is deducted; a move ID without PP marks the opponent's move by move-list ID; no
     * move ID logs no attack line. Each listed change is then applied to battler in order.
     */
    private void handleStatChanges(final boolean hasMoveId, final boolean hasPpToDeduct,
                                   final int moveId, final int ppToDeduct,
                                   final List<PokeStatChangeMessageHolder> statChangesList, final UIBattler battler) {
        if (hasMoveId) {
            if (hasPpToDeduct) {
                handleOurPokemonAttackedUsing(moveId, ppToDeduct, Effectiveness.None);
            } else {
                handleOpponentAttackedUsing(moveId, Effectiveness.None);
            }
        }
        for (final PokeStatChangeMessageHolder stat : statChangesList) {
            updateStats(battler, stat);
        }
    }

    /**
     * Our stat changes, applied to the active battler.
     */
    void handleOurPokeStatChangeMessage(final OurPokeBattleStatChangeMessage message) {
        handleStatChanges(message.hasMoveId(), message.hasPpToDeduct(), message.getMoveId(),
                message.getPpToDeduct(), message.getStatChangesList(), currentPokemon);
    }

    void handleAttackMissedMessage(final AttackMissedMessage message) {
        // PP presence marks our move; without it the move is the opponent's, named from MOVE_LIST
        // by move-list ID.
        if (message.hasPpToDeduct()) {
            // For our side STRUGGLE_MOVE_ID selects the battler's Struggle move, whose PP is
            // deducted the same way as a slot move's.
            if (message.getMoveId() != STRUGGLE_MOVE_ID) {
                final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getMoveId());
                battleDialog.addBattleMessage(BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
                battleDialog.addOurSideAttackMissedAnimation(move.getEnglishName());
                move.decreasePp(message.getPpToDeduct());
                battleDialog.addBattleMessage(BattleMessages.MOVE_MISSED.getFormattedString(move.getTranslatedName()));
            } else {
                battleDialog.addBattleMessage(BattleMessages.ATTACKED_USING.getFormattedString(
                        currentPokemon.getTranslatedName(), currentPokemon.getStruggle().getTranslatedName()));
                battleDialog.addOurSideAttackMissedAnimation(currentPokemon.getStruggle().getEnglishName());
                currentPokemon.getStruggle().decreasePp(message.getPpToDeduct());
                battleDialog.addBattleMessage(BattleMessages.MOVE_MISSED.getFormattedString(currentPokemon.getStruggle().getTranslatedName()));
            }
            battleDialog.updatePpLabels();
        } else {
            final String movename = MOVE_LIST.getTranslatedMoveName(message.getMoveId());
            battleDialog.addBattleMessage(BattleMessages.ATTACKED_USING.getFormattedString(oppositePokemon.getTranslatedName(), movename));
            battleDialog.addOpponentSideAttackMissedAnimation(movename);
            battleDialog.addBattleMessage(BattleMessages.MOVE_MISSED.getFormattedString(movename));
        }
    }

    // status effect acting on our pokemon
    void handleStatusEffectAffectMessageOur(final BattleStatusEffectAffectMessageOur message) {
        // Status effect acting on our battler. With damage, the effect text's "{}" placeholder is
        // filled with the damage by SLF4J's MessageFormatter and joined to the name by
        // MessageFormat, then HP falls. Protect names the opponent and plays no animation. PP is
        // deducted only when the message carries it, using slotNum.
        final MiscStatusType status = message.getStatus();
        if (message.hasDamage()) {
            battleDialog.addOurPokemonStatusEffectDamageAnimation(status);
            battleDialog.addBattleMessage(
                    MessageFormat.format("{0} {1}", currentPokemon.getTranslatedName(),
                            MessageFormatter.format(StatusEffect.getEffectMessage(status), new Object[]{message.getDamage()})
                                    .getMessage()));
            currentPokemon.decreaseHp(message.getDamage());
            battleDialog.updateOurPokemonHp();
        } else {
            if (message.getStatus() == MiscStatusType.Protect) {
                battleDialog.addBattleMessage(MessageFormat.format("{0} {1}", oppositePokemon.getTranslatedName(),
                        StatusEffect.getEffectMessage(status)));
            } else {
                battleDialog.addOurPokemonStatusEffectDamageAnimation(status);
                battleDialog.addBattleMessage(MessageFormat.format("{0} {1}", currentPokemon.getTranslatedName(),
                        StatusEffect.getEffectMessage(status)));
            }
        }
        if (message.hasPpToDeduct()) {
            final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getSlotNum());
            move.decreasePp(message.getPpToDeduct());
            battleDialog.updatePpLabels();
        }
    }

    /**
     * The six listed major statuses become the battler's single non-volatile status, replacing any
     * earlier one; Leech_Seed is appended to the volatile list. Every other type leaves the
     * battler unchanged, and callers still log it.
     */
    private void addStatus(final UIBattler pokemon, final MiscStatusType status) {
        switch (status) {
            case Psn:
            case Tox:
            case Burn:
            case Sleeping:
            case Paralyzed:
            case Freeze:
                pokemon.setNonVolatileStatusEffect(getStatusEffect(status));
                break;
            case Leech_Seed:
                pokemon.getVolatileStatusEffect().add(getStatusEffect(status));
                break;
            default:
                break;
        }
    }

    /**
     * Opponent mirror of the our-side status effect handler: text is joined by concatenation,
     * Protect names our battler, and no PP is handled.
     */
    void handleStatusEffectAffectMessageOpp(final BattleStatusEffectAffectMessageOpp message) {
        final MiscStatusType status = message.getStatus();
        if (message.hasDamage()) {
            battleDialog.addEnemyPokemonStatusEffectDamageAnimation(status);
            battleDialog.addBattleMessage(oppositePokemon.getTranslatedName() + " " + MessageFormatter
                    .format(StatusEffect.getEffectMessage(status), new Object[]{message.getDamage()}).getMessage());
            oppositePokemon.decreaseHp(message.getDamage());
            battleDialog.updateOpponentPokemonHp();
        } else {
            if (status == MiscStatusType.Protect) {
                battleDialog.addBattleMessage(
                        currentPokemon.getTranslatedName() + " " + StatusEffect.getEffectMessage(status));
            } else {
                battleDialog.addEnemyPokemonStatusEffectDamageAnimation(status);
                battleDialog.addBattleMessage(
                        oppositePokemon.getTranslatedName() + " " + StatusEffect.getEffectMessage(status));
            }
        }
    }

    // status induced on our pokemon
    void handleStatusInducedMessageOur(final StatusInducedMessageOur message) {
        // SemiInvulerable is stored on the opponent rather than on our battler, also refreshes the
        // enemy status display, and gets no induced-status log line.
        if (message.getType() == MiscStatusType.SemiInvulerable) {
            addStatus(oppositePokemon, message.getType());
        } else {
            addStatus(currentPokemon, message.getType());
        }
        // Same move attribution as handleStatChanges: PP present means our slot, otherwise the
        // opponent's move-list ID.
        if (message.hasMoveId()) {
            if (message.hasPpToDeduct()) {
                handleOurPokemonAttackedUsing(message.getMoveId(), message.getPpToDeduct(), Effectiveness.None);
            } else {
                handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
            }
        }
        battleDialog.updateOurPokeStatus();
        if (message.getType() == MiscStatusType.SemiInvulerable) {
            battleDialog.updateEnemyPokeStatus();
        }
        if (message.getType() != MiscStatusType.SemiInvulerable) {
            battleDialog.addBattleMessage(
                    currentPokemon.getTranslatedName() + " " + StatusEffect.getInducedMessage(message.getType()));
        }
    }

    /**
     * Mirror of the our-side version: SemiInvulerable is stored on our battler and refreshes our
     * status display, everything else goes to the opponent.
     */
    void handleStatusInducedMessageOpp(final StatusInducedMessageOpp message) {
        if (message.getType() == MiscStatusType.SemiInvulerable) {
            addStatus(currentPokemon, message.getType());
        } else {
            addStatus(oppositePokemon, message.getType());
        }
        if (message.hasMoveId()) {
            if (message.hasPpToDeduct()) {
                handleOurPokemonAttackedUsing(message.getMoveId(), message.getPpToDeduct(), Effectiveness.None);
            } else {
                handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
            }
        }
        if (message.getType() == MiscStatusType.SemiInvulerable) {
            battleDialog.updateOurPokeStatus();
        }
        battleDialog.updateEnemyPokeStatus();
        if (message.getType() != MiscStatusType.SemiInvulerable) {
            battleDialog.addBattleMessage(
                    oppositePokemon.getTranslatedName() + " " + StatusEffect.getInducedMessage(message.getType()));
        }
    }

    void handleStatusRemovedMessageOur(final MiscStatusType type) {
        // The heal line names the opponent for SemiInvulerable and our battler for every other
        // type.
        if (type == MiscStatusType.SemiInvulerable) {
            battleDialog.addBattleMessage(
                    oppositePokemon.getTranslatedName() + " " + StatusEffect.getHealMessage(type));
        } else {
            battleDialog.addBattleMessage(
                    currentPokemon.getTranslatedName() + " " + StatusEffect.getHealMessage(type));
        }
        // The non-volatile status is cleared only when it equals type, so removing Leech_Seed
        // leaves a burn in place.
        if (currentPokemon.getNonVolatileStatusEffect().status == type) {
            currentPokemon.setNonVolatileStatusEffect(StatusEffect.NONE);
        }
        if (type == MiscStatusType.SemiInvulerable) {
            oppositePokemon.removeVolatileStatus(type);
        } else {
            currentPokemon.removeVolatileStatus(type);
        }
        // After the side-specific removal, type is also removed from our battler's volatile list.
        currentPokemon.removeVolatileStatus(type);
        battleDialog.updateOurPokeStatus();
    }

    /**
     * Mirror of the our-side removal: the heal line names our battler for SemiInvulerable, and
     * only the enemy status display is refreshed.
     */
    void handleStatusRemovedMessageOpp(final MiscStatusType type) {
        if (type == MiscStatusType.SemiInvulerable) {
            battleDialog.addBattleMessage(
                    currentPokemon.getTranslatedName() + " " + StatusEffect.getHealMessage(type));
        } else {
            battleDialog.addBattleMessage(
                    oppositePokemon.getTranslatedName() + " " + StatusEffect.getHealMessage(type));
        }
        if (oppositePokemon.getNonVolatileStatusEffect().status == type) {
            oppositePokemon.setNonVolatileStatusEffect(StatusEffect.NONE);
        }
        if (type == MiscStatusType.SemiInvulerable) {
            currentPokemon.removeVolatileStatus(type);
        } else {
            oppositePokemon.removeVolatileStatus(type);
        }
        battleDialog.updateEnemyPokeStatus();
    }

    /**
     * Adds the absorbed HP to our active battler and names it in the log.
     */
    void handleHpAbsorbedForOpponentPokemon(final int hpAbsorbed) {
        battleDialog.addBattleMessage(
                BattleMessages.ABSORBED_HP.getFormattedString(currentPokemon.getTranslatedName(), hpAbsorbed));
        currentPokemon.increaseHp(hpAbsorbed);
        battleDialog.updateOurPokemonHp();
    }

    /**
     * Adds the absorbed HP to the opponent and names it in the log.
     */
    void handleHpAbsorbedForOurPokemon(final int hpAbsorbed) {
        battleDialog.addBattleMessage(
                BattleMessages.ABSORBED_HP.getFormattedString(oppositePokemon.getTranslatedName(), hpAbsorbed));
        oppositePokemon.increaseHp(hpAbsorbed);
        battleDialog.updateOpponentPokemonHp();
    }

    /**
     * hasPp marks our move. In that branch the move slot is ours and the HP increase is applied to
     * oppositePokemon, which the log line names.
     */
    void handleHpRecoveredMessageByOpponent(final HpRecoverMessageOpp message) {
        if (message.hasPp()) {
            final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getMoveId());
            battleDialog.addBattleMessage(
                    BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
            battleDialog.addOurSideAttackedUsingAnimation(move.getEnglishName(),
                    getMoveEffectiveness(Effectiveness.None));
            battleDialog.addBattleMessage(
                    oppositePokemon.getTranslatedName() + " recovered " + message.getHpRecovered() + " hp.");
            battleDialog.addOppositeSideHpAbsorbedAnimation();
            oppositePokemon.increaseHp(message.getHpRecovered());
            move.decreasePp(message.getPp());
            battleDialog.updatePpLabels();
        } else {
            handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
            battleDialog.addBattleMessage(
                    oppositePokemon.getTranslatedName() + " recovered " + message.getHpRecovered() + " hp.");
            oppositePokemon.increaseHp(message.getHpRecovered());
        }
        battleDialog.updateOpponentPokemonHp();
    }

    /**
     * With PP, the recovering move is ours by slot, with our attack animation and a PP deduction.
     * Without PP the move is the opponent's by move-list ID, followed by our HP absorbed
     * animation. Our HP bar refreshes in both cases.
     */
    void handleHpRecoveredMessageByOurPokemon(final HpRecoverMessageOur message) {
        if (message.hasPp()) {
            final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getMoveId());
            battleDialog.addBattleMessage(
                    BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
            battleDialog.addOurSideAttackedUsingAnimation(move.getEnglishName(),
                    getMoveEffectiveness(Effectiveness.None));
            battleDialog.addBattleMessage(
                    currentPokemon.getTranslatedName() + " gained " + message.getHpRecovered() + " hp.");
            currentPokemon.increaseHp(message.getHpRecovered());
            move.decreasePp(message.getPp());
            battleDialog.updatePpLabels();
        } else {
            handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
            battleDialog.addBattleMessage(
                    currentPokemon.getTranslatedName() + " recovered " + message.getHpRecovered() + " hp.");
            currentPokemon.increaseHp(message.getHpRecovered());
            battleDialog.addOurSideHpAbsorbedAnimation();
        }
        battleDialog.updateOurPokemonHp();
    }

    /**
     * The item is added to the bag first, so the quantity read back includes this drop: with 2
     * already held and a drop of 1, the text reads "Now in total 3". The same text goes to the
     * battle log, the chat as a system message and a toast.
     */
    void handleItemDrop(final ItemDropMessage message, final ChatDialog chatDialog) {
        ourPlayer.getBag().addItem(message.getItemMessage().getItemId(), message.getItemMessage().getQuantity());
        getSoundManager().playItemReceivedSound();
        final int quantity = ourPlayer.getBag().getItem(message.getItemMessage().getItemId()).get().getQuantity();
        battleDialog.addBattleMessage(oppositePokemon.getTranslatedName() + " dropped a "
                + ITEM_LIST.getItem(message.getItemMessage().getItemId()).getReadableName() + ". Now in total "
                + quantity + ".");
        chatDialog.addSystemMessage(oppositePokemon.getTranslatedName() + " dropped a "
                + ITEM_LIST.getItem(message.getItemMessage().getItemId()).getReadableName() + ". Now in total "
                + quantity + ".");
        toaster.showMessageToast(oppositePokemon.getTranslatedName() + " dropped a "
                + ITEM_LIST.getItem(message.getItemMessage().getItemId()).getReadableName() + ". Now in total "
                + quantity + ".");
    }

    /**
     * Our move failed: PP is still spent, and the labels refresh after both log lines.
     */
    void handleMoveFailMessageOur(final MoveFailureOurMessage message) {
        final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getMoveSlot());
        move.decreasePp(message.getPp());
        battleDialog.addBattleMessage(
                BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
        battleDialog.addBattleMessage(BattleMessages.MOVE_FAILED.getFormattedString());
        battleDialog.updatePpLabels();
    }

    /**
     * Passing No_Effect gives the opponent's failed move the NO_EFFECT animation.
     */
    void handleMoveFailMessageOpp(final MoveFailureOppMessage message) {
        handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.No_Effect);
        battleDialog.addBattleMessage(BattleMessages.MOVE_FAILED.getFormattedString());
    }

    /**
     * One attack line, then for each strike an animation given the total strike count, a critical
     * line, an effectiveness line and either HP lost or a substitute hit. The animation's
     * effectiveness comes from a local that starts as None and is not reassigned in the loop,
     * while the log uses each strike's own value. PP is deducted once after all strikes.
     */
    void handleMultiHitMessageOur(final MultiHitMessageOur message) {
        final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getMoveId());
        battleDialog.addBattleMessage(
                BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
        Effectiveness effectiveness = Effectiveness.None;
        for (final MultiHitHolder holder : message.getMultihitHolderList()) {
            battleDialog.addOurSideAttackedUsingMultiHitAnimation(move.getEnglishName(), getMoveEffectiveness(effectiveness),
                    message.getMultihitHolderCount());
            if (holder.getIsCritical())
                battleDialog.addBattleMessage(BattleMessages.CRITICAL_HIT.getFormattedString());
            if (holder.getEffectiveNess() != Effectiveness.None)
                battleDialog.addBattleMessage(BattleMessages.EFFECTIVENESS
                        .getFormattedString(BattleEffectiveness.getMessageFromEffectiveness(holder.getEffectiveNess())));
            if (holder.getHpLostTarget() == HPLostTarget.TARGET_POKEMON) {
                oppositePokemon.decreaseHp(holder.getHp());
                battleDialog.addBattleMessage(BattleMessages.HP_LOST_MULTI_STRIKE_PER_STRIKE
                        .getFormattedString(oppositePokemon.getTranslatedName(), holder.getHp()));
            } else {
                battleDialog.addBattleMessage(
                        BattleMessages.SUBSTITUTE_TOOK_DAMAGE.getFormattedString(oppositePokemon.getTranslatedName()));
            }
            if (holder.getHpLostTarget() == HPLostTarget.TARGET_SUBSTITUTE_BUT_FADED_THIS_TURN) {
                battleDialog.addBattleMessage(
                        BattleMessages.SUBSTITUTE_FADED.getFormattedString(oppositePokemon.getTranslatedName()));
                battleDialog.removeOppPokemonSubstitute();
            }
            battleDialog.updateOpponentPokemonHp();
        }
        // Summary line giving the number of strikes, for example 3 when three holders were sent.
        battleDialog.addBattleMessage(BattleMessages.HP_LOST_MULTI_STRIKE
                .getFormattedString(oppositePokemon.getTranslatedName(), message.getMultihitHolderCount()));
        move.decreasePp(message.getPp());
        battleDialog.updatePpLabels();
    }

    /**
     * Opponent multi-hit: each strike's animation uses its own effectiveness, the damage goes to
     * our battler per strike, and our HP bar refreshes after every strike rather than once at the
     * end.
     */
    void handleMultiHitMessageOpp(final MultiHitMessageOpp message) {
        battleDialog.addBattleMessage(BattleMessages.ATTACKED_USING
                .getFormattedString(oppositePokemon.getTranslatedName(), MOVE_LIST.getTranslatedMoveName(message.getMoveId())));
        for (final MultiHitHolder holder : message.getMultihitHolderList()) {
            final MoveEffectiveness effectiveness = getMoveEffectiveness(holder.getEffectiveNess());
            battleDialog.addOppSideAttackedUsingMultiHitAnimation(
                    MOVE_LIST.getEnglishMoveName(message.getMoveId()), effectiveness, message.getMultihitHolderCount());
            if (holder.getIsCritical())
                battleDialog.addBattleMessage(BattleMessages.CRITICAL_HIT.getFormattedString());
            if (holder.getEffectiveNess() != Effectiveness.None)
                battleDialog.addBattleMessage(BattleMessages.EFFECTIVENESS
                        .getFormattedString(BattleEffectiveness.getMessageFromEffectiveness(holder.getEffectiveNess())));
            if (holder.getHpLostTarget() == HPLostTarget.TARGET_POKEMON) {
                battleDialog.addBattleMessage(BattleMessages.HP_LOST_MULTI_STRIKE_PER_STRIKE
                        .getFormattedString(currentPokemon.getTranslatedName(), holder.getHp()));
                currentPokemon.decreaseHp(holder.getHp());

            } else {
                battleDialog.addBattleMessage(
                        BattleMessages.SUBSTITUTE_TOOK_DAMAGE.getFormattedString(currentPokemon.getTranslatedName()));
            }
            if (holder.getHpLostTarget() == HPLostTarget.TARGET_SUBSTITUTE_BUT_FADED_THIS_TURN) {
                battleDialog.addBattleMessage(
                        BattleMessages.SUBSTITUTE_FADED.getFormattedString(currentPokemon.getTranslatedName()));
                battleDialog.removeOurPokemonSubstitute();
            }
            battleDialog.updateOurPokemonHp();
        }
        battleDialog.addBattleMessage(BattleMessages.HP_LOST_MULTI_STRIKE
                .getFormattedString(currentPokemon.getTranslatedName(), message.getMultihitHolderCount()));
    }

    /**
     * Locks our battler to the slot so useMove keeps sending that slot even at 0 PP, deducts the
     * PP, and shows a charge or rampage marker; other lock kinds only set the flag.
     */
    void handleLock(final LockMessage message) {
        final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getSlotNum());
        currentPokemon.setLockedToMove(true);
        move.decreasePp(message.getPpToDeduct());
        switch (message.getAttackLock()) {
            case Charge:
                battleDialog.addChargeLock(message.getSlotNum());
                break;
            case Rampage:
                battleDialog.addRampageLock(message.getAttackLock(), message.getSlotNum());
                break;
            default:
                break;
        }
        battleDialog.updatePpLabels();
    }

    /**
     * Clearing the flag lets useMove fall back to Struggle again once PP runs out; the matching
     * marker is removed.
     */
    void handleLockRemoveMessage(final LockRemoveMessage message) {
        currentPokemon.setLockedToMove(false);
        switch (message.getAttackLock()) {

            case Charge:
                battleDialog.removeChargeLock();
                break;
            case Rampage:
                battleDialog.removeRampageLock(message.getAttackLock());
                break;
            default:
                break;
        }
        battleDialog.updatePpLabels();
    }

    /**
     * Opponent party heal: the log identifies members by party number, and no opponent state
     * changes here beyond refreshing the enemy status display.
     */
    void handleBatPokeHealMessageOpp(final BattlePokemonHealMessageOpp message) {
        if (message.hasMoveId()) {
            handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
            for (final PokemonHealMessageHolder x : message.getHealedPokesList()) {
                battleDialog.addBattleMessage(
                        MessageFormat.format("Member {0} was healed from {1}", x.getPartyNum(), x.getStatus()));
            }
        } else {
            for (final PokemonHealMessageHolder x : message.getHealedPokesList()) {
                battleDialog.addBattleMessage(
                        MessageFormat.format("Member {0} was healed from {1}", x.getPartyNum(), x.getStatus()));
            }
        }
        battleDialog.updateEnemyPokeStatus();
    }

    /**
     * With a move slot, our move healed party members: each is logged by translated name and its
     * non-volatile status cleared through the player's party, then PP labels refresh. Without a
     * move slot, members are logged by party number.
     */
    void handleBatPokeHealMessageOur(final BattlePokemonHealMessageOur message) {
        if (message.hasMoveSlotNum()) {
            final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getMoveSlotNum());
            battleDialog.addBattleMessage(
                    BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
            move.decreasePp(message.getPpToDeduct());
            for (final PokemonHealMessageHolder x : message.getHealedPokesList()) {
                battleDialog.addBattleMessage(MessageFormat.format("Member {0} was healed from {1}",
                        ourPlayer.getPokemonByPartyNumber(x.getPartyNum()).getTranslatedName(), x.getStatus()));
                ourPlayer.getPokemonByPartyNumber(x.getPartyNum()).setNonVolatileStatusEffect(StatusEffect.NONE);
            }
            battleDialog.updatePpLabels();
        } else {
            for (final PokemonHealMessageHolder x : message.getHealedPokesList()) {
                battleDialog.addBattleMessage(
                        MessageFormat.format("Member {0} was healed from {1}", x.getPartyNum(), x.getStatus()));
                // the status itself is left unchanged here
            }
        }
        battleDialog.updateOurPokeStatus();
    }

    /**
     * Weather damage on our battler: the log line comes before the HP drop and bar refresh.
     */
    void handleHpChangeMessageDueToWeatherOur(final WeatherHpChangeMessageOur message) {
        battleDialog.addBattleMessage(BattleMessages.BUFFETED_DUE_TO_WEATHER.getFormattedString(currentPokemon.getTranslatedName(),
                message.getHpToDeduct(), message.getWeather()));
        currentPokemon.decreaseHp(message.getHpToDeduct());
        battleDialog.updateOurPokemonHp();
    }

    /**
     * Weather damage on the opponent, in the same order as for our side.
     */
    void handleHpChangeMessageDueToWeatherOpp(final WeatherHpChangeMessageOpp message) {
        battleDialog.addBattleMessage(BattleMessages.BUFFETED_DUE_TO_WEATHER.getFormattedString(
                oppositePokemon.getTranslatedName(), message.getHpToDeduct(), message.getWeather()));
        oppositePokemon.decreaseHp(message.getHpToDeduct());
        battleDialog.updateOpponentPokemonHp();
    }

    void handleWeatherTickMessage(final WeatherTickMessage message) {
        battleDialog.tickWeather(message);
    }

    /**
     * Our weather move: PP deducted, labels refreshed, then the weather shown with its total
     * turns.
     */
    void handleWeatherAttackMessageOur(final WeatherInducedMessageOur message) {
        final PokemonMove move = currentPokemon.getMoveBySlotNumber(message.getSlotNum());
        move.decreasePp(message.getPpToDeduct());
        battleDialog.addBattleMessage(
                BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
        battleDialog.updatePpLabels();
        battleDialog.addWeatherEffect(message.getWeather(), message.getTotalTurns());
    }

    /**
     * Weather set on the field without a move uses the one-argument overload, with no turn count.
     */
    void handleFieldWeatherInducedMessage(final FieldWeatherInducedMessage message) {
        battleDialog.addWeatherEffect(message.getWeather());
    }

    /**
     * Field terrain passes true; terrain from a move or a switch-in passes false in the other
     * handlers.
     */
    void handleFieldTerrainInducedMessage(final FieldTerrainInducedMessage message) {
        battleDialog.handleTerrainAddMessage(message.getTerrain(), true);
    }

    void handleWeatherAttackMessageOpp(final WeatherInducedMessageOpp message) {
        handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
        battleDialog.addWeatherEffect(message.getWeather(), message.getTotalTurns());
    }

    /**
     * Pain Split sets an absolute HP value rather than a difference; the move and Pain Split lines
     * appear only when the message names the move.
     */
    void handlePainSplitHpChangeOppMessage(final PainSplitHpChangeMessageOpp message) {
        if (message.hasMoveId()) {
            handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
            battleDialog.addBattleMessage(BattleMessages.PAIN_SPLIT.getFormattedString());
        }
        oppositePokemon.setCurrentHp(message.getNewHp());
        battleDialog.updateOpponentPokemonHp();
    }

    /**
     * Our Pain Split by slot; the HP is set even when no slot is sent.
     */
    void handlePainSplitHpChangeOurMessage(final PainSplitHpChangeMessageOur message) {
        if (message.hasMoveSlotNum()) {
            final PokemonMove move = getMove(message.getMoveSlotNum());
            battleDialog.addBattleMessage(
                    BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
            battleDialog.addBattleMessage(BattleMessages.PAIN_SPLIT.getFormattedString());
            move.decreasePp(message.getPpToDeduct());
            battleDialog.updatePpLabels();
        }
        currentPokemon.setCurrentHp(message.getNewHp());
        battleDialog.updateOurPokemonHp();

    }

    /**
     * PP presence marks our move, whose moveId is then a slot; the induced flag picks the added or
     * removed text and the matching dialog call. The removal line names nobody.
     */
    void handleTrickRoomMoveMessage(final TrickRoomMoveMessage message) {
        if (message.hasPpToDeduct()) {
            final PokemonMove move = getMove(message.getMoveId());
            battleDialog.addBattleMessage(
                    BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
            if (message.getInduced()) {
                battleDialog.addBattleMessage(
                        BattleMessages.TRICK_ROOM_ADDED.getFormattedString(currentPokemon.getTranslatedName()));
            } else {
                battleDialog.addBattleMessage(BattleMessages.TRICK_ROOM_REMOVED.getFormattedString());
            }
            move.decreasePp(message.getPpToDeduct());
            battleDialog.updatePpLabels();
        } else {
            handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
            if (message.getInduced()) {
                battleDialog.addBattleMessage(
                        BattleMessages.TRICK_ROOM_ADDED.getFormattedString(oppositePokemon.getTranslatedName()));
            } else {
                battleDialog.addBattleMessage(BattleMessages.TRICK_ROOM_REMOVED.getFormattedString());
            }
        }
        if (message.getInduced()) {
            battleDialog.handleTrickRoomInduced(message.getTotalTurns());
        } else {
            battleDialog.handleTrickRoomRemoved();
        }
    }

    /**
     * The remaining turns go to both the log and the dialog's Trick Room counter.
     */
    void handleTrickRoomTickMessage(final TrickRoomTickMessage message) {
        battleDialog.addBattleMessage(BattleMessages.TRICK_ROOM_TICK.getFormattedString(message.getTurnsLeft()));
        battleDialog.handleTrickRoomTickMessage(message.getTurnsLeft());
    }

    void handleTrickRoomRemovedMessage() {
        battleDialog.addBattleMessage(BattleMessages.TRICK_ROOM_REMOVED.getFormattedString());
        battleDialog.handleTrickRoomRemoved();
    }

    /**
     * Looks up a move by slot on whichever battler is current at call time.
     */
    private PokemonMove getMove(final int moveSlotNum) {
        return currentPokemon.getMoveBySlotNumber(moveSlotNum);
    }

    void handleEntryHazardStatChangeOur(final EntryHazardStatChangeOur message) {
        // The stat is picked by ordinal from StatType.values(), so an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException. A negative stage logs a lowered stat with its magnitude,
        // zero or positive logs a raise; stage -1 logs 1 and then applies changeStage with -1.
        if (message.getStage() < 0) {
            battleDialog.addBattleMessage(BattleMessages.STAT_LOWERED.getFormattedString(
                    currentPokemon.getTranslatedName(), StatType.values()[message.getStatTypeOrdinal()],
                    Math.abs(message.getStage())));
        } else {
            battleDialog.addBattleMessage(BattleMessages.STAT_RAISED.getFormattedString(currentPokemon.getTranslatedName(),
                    StatType.values()[message.getStatTypeOrdinal()], Math.abs(message.getStage())));
        }
        currentPokemon.changeStage(StatType.values()[message.getStatTypeOrdinal()], message.getStage());
    }

    /**
     * Opponent mirror of the entry-hazard stage change, with the same ordinal and sign rules.
     */
    void handleEntryHazardStatChangeOpp(final EntryHazardStatChangeOpp message) {
        if (message.getStage() < 0) {
            battleDialog.addBattleMessage(BattleMessages.STAT_LOWERED.getFormattedString(
                    oppositePokemon.getTranslatedName(), StatType.values()[message.getStatTypeOrdinal()],
                    Math.abs(message.getStage())));
        } else {
            battleDialog.addBattleMessage(BattleMessages.STAT_RAISED.getFormattedString(oppositePokemon.getTranslatedName(),
                    StatType.values()[message.getStatTypeOrdinal()], Math.abs(message.getStage())));
        }
        oppositePokemon.changeStage(StatType.values()[message.getStatTypeOrdinal()], message.getStage());
    }

    /**
     * The hazard is laid on the opponent's side and the text names the opponent.
     */
    public void handleEntryHazardAddOppMessage(final EntryHazardAddOppMessage message) {
        battleDialog.addBattleMessage(BattleMessages.FIELD_SCATTERED
                .getFormattedString(message.getEffect(), oppositePokemon.getTranslatedName()));
        battleDialog.handleFieldEffectInducedOnOppSide(message.getEffect());
    }

    /**
     * The hazard is laid on our side and the text names our battler.
     */
    public void handleEntryHazardAddOurMessage(final EntryHazardAddOurMessage message) {
        battleDialog.addBattleMessage(BattleMessages.FIELD_SCATTERED
                .getFormattedString(message.getEffect(), currentPokemon.getTranslatedName()));
        battleDialog.handleFieldEffectInducedOnOurSide(message.getEffect());
    }

    void handleFieldEffectInductionMoveOur(final EntryHazardMoveOur message) {
        final PokemonMove move = getMove(message.getSlotNum());
        battleDialog.addBattleMessage(
                BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
        // A layered effect is a hazard laid on the opponent's side; otherwise the effect goes on
        // our side, with text only for the screens and Tailwind. PP is deducted in both cases at
        // the end.
        if (message.getBattleFieldEffectInductionHolder().hasLayers()) {
            battleDialog.addBattleMessage(BattleMessages.FIELD_SCATTERED.getFormattedString(
                    message.getBattleFieldEffectInductionHolder().getBattleFieldEffect(),
                    oppositePokemon.getTranslatedName()));
            battleDialog.handleFieldEffectInducedOnOppSide(
                    message.getBattleFieldEffectInductionHolder().getBattleFieldEffect());
        } else {
            switch (message.getBattleFieldEffectInductionHolder()
                    .getBattleFieldEffect()) {
                case Reflect:
                case Light_Screen:
                case Aurora_Veil:
                    battleDialog.addBattleMessage(BattleMessages.SHIELD_ADDED.getFormattedString(
                            currentPokemon.getTranslatedName(), message.getBattleFieldEffectInductionHolder().getBattleFieldEffect(),
                            message.getBattleFieldEffectInductionHolder().getTotalTurns()));
                    break;
                case Tailwind:
                    battleDialog.addBattleMessage(BattleMessages.TAILWIND_BOOST.getFormattedString(
                            currentPokemon.getTranslatedName(), message.getBattleFieldEffectInductionHolder().getTotalTurns()));
                    break;
                default:
                    break;
            }
            battleDialog.handleFieldEffectInducedOnOurSide(
                    message.getBattleFieldEffectInductionHolder().getBattleFieldEffect());
        }
        move.decreasePp(message.getPpToDeduct());
        battleDialog.updatePpLabels();
    }

    void handleFieldEffectInductionMoveOpp(final EntryHazardMoveOpp message) {
        handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
        // A layered effect lands on our side. Wish gets no text and no field update; Tailwind gets
        // the boost text; every other non-layered effect gets SHIELD_ADDED text and is placed on
        // the opponent's side.
        if (message.getBattleFieldEffectInductionHolder().hasLayers()) {
            battleDialog.addBattleMessage(BattleMessages.FIELD_SCATTERED.getFormattedString(
                    message.getBattleFieldEffectInductionHolder().getBattleFieldEffect(),
                    currentPokemon.getTranslatedName()));
            battleDialog.handleFieldEffectInducedOnOurSide(
                    message.getBattleFieldEffectInductionHolder().getBattleFieldEffect());
        } else if (message.getBattleFieldEffectInductionHolder()
                .getBattleFieldEffect() != BattleFieldEffect.Wish) {
            if (message.getBattleFieldEffectInductionHolder()
                    .getBattleFieldEffect() == BattleFieldEffect.Tailwind) {
                battleDialog.addBattleMessage(BattleMessages.TAILWIND_BOOST.getFormattedString(
                        oppositePokemon.getTranslatedName(), message.getBattleFieldEffectInductionHolder().getTotalTurns()));
            } else {
                battleDialog.addBattleMessage(BattleMessages.SHIELD_ADDED.getFormattedString(
                        oppositePokemon.getTranslatedName(), message.getBattleFieldEffectInductionHolder().getBattleFieldEffect(),
                        message.getBattleFieldEffectInductionHolder().getTotalTurns()));
            }
            battleDialog.handleFieldEffectInducedOnOppSide(
                    message.getBattleFieldEffectInductionHolder().getBattleFieldEffect());

        }
    }

    void handleFieldRemovedMessageOpp(final BattleFieldEffectRemovalMessageOpp message) {
        handleFieldRemoved(message.getBattleFieldEffect(), oppositePokemon.getTranslatedName());
        battleDialog.handleEffectRemovalOnOpponentSide(message.getBattleFieldEffect());
    }

    void handleFieldRemovedMessageOur(final BattleFieldEffectRemovalMessageOur message) {
        handleFieldRemoved(message.getBattleFieldEffect(), currentPokemon.getTranslatedName());
        battleDialog.handleEffectRemovalOnOurSide(message.getBattleFieldEffect());
    }

    /**
     * Removal text by effect: screens and Tailwind name the side's battler, hazards and Trick_Room
     * name only the effect, and any other effect logs nothing.
     */
    private void handleFieldRemoved(final BattleFieldEffect effect, final String pokemonName) {
        switch (effect) {
            case Reflect:
            case Light_Screen:
            case Aurora_Veil:
                battleDialog.addBattleMessage(BattleMessages.FIELD_PROTECTION_REMOVED.getFormattedString(pokemonName, effect));
                break;
            case Tailwind:
                battleDialog.addBattleMessage(BattleMessages.TAILWIND_REMOVED.getFormattedString(pokemonName));
                break;
            case Stealth_Rock:
            case Spikes:
            case Toxic_Spikes:
            case Trick_Room:
            case Sticky_Web:
                battleDialog.addBattleMessage(BattleMessages.ENTRY_HAZARD_REMOVED.getFormattedString(effect));
                break;
            default:
                break;
        }
    }

    void handleBattleFielTickMessageOpp(final BattleFieldTickMessageOpp message) {
        // The text is built once and reused for both the log and the side's field overlay, so the
        // two always match.
        final String text = BattleMessages.FIELD_TICK.getFormattedString(BattleFieldTextOverlayTableKt.toUiText(message.getBattleFieldEffect()), message.getTurnsLeft());
        battleDialog.addBattleMessage(text);
        battleDialog.updateFieldMessageOpponent(message, text);
    }

    void handleBattleFielTickMessageOur(final BattleFieldTickMessageOur message) {
        final String text = BattleMessages.FIELD_TICK.getFormattedString(BattleFieldTextOverlayTableKt.toUiText(message.getBattleFieldEffect()), message.getTurnsLeft());
        battleDialog.addBattleMessage(text);
        battleDialog.updateFieldMessageOur(message, text);
    }


    void handleItemHpTickMessageOpp(final ItemHpTickMessageOpp message) {
        final int itemId = message.getItemId();
        final ItemData item = ITEM_LIST.getItem(itemId);
        final int hpRestored = message.getHpRestored();
        // The amount is signed: positive heals with ITEM_TICK_HP text, zero or negative is applied
        // as damage of its magnitude with LIFE_ORB_RECOIL text. Example: -12 gives decreaseHp(12)
        // and a recoil line with 12.
        if (hpRestored > 0) {
            oppositePokemon.increaseHp(hpRestored);
            battleDialog.addBattleMessage(BattleMessages.ITEM_TICK_HP
                    .getFormattedString(oppositePokemon.getTranslatedName(), hpRestored, item.getName()));
        } else {
            oppositePokemon.decreaseHp(-hpRestored);
            battleDialog.addBattleMessage(BattleMessages.LIFE_ORB_RECOIL
                    .getFormattedString(oppositePokemon.getTranslatedName(), -hpRestored, item.getName()));
        }
        battleDialog.updateOpponentPokemonHp();
    }

    void handleBattleBagItemUseHpRestoreMessage(final BattleBagItemHpRestoreMessage message) {
        // The restored amount is the new HP minus the stored HP, so it must be read before the
        // stored HP is overwritten: 30 stored and 75 new gives 45. The Pokémon is looked up by
        // database ID on the player, while the log line uses the active battler's name.
        if (message.getSuccess()) {
            final PlayerUIBattler pokemonByDatabaseId = ourPlayer.getPokemonByDatabaseId(message.getPokemonId());
            final int hpRestored = message.getNewCurrHp() - pokemonByDatabaseId.getCurrentHp();
            battleDialog.addBattleMessage(BattleMessages.BAG_ITEM_HP_RESTORE.getFormattedString(
                    currentPokemon.getTranslatedName(), hpRestored));
            pokemonByDatabaseId.setCurrentHp(message.getNewCurrHp());
            battleDialog.updateOurPokemonHp();
        } else {
            battleDialog.addBattleMessage(BattleMessages.ITEM_USE_ERROR.getFormattedString(message.getFailureReason()));
        }
    }

    void handleItemUsedMessage(final ItemUsedMessage message) {
        // Quantities are refreshed first, then the used item is logged by name.
        battleDialog.updateItemQuantities();
        final int itemId = message.getItemId();
        battleDialog.addBattleMessage(BattleMessages.ITEM_USED.getFormattedString(ITEM_LIST.getItem(itemId).getName()));
    }

    void handleItemHpTickMessageOur(final ItemHpTickMessageOur message) {
        final int itemId = message.getItemId();
        final ItemData item = ITEM_LIST.getItem(itemId);
        final int hpRestored = message.getHpRestored();
        // Same sign rule as the opponent version: positive heals with a log line, zero or negative
        // subtracts the magnitude.
        if (hpRestored > 0) {
            currentPokemon.increaseHp(hpRestored);
            battleDialog.addBattleMessage(BattleMessages.ITEM_TICK_HP
                    .getFormattedString(currentPokemon.getTranslatedName(), hpRestored, item.getName()));
        } else {
            currentPokemon.decreaseHp(-hpRestored);
        }
        battleDialog.updateOurPokemonHp();
    }

    /**
     * Item damage on the opponent: HP first, then the log line with the translated item name.
     */
    void handleItemRecoilMessageOpp(final ItemHurtMessageOpp message) {
        oppositePokemon.decreaseHp(message.getDamage());
        battleDialog.updateOpponentPokemonHp();
        battleDialog.addBattleMessage(BattleMessages.LIFE_ORB_RECOIL.getFormattedString(oppositePokemon.getTranslatedName(),
                message.getDamage(), ItemUIUtils.getTranslatedReadableName(message.getItemId())));
    }

    /**
     * Item damage on our battler, in the same order.
     */
    void handleItemRecoilMessageOur(final ItemHurtMessageOur message) {
        currentPokemon.decreaseHp(message.getDamage());
        battleDialog.updateOurPokemonHp();
        battleDialog.addBattleMessage(BattleMessages.LIFE_ORB_RECOIL.getFormattedString(currentPokemon.getTranslatedName(),
                message.getDamage(), ItemUIUtils.getTranslatedReadableName(message.getItemId())));
    }

    /**
     * Both battlers are named in the exchange line; each received-item line appears only when that
     * optional field is set.
     */
    public void handleTrickItemExchangedMessage(final TrickItemExchangedMessage trickItemExchangedMessage) {
        battleDialog.addBattleMessage(BattleMessages.TRICK_ITEM_EXCHANGED.getFormattedString(
                currentPokemon.getTranslatedName(), oppositePokemon.getTranslatedName()));
        if (trickItemExchangedMessage.hasOwnerNewItemId()) {
            battleDialog.addBattleMessage(BattleMessages.TRICK_ITEM_RECEIVED.getFormattedString(currentPokemon.getTranslatedName(),
                    ItemUIUtils.getTranslatedReadableName(trickItemExchangedMessage.getOwnerNewItemId())));
        }
        if (trickItemExchangedMessage.hasOpponentNewItemId()) {
            battleDialog.addBattleMessage(BattleMessages.TRICK_ITEM_RECEIVED.getFormattedString(oppositePokemon.getTranslatedName(),
                    ItemUIUtils.getTranslatedReadableName(trickItemExchangedMessage.getOpponentNewItemId())));
        }
    }

    /**
     * Item consumption is logged by item name only; no held-item state is changed here.
     */
    void handleBattleItemConsumedMessageOur(final ItemConsumedDuringBattleMessageOur message) {
        battleDialog.addBattleMessage(BattleMessages.ITEM_CONSUMED.
                getFormattedString(currentPokemon.getTranslatedName(), ITEM_LIST.getItem(message.getItemId()).getName()));
    }

    void handleBattleItemConsumedMessageOpp(final ItemConsumedDuringBattleMessageOpp message) {
        battleDialog.addBattleMessage(BattleMessages.ITEM_CONSUMED.
                getFormattedString(oppositePokemon.getTranslatedName(), ITEM_LIST.getItem(message.getItemId()).getName()));
    }

    void handleBattleItemUnusableMessageOpp(final ItemUnusableDuringBattleOpp message) {
        battleDialog.addBattleMessage(BattleMessages.ITEM_CONSUMED.
                getFormattedString(oppositePokemon.getTranslatedName(), ITEM_LIST.getItem(message.getItemId()).getName()));
    }

    void handleBattleItemUnusableMessageOur(final ItemUnusableDuringBattleOur messsage) {
        battleDialog.addBattleMessage(BattleMessages.ITEM_CONSUMED.
                getFormattedString(currentPokemon.getTranslatedName(), ITEM_LIST.getItem(messsage.getItemId()).getName()));
    }

    /**
     * Two lines, then the healed HP is added to our battler.
     */
    void handleWishHpRecoveryMessageOur(final WishHpRecoveryMessageOur message) {
        battleDialog.addBattleMessage(BattleMessages.WISH_EFFECT.getFormattedString());
        battleDialog.addBattleMessage(BattleMessages.WISH_RECOVERY.getFormattedString(currentPokemon.getTranslatedName(),
                message.getHp()));
        currentPokemon.increaseHp(message.getHp());
        battleDialog.updateOurPokemonHp();
    }

    void handleWishHpRecoveryMessageOpp(final WishHpRecoveryMessageOpp message) {
        battleDialog.addBattleMessage(BattleMessages.WISH_EFFECT.getFormattedString());
        battleDialog.addBattleMessage(BattleMessages.WISH_RECOVERY.getFormattedString(oppositePokemon.getTranslatedName(),
                message.getHp()));
        oppositePokemon.increaseHp(message.getHp());
        battleDialog.updateOpponentPokemonHp();
    }

    public abstract void tryRun();

    abstract void handleFleeSuccessMessage();

    /**
     * Lock markers here only delegate to the dialog, with a slot list or a single slot; this class
     * keeps no record of them.
     */
    void removeTrapLock() {
        battleDialog.removeTrapLock();
    }

    void addTrapLock() {
        battleDialog.addTrapLock();
    }

    public void addThroatChopLock(ThroatChopLockMessage throatChopLockMessage) {
        battleDialog.addThroatChopDisableLock(throatChopLockMessage.getSlotsList());
    }

    public void addPsychicNoiseLock(PsychicNoiseLockMessage message) {
        battleDialog.addPsychicNoiseLock(message.getSlotsList());
    }

    public void addGigatonHammerLock(GigatonHammerLockMessage message) {
        battleDialog.addGigatonHammerLock(message.getSlotToLock());
    }

    public void removeThroatChopLock() {
        battleDialog.removeThroatChopLock();
    }

    public void removePsychicNoiseLock() {
        battleDialog.removePsychicNoiseLock();
    }

    public void removeGigatonHammerLock() {
        battleDialog.removeGigatonHammerLock();
    }

    void addTauntLock(final TauntLockMessage tauntLockMessage) {
        battleDialog.addTautDisableLock(tauntLockMessage.getSlotsList());
    }

    void removeTauntLock() {
        battleDialog.removeTauntLock();
    }

    void addTormentLock(final TormentLockMessage tormentLockMessage) {
        battleDialog.addTormentLock(tormentLockMessage.getSlot());
    }

    void removeTormentLock() {
        battleDialog.removeTormentLock();
    }

    void addChoiceLock(final ChoiceLockMessage choiceLockMessage) {
        battleDialog.addChoiceLock(choiceLockMessage.getSlot());
    }

    void removeChoiceLock() {
        battleDialog.removeChoiceLock();
    }

    /**
     * Text is logged only for Stealth_Rock and Spikes, but the HP drop applies to any hazard
     * effect.
     */
    void handleEntryHazardHpLossOpp(final EntryHazardHpLostOpp message) {
        printFieldDamageMessage(message.getBattleFieldEffect(), message.getHpToDeduct(), oppositePokemon);
        oppositePokemon.decreaseHp(message.getHpToDeduct());
        battleDialog.updateOpponentPokemonHp();
    }

    void handleEntryHazardHpLossOur(final EntryHazardHpLostOur message) {
        printFieldDamageMessage(message.getBattleFieldEffect(), message.getHpToDeduct(), currentPokemon);
        currentPokemon.decreaseHp(message.getHpToDeduct());
        battleDialog.updateOurPokemonHp();
    }

    private void printFieldDamageMessage(final BattleFieldEffect effect, final int damage,
                                         final UIBattler pokemon) {
        switch (effect) {
            case Stealth_Rock:
                battleDialog.addBattleMessage(BattleMessages.STEALTH_ROCK_DAMAGE
                        .getFormattedString(pokemon.getTranslatedName(), damage));
                break;
            case Spikes:
                battleDialog.addBattleMessage(
                        BattleMessages.SPIKES_DAMAGE.getFormattedString(pokemon.getTranslatedName(), damage));
                break;
            default:
                break;
        }
    }

    /**
     * The opponent's protect move is only logged and animated.
     */
    void handleProtectAttackUsedOpponent(final ProtectAttackUsedOpp message) {
        handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
    }

    /**
     * Our protect move: PP deducted and labels refreshed before the attack line; no animation is
     * queued.
     */
    void handleProtectAttackUsedOur(final ProtectAttackUsedOur message) {
        final PokemonMove move = getMove(message.getSlotNum());
        move.decreasePp(message.getPpToDeduct());
        battleDialog.updatePpLabels();
        battleDialog.addBattleMessage(
                BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
    }

    void handleHazeStatModifierResetMessage(final BattleStatModifierResetMessage message) {
        // Move attribution by PP presence, then stages reset on both sides, each with its own log
        // line.
        if (message.hasPpToDeduct()) {
            final int ppToDeduct = message.getPpToDeduct();
            handleOurPokemonAttackedUsing(message.getMove(), ppToDeduct, Effectiveness.None);
        } else {
            handleOpponentAttackedUsing(message.getMove(), Effectiveness.None);
        }
        currentPokemon.resetStageModifiers();
        battleDialog.addBattleMessage(BattleMessages.STAT_RESET.getFormattedString(currentPokemon.getTranslatedName()));
        oppositePokemon.resetStageModifiers();
        battleDialog.addBattleMessage(BattleMessages.STAT_RESET.getFormattedString(oppositePokemon.getTranslatedName()));
    }

    /**
     * Clear Smog from the opponent resets our battler's stages.
     */
    void handleClearSmogUsedByOpponentMessage() {
        currentPokemon.resetStageModifiers();
        battleDialog.addBattleMessage(BattleMessages.STAT_RESET.getFormattedString(currentPokemon.getTranslatedName()));
    }

    /**
     * Clear Smog from us resets the opponent's stages.
     */
    void handleClearSmogUsedByUsMessage() {
        oppositePokemon.resetStageModifiers();
        battleDialog.addBattleMessage(BattleMessages.STAT_RESET.getFormattedString(oppositePokemon.getTranslatedName()));
    }

    void handleItemKnockedOffMessageOpp(final BattleItemKnockedOffOppMessage message) {
        battleDialog.addBattleMessage(BattleMessages.KNOCKED_OFF.getFormattedString(
                oppositePokemon.getTranslatedName(), ITEM_LIST.getItem(message.getItemId()).getName()));
    }

    void handleItemKnockedOffMessageOur(final BattleItemKnockedOffOurMessage message) {
        battleDialog.addBattleMessage(BattleMessages.KNOCKED_OFF.getFormattedString(
                currentPokemon.getTranslatedName(), ITEM_LIST.getItem(message.getItemId()).getName()));
    }

    /**
     * The Pokémon is named by Pokédex number from the message rather than from the active
     * battlers, and the weather's enum name is passed as the text.
     */
    void handleSwitchinWeatherInducedMessage(final SwitchInWeatherInducedMessage message) {
        battleDialog.addBattleMessage(BattleMessages.SWITCH_IN_WEATHER.getFormattedString(
                PokemonUIUtils.getTranslatedName(message.getPokedexNumber()), PokemonUIUtils.getTranslatedAbilityName(message.getAbilityName()),
                message.getWeather().name()));
        battleDialog.addWeatherEffect(message.getWeather(), message.getTotalTurns());
    }

    void handleAbilityHpTickHealMessage(final AbilityHpHealTickMessage message) {
        // ourSide picks which battler heals and which HP bar refreshes.
        if (message.getOurSide()) {
            currentPokemon.increaseHp(message.getHp());
            battleDialog.addBattleMessage(
                    BattleMessages.ABILITY_HP_HEAL_TICK.getFormattedString(currentPokemon.getTranslatedName(), message.getHp(),
                            message.getAbility()));
            battleDialog.updateOurPokemonHp();
        } else {
            oppositePokemon.increaseHp(message.getHp());
            battleDialog.addBattleMessage(
                    BattleMessages.ABILITY_HP_HEAL_TICK.getFormattedString(oppositePokemon.getTranslatedName(), message.getHp(),
                            message.getAbility()));
            battleDialog.updateOpponentPokemonHp();
        }
    }

    void handleAbilityHpTickLossMessage(final AbilityHpLostMessage message) {
        if (message.getOurSide()) {
            currentPokemon.decreaseHp(message.getHpToDeduct());
            // Source naming: on our side the opponent is named when causedByUs is false, otherwise
            // "it"; the other side mirrors this with our battler's name.
            final String pokemonName = !message.getCausedByUs() ? oppositePokemon.getTranslatedName() : "it";
            battleDialog.addBattleMessage(BattleMessages.ABILITY_HP_LOSS.getFormattedString(currentPokemon.getTranslatedName(),
                    message.getHpToDeduct(), pokemonName, message.getAbility()));
            battleDialog.updateOurPokemonHp();
        } else {
            oppositePokemon.decreaseHp(message.getHpToDeduct());
            final String pokemonName = message.getCausedByUs() ? currentPokemon.getTranslatedName() : "it";
            battleDialog.addBattleMessage(BattleMessages.ABILITY_HP_LOSS.getFormattedString(oppositePokemon.getTranslatedName(),
                    message.getHpToDeduct(), pokemonName, message.getAbility()));
            battleDialog.updateOpponentPokemonHp();
        }
    }

    /**
     * Same source naming as the ability HP loss handler, then the stage change goes to the chosen
     * side.
     */
    void handleAbilityHpStatChangeMessage(final AbilityHpStatChangeMessage message) {
        if (message.getOurSide()) {
            final String pokemonName = !message.getCausedByUs() ? oppositePokemon.getTranslatedName() : "it";
            handleAbilityStatChange(message.getStat(), currentPokemon, pokemonName, message.getAbility());
        } else {
            final String pokemonName = message.getCausedByUs() ? currentPokemon.getTranslatedName() : "it";
            handleAbilityStatChange(message.getStat(), oppositePokemon, pokemonName, message.getAbility());
        }
    }

    private void handleAbilityStatChange(final PokemonStatValue message, final UIBattler pokemon,
                                         final String pokemonName, final String ability) {
        // Negative stages log lowered and positive or zero log raised, both with the magnitude;
        // the stat comes from its ordinal and the stage is then applied.
        if (message.getStat() < 0) {
            battleDialog.addBattleMessage(BattleMessages.ABILITY_STAT_LOWERED.getFormattedString(pokemon.getTranslatedName(),
                    StatType.values()[message.getStatNum()], Math.abs(message.getStat()), pokemonName, ability));
        } else {
            battleDialog.addBattleMessage(BattleMessages.ABILITY_STAT_RAISED.getFormattedString(pokemon.getTranslatedName(),
                    StatType.values()[message.getStatNum()], Math.abs(message.getStat()), pokemonName, ability));
        }
        pokemon.changeStage(StatType.values()[message.getStatNum()], message.getStat());
    }

    /**
     * Terrain names come from the Kotlin extension helper; the turn number goes to both the log
     * and the dialog.
     */
    void handleTerrainTickMessage(final TerrainTickMessage message) {
        battleDialog.addBattleMessage(
                BattleMessages.TERRAIN_TICK.getFormattedString(BattleControllerExtensionsKt.getTerrainName(message.getTerrain()),
                        message.getTurnNumber()));
        battleDialog.addTerrainTickMessage(message.getTerrain(), message.getTurnNumber());
    }

    void handleTerrainHpHealTickMessage(final TerrainHpTickHealMessage message) {
        // isOur picks the healed side and which HP bar refreshes.
        if (message.getIsOur()) {
            battleDialog.addBattleMessage(BattleMessages.TERRAIN_HP_HEAL
                            .getFormattedString(currentPokemon.getTranslatedName(), message.getHpRestored(),
                                    BattleControllerExtensionsKt.getTerrainName(message.getTerrain())));
            currentPokemon.increaseHp(message.getHpRestored());
            battleDialog.updateOurPokemonHp();
        } else {
            battleDialog.addBattleMessage(BattleMessages.TERRAIN_HP_HEAL
                            .getFormattedString(oppositePokemon.getTranslatedName(), message.getHpRestored(),
                                    BattleControllerExtensionsKt.getTerrainName(message.getTerrain())));
            oppositePokemon.increaseHp(message.getHpRestored());
            battleDialog.updateOpponentPokemonHp();
        }
    }

    void handleTerrainRemovedMessage(final TerrainRemovedMessage message) {
        battleDialog.addBattleMessage(
                BattleMessages.TERRAIN_REMOVED.getFormattedString(BattleControllerExtensionsKt.getTerrainName(message.getTerrain())));
        battleDialog.handleTerrainRemoveMessage(message.getTerrain());
    }

    /**
     * Our terrain move: the slot's move is looked up twice, once for its name and once to deduct
     * PP; the terrain is added with false.
     */
    void handleTerrainEffectMoveOur(final TerrainEffectMoveOur message) {
        battleDialog.addBattleMessage(BattleMessages.ATTACKED_USING
                .getFormattedString(currentPokemon.getTranslatedName(), getMove(message.getSlotNum()).getTranslatedName()));
        battleDialog.addBattleMessage(BattleMessages.TERRAIN_ADDED.getFormattedString(BattleControllerExtensionsKt.getTerrainName(message.getTerrain())));
        getMove(message.getSlotNum()).decreasePp(message.getPpToDeduct());
        battleDialog.updatePpLabels();
        battleDialog.handleTerrainAddMessage(message.getTerrain(), false);
    }

    void handleTerrainEffectMoveOpp(final TerrainEffectMoveOpp message) {
        handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
        battleDialog.addBattleMessage(BattleMessages.TERRAIN_ADDED.getFormattedString(BattleControllerExtensionsKt.getTerrainName(message.getTerrain())));
        battleDialog.handleTerrainAddMessage(message.getTerrain(), false);
    }

    /**
     * The ability name is passed as sent, and the terrain is added with false.
     */
    void handleSwitchInTerrainInducedMessage(final SwitchInTerrainInducedMessage message) {
        battleDialog.addBattleMessage(BattleMessages.SWITCH_IN_FIELD.getFormattedString(PokemonUIUtils.getTranslatedName(message.getPokedexNumber()),
                message.getAbilityName(), BattleControllerExtensionsKt.getTerrainName(message.getTerrain())));
        battleDialog.handleTerrainAddMessage(message.getTerrain(),false);
    }

    void handleAbilityStatusInducedMessage(final AbilityStatusInducedMessage message) {
        // Flinched produces no output. removeEnd strips one trailing period so the induced text
        // fits inside the template, and the source naming matches the ability HP handlers.
        if (message.getStat() != MiscStatusType.Flinched) {
            if (message.getOurSide()) {
                final String pokemonName = !message.getCausedByUs() ? oppositePokemon.getTranslatedName() : "it";
                addStatus(currentPokemon, message.getStat());
                battleDialog.addBattleMessage(BattleMessages.ABILITY_STATUS_INDUCED.getFormattedString(
                        currentPokemon.getTranslatedName(), StringUtils
                                .removeEnd(StatusEffect.getInducedMessage(message.getStat()), "."),
                        pokemonName, message.getAbility()));
                battleDialog.updateOurPokeStatus();
            } else {
                final String pokemonName = message.getCausedByUs() ? currentPokemon.getTranslatedName() : "it";
                addStatus(oppositePokemon, message.getStat());
                battleDialog.addBattleMessage(BattleMessages.ABILITY_STATUS_INDUCED.getFormattedString(
                        oppositePokemon.getTranslatedName(), StringUtils
                                .removeEnd(StatusEffect.getInducedMessage(message.getStat()), "."),
                        pokemonName, message.getAbility()));
                battleDialog.updateEnemyPokeStatus();
            }
        }
    }

    void handleMummyAbilityMessage(final MummyAbilityMessage message) {
        battleDialog.addBattleMessage(
                BattleMessages.MUMMY_ABILITY.getFormattedString(PokemonUIUtils.getTranslatedName(message.getPokedexNum())));
    }

    /**
     * The tracing battler is named first and the traced one second, chosen by isOur.
     */
    void handleAbilityTraceMessage(final TraceAbilityMessage message) {
        if (message.getIsOur()) {
            battleDialog.addBattleMessage(BattleMessages.TRACE.getFormattedString(currentPokemon.getTranslatedName(),
                    oppositePokemon.getTranslatedName(), message.getNewAbilityName()));
        } else {
            battleDialog.addBattleMessage(BattleMessages.TRACE.getFormattedString(oppositePokemon.getTranslatedName(),
                    currentPokemon.getTranslatedName(), message.getNewAbilityName()));
        }
    }

    void handleFlashFireActivatedMessage(final FlashFireActivatedMessage message) {
        battleDialog.addBattleMessage(
                BattleMessages.FLASH_FIRE.getFormattedString(PokemonUIUtils.getTranslatedName(message.getPokedexNum())));
    }

    /**
     * Regenerator sets an absolute HP on the chosen side.
     */
    void handleRegeneratorMessage(final RegeneratorHpChangeMessage message) {
        if (message.getIsOur()) {
            currentPokemon.setCurrentHp(message.getNewHp());
            battleDialog.updateOurPokemonHp();
        } else {
            oppositePokemon.setCurrentHp(message.getNewHp());
            battleDialog.updateOpponentPokemonHp();
        }
    }

    /**
     * The server text is logged as sent with a fixed suffix appended.
     */
    void showSharedBattleMessage(final SharedBattleMessage sharedBattleMessage) {
        battleDialog.addBattleMessage(sharedBattleMessage.getMessage() + "#FFDF00");
    }

    void handleWhiteHerbMessage(final WhiteHerbRestoredMessage message) {
        // Each listed ordinal resets that stat's stage on the chosen side; the log line follows.
        if (message.getIsOur()) {
            for (final int statOrdinal : message.getOrdinalOfStatTypeList()) {
                currentPokemon.resetStage(StatType.values()[statOrdinal]);
            }
            battleDialog.addBattleMessage(BattleMessages.WHITE_HERB_RESTORE.getFormattedString(currentPokemon.getTranslatedName()));
        } else {
            for (final int statOrdinal : message.getOrdinalOfStatTypeList()) {
                oppositePokemon.resetStage(StatType.values()[statOrdinal]);
            }
            battleDialog.addBattleMessage(BattleMessages.WHITE_HERB_RESTORE.getFormattedString(oppositePokemon.getTranslatedName()));
        }
    }

    /**
     * Picks the side, then applies each change through updateStat.
     */
    void handleItemStatChangeMessage(final ItemStatChangeMessage message) {
        UIBattler battler;
        if (message.getIsOur()) {
            battler = currentPokemon;
        } else {
            battler = oppositePokemon;
        }
        for (final PokeStatChangeMessageHolder stat : message.getStatChangesList()) {
            updateStats(battler, stat);
        }
    }

    /**
     * Adapts the first protocol's holder to updateStat.
     */
    private void updateStats(final UIBattler battler, final PokeStatChangeMessageHolder stat) {
        updateStat(battler, stat.getSuccess(), stat.getStatChange().getStat(), stat.getStatChange().getStatNum());
    }

    /**
     * Our attack line by slot with PP deducted.
     */
    void handleAttackedUsingMessage(final OurPokemonAttackedUsingMessage message) {
        handleOurPokemonAttackedUsing(message.getMoveSlot(), message.getPpToDeduct(), Effectiveness.None);
    }

    /**
     * The opponent's attack line by move-list ID.
     */
    void handleAttackedUsingMessage(final OppPokemonAttackedUsingMessage message) {
        handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
    }

    void handleMegaEvolutionResponseMessage(final MegaEvolutionRequestResponseMessage message) {
        // Rejected requests do nothing. The old name is captured before mega evolution and the new
        // name read after; the item name falls back to "Unknown" when no item is held.
        if (message.getAccepted()) {
            final String oldName = currentPokemon.getTranslatedName();
            inBattleMegaEvolutionHandler.megaEvolvePokemon(message, currentPokemon);
            battleDialog.updateOurPokemonForm(true);
            final String newName = currentPokemon.getTranslatedName();
            final String itemName;
            if (currentPokemon.getHeldItem() != null) {
                itemName = ItemUIUtils.getTranslatedName(currentPokemon.getHeldItem().getId());
            } else {
                itemName = "Unknown";
            }
            battleDialog.addBattleMessage(BattleMessages.US_MEGA_EVOLVED.getFormattedString(oldName, itemName, newName));
        }
    }

    public void handleOurPokemonFormChangeMessage(final OurPokemonFormChangeMessage message) {
        // When the message carries an ability the overload that also sets the ability is used;
        // stats in both cases come from the local Pokémon data for the new Pokédex number.
        if (message.hasAbility()) {
            currentPokemon.changeForm(message.getAbility(), message.getUpdatedPokedexNum(),
                    PokemonUIUtils.getName(message.getUpdatedPokedexNum()), PokemonUIUtils.getData(message.getUpdatedPokedexNum()).getStats());
        } else {
            currentPokemon.changeForm(
                    message.getUpdatedPokedexNum(), PokemonUIUtils.getName(message.getUpdatedPokedexNum()), PokemonUIUtils.getData(message.getUpdatedPokedexNum()).getStats());
        }
        battleDialog.updateOurPokemonForm(false);
    }

    /**
     * The opponent's form change passes an empty stat map.
     */
    public void handleOppPokemonFormChangeMessage(final OppPokemonFormChangeMessage message) {
        oppositePokemon.changeForm(message.getUpdatedPokedexNum(), PokemonUIUtils.getName(message.getUpdatedPokedexNum()),
                Collections.<StatType, Integer>emptyMap());
        battleDialog.updateEnemyPokemonForm(false);
    }

    /**
     * Names are captured before and after the change, so the log shows both forms.
     */
    public void handleOpponentPokemonMegaEvolvedMessage(final OpponentPokemonMegaEvolvedMessage message) {
        final String oldName = oppositePokemon.getTranslatedName();
        oppositePokemon.changeForm(message.getPokedexNum(), PokemonUIUtils.getName(message.getPokedexNum()),
                Collections.<StatType, Integer>emptyMap());
        battleDialog.updateEnemyPokemonForm(true);
        final String newName = oppositePokemon.getTranslatedName();
        battleDialog.addBattleMessage(BattleMessages.OPP_MEGA_EVOLVED.getFormattedString(enemyName, oldName, newName));
    }

    void handleOurPokemonCourtChangeMessage(final OurPokemonCourtChangeMessage message) {
        handleOurPokemonAttackedUsing(message.getMoveSlot(), message.getPpToDeduct(), Effectiveness.None);
        battleDialog.addBattleMessage(BattleMessages.COURT_SWAP.getFormattedString());
    }

    void handleOpponentPokemonCourtChangeMessage(final OppPokemonCourtChangeMessage message) {
        handleOpponentAttackedUsing(message.getMoveId(), Effectiveness.None);
        battleDialog.addBattleMessage(BattleMessages.COURT_SWAP.getFormattedString());
    }

    /**
     * The opponent's move by move-list ID, with no PP tracking.
     */
    private void handleOpponentAttackedUsing(final int move, final Effectiveness effectiveness) {
        battleDialog.addBattleMessage(BattleMessages.ATTACKED_USING
                .getFormattedString(oppositePokemon.getTranslatedName(), MOVE_LIST.getTranslatedMoveName(move)));
        battleDialog.addOpponentAttackedUsingAnimation(MOVE_LIST.getEnglishMoveName(move),
                getMoveEffectiveness(effectiveness));
    }

    /**
     * Our move by slot, with PP deducted and labels refreshed.
     */
    private void handleOurPokemonAttackedUsing(final int moveSlotNumber, final int ppToDeduct,
                                               final Effectiveness effectiveness) {
        final PokemonMove move = currentPokemon.getMoveBySlotNumber(moveSlotNumber);
        battleDialog.addBattleMessage(
                BattleMessages.ATTACKED_USING.getFormattedString(currentPokemon.getTranslatedName(), move.getTranslatedName()));
        battleDialog.addOurSideAttackedUsingAnimation(move.getEnglishName(), getMoveEffectiveness(effectiveness));
        move.decreasePp(ppToDeduct);
        battleDialog.updatePpLabels();
    }

    boolean isAnimationPlaying() {
        return battleDialog.isAnimationPlaying();
    }

    public void handleWeatherRemovedMessage(final WeatherRemoveMessage message) {
        battleDialog.handleWeatherRemovedMessage(message);
    }

    public void handleDynamaxHpUpdateMessage(final DynamaxAttackNpcBattleHpUpdateMessage message) {
        // Applies only to NPC battles with a dialog; the HP is set to an absolute value.
        if ((battleDialog != null) && (this instanceof NPCBattleController)) {
            oppositePokemon.setCurrentHp(message.getHpAfterChange());
            battleDialog.updateOpponentPokemonHp();
        }
    }


    private MoveEffectiveness getMoveEffectiveness(final Effectiveness effectiveness) {
        // Four values are supported; anything else throws IllegalArgumentException, so a new
        // Effectiveness value must be mapped here before any handler passes it.
        switch (effectiveness) {
            case No_Effect:
                return MoveEffectiveness.NO_EFFECT;
            case Not_Very_Effective:
                return MoveEffectiveness.NOT_VERY_EFFECTIVE;
            case None:
                return MoveEffectiveness.NA;
            case Super_Effective:
                return MoveEffectiveness.SUPER_EFFECTIVE;
            default:
                throw new IllegalArgumentException("not supported " + effectiveness);
        }
    }

    public void handleAssaultLockMessage(final AssaultLockMessage message) {
        battleDialog.addAssaultLock(message.getSlotsToLockList());
    }

    public UIBattler getOppositePokemon() {
        return oppositePokemon;
    }

    public void handleSubstituteInitMessOpp() {
        battleDialog.addBattleMessage(
                BattleMessages.SUBSTITUTE_INIT.getFormattedString(oppositePokemon.getTranslatedName()));
        battleDialog.addSubstituteOnOppPokemon();
    }

    public void handleSubstituteInitMessOur() {
        battleDialog.addBattleMessage(
                BattleMessages.SUBSTITUTE_INIT.getFormattedString(currentPokemon.getTranslatedName()));
        battleDialog.addSubstituteOnOurPokemon();
    }

    private boolean showCatchAnimation() {
        // Defaults to true when the preference has never been set.
        return PREFERENCES.getBoolean("show_catch_animation", true);
    }

    public abstract boolean canCatchingThisPokemonBreakShinyTrackerIfAny();

    public void handleMapExpeditionStatusInducedMessage(final NetworkProtocolV2.NetworkMessageV2.MapExpeditionStartOfBattleStatusInducedMessage message) {
        // The battler is looked up by database ID, so this can be any party member, not only the
        // active one; the status is converted, stored, and logged under that member's name.
        final FormChangingUIBattler pokemonByDatabaseId = battlingPartyByDatabaseId.get(message.getPokemonDatabaseId());
        final MiscStatusType miscStatusType = convertNonVolatileToMiscStatus(message.getStatus());
        pokemonByDatabaseId.setNonVolatileStatusEffect(StatusEffect.getStatusEffect(
                miscStatusType));
        battleDialog.updateOurPokeStatus();
        battleDialog.addBattleMessage(pokemonByDatabaseId.getTranslatedName() + " " + StatusEffect.getInducedMessage(
                miscStatusType));
    }

    public void handleMapExpeditionCurrentHPUpdateDuringBattleMessage(final NetworkProtocolV2.NetworkMessageV2.MapExpeditionCurrentHPUpdateDuringBattleMessage message) {
        // Sets an absolute HP on that party member, but only our active HP bar is refreshed.
        battlingPartyByDatabaseId.get(message.getPokemonId()).setCurrentHp(message.getCurrentHp());
        battleDialog.updateOurPokemonHp();
    }

    public void handleMapExpeditionConfusionEffectInducedDuringBattleMess(final NetworkProtocolV2.NetworkMessageV2.MapExpeditionConfusionEffectInducedDuringBattleMessage message) {
        // Only logs confusion; no state is stored.
        final FormChangingUIBattler pokemonByDatabaseId = battlingPartyByDatabaseId.get(message.getPokemonId());
        battleDialog.addBattleMessage(pokemonByDatabaseId.getTranslatedName() + " " + StatusEffect.getInducedMessage(
                MiscStatusType.Confused));
    }

    private static MiscStatusType convertNonVolatileToMiscStatus(final NetworkProtocolV2.NetworkMessageV2.NonVolatileStatusType status) {
        // Six statuses map across; any other value throws IllegalArgumentException.
        switch (status) {
            case Sleep:
                return MiscStatusType.Sleeping;
            case Poison:
                return MiscStatusType.Psn;
            case Toxic:
                return MiscStatusType.Tox;
            case Burn:
                return MiscStatusType.Burn;
            case Paralysis:
                return MiscStatusType.Paralyzed;
            case Freeze:
                return MiscStatusType.Freeze;
            default:
                throw new IllegalArgumentException("Unknown NonVolatileStatusType: "
                        + status);
        }
    }

    /**
     * The party member is found by database ID and each second-protocol holder is applied to it.
     */
    public void handleMapExpeditionStatChangeMessage(final NetworkProtocolV2.NetworkMessageV2.MapExpeditionStatChangeOurMessage message) {
        final FormChangingUIBattler pokemonByDatabaseId = battlingPartyByDatabaseId.get(message.getPokemonId());
        for (final NetworkProtocolV2.NetworkMessageV2.PokeStatChangeMessageHolderV2 pokeStatChangeMessageHolderV2 : message
                .getStatsAndResultsList()) {
            updateStats(pokemonByDatabaseId, pokeStatChangeMessageHolderV2);
        }
    }

    public void handleMapExpeditionStatChangeOppMessage(NetworkProtocolV2.NetworkMessageV2.MapExpeditionStatChangeOppMessage message) {
        for (final NetworkProtocolV2.NetworkMessageV2.PokeStatChangeMessageHolderV2 pokeStatChangeMessageHolderV2 : message
                .getStatsAndResultsList()) {
            updateStats(oppositePokemon, pokeStatChangeMessageHolderV2);
        }
    }

    /**
     * Adapts the second protocol's holder to updateStat.
     */
    private void updateStats(final UIBattler battler,
                             final NetworkProtocolV2.NetworkMessageV2.PokeStatChangeMessageHolderV2 stat) {
        updateStat(battler, stat.getSuccess(), stat.getStatChange().getStat(), stat.getStatChange().getStatNum());
    }

    private void updateStat(final UIBattler battler, final boolean success, final int stage, final int statTypeOrdinal) {
        // A successful change logs lowered or raised by sign and then applies the stage: success
        // with stage 2 logs 2 and calls changeStage with +2. A failed change logs that the stat is
        // already at its limit and changes nothing.
        if (success) {
            if (stage < 0) {
                battleDialog.addBattleMessage(BattleMessages.STAT_LOWERED.getFormattedString(
                        battler.getTranslatedName(), StatType.values()[statTypeOrdinal],
                        Math.abs(stage)));
            } else {
                battleDialog.addBattleMessage(BattleMessages.STAT_RAISED.getFormattedString(
                        battler.getTranslatedName(), StatType.values()[statTypeOrdinal],
                        Math.abs(stage)));
            }
            battler.changeStage(StatType.values()[statTypeOrdinal], stage);
        } else {
            battleDialog.addBattleMessage(BattleMessages.STATS_AT_MAX_MIN.getFormattedString(
                    battler.getTranslatedName(), StatType.values()[statTypeOrdinal]));
        }
    }

    public void handleBattleItemOrAbilityPopupRemovedMessage(NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupRemovedMessage message) {
        battleDialog.handleBattleItemOrAbilityPopupRemovedMessage(message);
    }

    public void handleBattleItemOrAbilityPopupAddedMessage(NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupAddedMessage message) {
        battleDialog.handleBattleItemOrAbilityPopupAddedMessage(message);
    }

}
