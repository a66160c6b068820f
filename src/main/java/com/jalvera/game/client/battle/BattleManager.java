/*
 * Runs the client side of a battle. One of the startNewBattle overloads prepares ourPlayer and
 * installs a controller for the battle kind. Server battle messages then enter a FIFO queue
 * through queueMessage. Each frame, update releases at most one message, and only while the
 * current controller reports no animation playing. It routes that message by protocol version and
 * type to a handler, and most handlers just forward to the controller. The end-of-battle cases
 * settle money, music, HUD and activity text, and setPlayerNotBattling or forceEndBattle return
 * the player to map movement.
 */
package com.jalvera.game.client.battle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.google.protobuf.MessageLite;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.*;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.evolution.PokemonAfterBattleAndEvolutionMessagesHandler;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.game.client.ui.hud.HUDManager;
import com.jalvera.game.client.ui.hud.PartyHudPanel;
import com.jalvera.game.client.util.Consumer;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Holds one controller at a time. Each startNewBattle replaces it, and no method here sets it back
 * to null, so after the first battle the handlers act on the last installed controller until the
 * next start.
 */
public class BattleManager {

    /**
     * Strings come from the shared_messages bundle with format arguments: the victory money toast,
     * the money-lost chat line and the unrecognized-type notice.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("shared_messages");

    /**
     * Set only by the startNewBattle overloads and null before the first one. update checks it
     * before releasing a message, but the public handlers called directly by other code
     * dereference it with no check, so they need a battle to have been started first.
     */
    private BattleController battleController;

    /**
     * Pending battle messages of either protocol version, in arrival order. queueMessage appends
     * at the tail and update removes one head element per release, so server order is kept.
     */
    private final Queue<MessageLite> battleQueue = new LinkedList<>();

    /**
     * At 0f, stateTime < delay can only hold for a negative accumulated time, so pacing rests on
     * the controller's animation flag alone. A positive value would add that many seconds between
     * consecutive releases.
     */
    private final float delay = 0f; //it will wait this amount of seconds before playing next message
    /**
     * Seconds accumulated since the last release. It only grows while the queue is non-empty, and
     * it goes back to 0f on each release and in resetState.
     */
    private float stateTime = 0;
    /**
     * Handed only to WildBattleController; PvP and NPC controllers are built without it.
     */
    private final float wildBattleRunDelay;
    /**
     * The local player, shared with every controller. setUpPlayer, setPlayerNotBattling and the
     * money and HP methods change it directly.
     */
    private final OurPlayer ourPlayer;
    /**
     * Receives level-up and evolution-possible messages from the battle queue with the whole v1
     * message.
     */
    private final PokemonAfterBattleAndEvolutionMessagesHandler pokemonAfterBattleAndEvolutionMessagesHandler;
    /**
     * Read at each battle start for the battle background id, and told to hide its dialog on a
     * forced end.
     */
    private final MapManager mapManager;
    /**
     * Target for the HP-mismatch diagnostics, money-lost lines, item drops and unrecognized-type
     * notices.
     */
    private final ChatDialog chatDialog;
    private final Stage stage;
    /**
     * Handles the battle messages that change persistent party data outside the controller: caught
     * members, experience, PP and HP updates, and permanently consumed held items.
     */
    private final OurPlayerManager playerManager;
    /**
     * Refreshed with current HP before every dispatched message, and after a battle ends or a
     * member is caught.
     */
    private final PartyHudPanel partyHudPanel;
    /**
     * Receives the player's activity text; every battle-ending case in handleV1Message passes the
     * same exploring text.
     */
    private final Consumer<String> activityStateUpdateCallback;
    private final HUDManager hudManager;

    /**
     * Created per manager. Each battle start looks up the texture for the map's current battle
     * background id, and the controller receives that texture object.
     */
    private final BattleBackgroundTextureCache battleBackgroundTextureCache;
    /**
     * Obtained from ClientModule and cleared at the start of each battle, so the log only covers
     * the battle in progress.
     */
    private final BattleLogRecorder battleLogRecorder;

    /**
     * Bound to the same stage the controllers draw on; used only for the money-earned toast after
     * a victory.
     */
    private final Toaster toaster;
    private final SoundManager soundManager;

    /**
     * Stores the collaborators it is given and creates or looks up the rest: the texture cache is
     * new per manager, while the log recorder and sound manager come from ClientModule.
     */
    public BattleManager(float wildBattleRunDelay, OurPlayer ourPlayer, PokemonAfterBattleAndEvolutionMessagesHandler pokemonAfterBattleAndEvolutionMessagesHandler, MapManager mapManager, ChatDialog chatDialog,
        Stage stage, OurPlayerManager playerManager, PartyHudPanel partyHudPanel, Consumer<String> activityStateUpdateCallback, HUDManager hudManager) {
        this.wildBattleRunDelay = wildBattleRunDelay;
        this.ourPlayer = ourPlayer;
        this.pokemonAfterBattleAndEvolutionMessagesHandler = pokemonAfterBattleAndEvolutionMessagesHandler;
        this.mapManager = mapManager;
        this.chatDialog = chatDialog;
        this.stage = stage;
        this.playerManager = playerManager;
        this.partyHudPanel = partyHudPanel;
        this.activityStateUpdateCallback = activityStateUpdateCallback;
        this.hudManager = hudManager;

        battleBackgroundTextureCache = new BattleBackgroundTextureCache();
        battleLogRecorder = ClientModule.getInstance(BattleLogRecorder.class);

        toaster = Toaster.getInstance(stage);
        soundManager = ClientModule.getSoundManager();
    }

    /**
     * Forwards to the current controller. Like most wrappers below, it is reached from
     * handleV1Message during update or called directly by other code, and in both cases an earlier
     * startNewBattle must have installed a controller.
     */
    public void showSharedBattleMessage(SharedBattleMessage sharedBattleMessage) {
        battleController.showSharedBattleMessage(sharedBattleMessage);
    }
    /**
     * Reached from the White_Herb_Mess case or called directly; only the restored message is
     * passed on.
     */
    public void handleWhiteHerbMessage(WhiteHerbRestoredMessage whiteHerbRestoredMessage){
        battleController.handleWhiteHerbMessage(whiteHerbRestoredMessage);
    }

    /**
     * Private, so the ItemStatChangeMess case of handleV1Message is the only way in.
     */
    private void handleItemStatChangeMessage(ItemStatChangeMessage itemStatChangeMessage) {
        battleController.handleItemStatChangeMessage(itemStatChangeMessage);
    }
    /**
     * For each server HP entry, finds the party member with that database id and compares HP. On a
     * mismatch it writes both values to chat and adopts the server value. Example: local 35
     * against server 30 prints both numbers and sets HP to 30. Equal values are left untouched and
     * print nothing.
     */
    private void syncHps(List<NetworkProtocol.NetworkMessage.HpSyncMessage> syncMessages) {
        for (NetworkProtocol.NetworkMessage.HpSyncMessage x : syncMessages) {
            OurPokemon pokemon = ourPlayer.getPokemonByDatabaseId(x.getId());
            if (pokemon.getCurrentHp() != x.getCurrHp()) {
                chatDialog.addOtherMessage(String.format("%s HP %d and Server HP %d different. Report to admin to help debugging.", pokemon.getTranslatedName(), pokemon.getCurrentHp(), x.getCurrHp()));
                pokemon.setCurrentHp(x.getCurrHp());
            }
        }
    }

    /**
     * PvP start where every timing rule comes from the init message: the move timeout, whether the
     * battle is timed, the full battle timeout, the first-turn timeout, the stall allowances and
     * the timeout after a penalty all go straight into the controller.
     */
    public void startNewBattle(PvpInitMessage message) {
        // Cleared before the controller exists, so the new battle's log starts empty.
        battleLogRecorder.clearMessages();
        // Player setup runs before the controller is built, so the controller receives a player
        // whose battling flag, HP, position and facing already match the server.
        setUpPlayer(message.getHpSyncMessageList(), message.getPosX(), message.getPosY(), message.getFacing());

        // The background texture is resolved once here from the map's id and handed to the
        // controller along with the message's timing values.
        battleController = new PvpBattleController(ourPlayer, stage, message, battleBackgroundTextureCache.get(mapManager.getBattleBackgroundId()), message.getBattleMoveTimeout(), message.getIsTimed(), partyHudPanel , message.getFullBattleTimeout(), message.getBattleMoveTimeoutForFirstTurn(), message.getTotalFailureSecondsAllowedBeforeReduction(), message.getTotalStallFailuresAllowed(), message.getBattleMoveTimeoutAfterPenalty());
        soundManager.playRandomBattleMusic();
    }
    /**
     * PvP start in which a lead must be picked first. The controller is built without timing
     * values, and the pick is confirmed later through handlePvpInitAfterTeamLeadSelectionMessage.
     */
    public void startNewBattle(PvpInitWithLeadPickingMessage message) {
        battleLogRecorder.clearMessages();
        setUpPlayer(message.getHpSyncMessageList(), message.getPosX(), message.getPosY(), message.getFacing());
        battleController = new PvpBattleController(ourPlayer, stage, message, battleBackgroundTextureCache.get(mapManager.getBattleBackgroundId()), partyHudPanel);
        soundManager.playRandomBattleMusic();
    }

    /**
     * Forwards the lead confirmation only while the current controller is a PvpBattleController.
     * When a wild or NPC controller is installed, or no battle has started, the message is
     * dropped.
     */
    public void handlePvpInitAfterTeamLeadSelectionMessage(PvpInitAfterLeadSelectionMessage message) {
        if (battleController != null && battleController instanceof PvpBattleController) {
            ((PvpBattleController) battleController).handleTeamLeadSelectionConfirmation(message);
        }
    }

    /**
     * Wild battles are the only kind that receive wildBattleRunDelay; the texture lookup matches
     * the other overloads.
     */
    public void startNewBattle(WildBattleInitMessage message) {
        battleLogRecorder.clearMessages();
        setUpPlayer(message.getHpSyncMessageList(), message.getPosX(), message.getPosY(), message.getFacing());
        Texture texture = battleBackgroundTextureCache.get(mapManager.getBattleBackgroundId());
        battleController = new WildBattleController(wildBattleRunDelay, ourPlayer, message, stage, texture);
        soundManager.playRandomBattleMusic();
    }

    /**
     * NPC battle start: same log clearing, player setup, background lookup and music as the other
     * overloads, with an NPCBattleController.
     */
    public void startNewBattle(NpcBattleInitMessage message) {
        battleLogRecorder.clearMessages();
        setUpPlayer(message.getHpSyncMessageList(), message.getPosX(), message.getPosY(), message.getFacing());
        battleController = new NPCBattleController(ourPlayer, message, stage, battleBackgroundTextureCache.get(mapManager.getBattleBackgroundId()));
        soundManager.playRandomBattleMusic();
    }

    /**
     * Shared preparation for every battle kind, in this order: mark the player as battling, reset
     * the party, apply server HP, drop pending movement, place the player at the server position
     * and facing, then move the party leader. The leader update comes last so it uses the new
     * position and facing.
     */
    private void setUpPlayer(List<NetworkProtocol.NetworkMessage.HpSyncMessage> hpSyncMessageList, int posX, int posY, Direction facing) {
        ourPlayer.setBattling(true);
        // syncHps runs after resetParty, so the server HP values are the last ones written to the
        // party.
        ourPlayer.resetParty();
        syncHps(hpSyncMessageList);
        // Pending steps are dropped before setPosition, so no queued step is applied after the
        // server position is set.
        ourPlayer.clearMovementQueue();
        ourPlayer.setPosition(posX, posY);
        ourPlayer.setFacing(facing);
        ourPlayer.updatePartyLeaderPosition();

    }

    /**
     * Victory handling. It credits the reward, plays a coin sound and may show a toast when the
     * reward is positive, moves the player to the map position from the message, then lets the
     * controller close the battle before music stops and the HUD shows the new balance.
     */
    public void endBattle(BattleVictoryMessage message) {

        // Added even when zero; only the coin sound and toast depend on a positive amount.
        ourPlayer.addMoney(message.getMoney());
        if (message.getMoney() > 0) {
            soundManager.playCoinSound();
            // The toast shows unless the show_money_made_notification preference is stored as
            // false; missing preferences count as true. The text fills wild_money_drop with the
            // controller's opposing member name and the amount, for example that name and 120 for
            // a reward of 120.
            if (Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("show_money_made_notification", true)) {
                this.toaster.showMessageToast(LOCALE_SERVICE.get("wild_money_drop", battleController.oppositePokemon.getTranslatedName(), message.getMoney()));
            }
        }
        // The post-battle map position is set before handleVictory, so the controller closes the
        // battle with the player already placed on the map.
        this.ourPlayer.setPosition(message.getMapPosX(), message.getMapPosY());
        battleController.handleVictory();
        soundManager.stopBattleMusic();
        // Runs after the money change, so the HUD reads the updated balance.
        this.hudManager.moneyUpdated();
    }

    /**
     * Lets the controller close the battle after a successful flee, then stops the music. The
     * message itself carries nothing that is used here.
     */
    public void handleFleeSuccessMessage(FleeSuccessMessage message) {
        battleController.handleFleeSuccessMessage();
        soundManager.stopBattleMusic();
    }

    /**
     * The NpcBattleOverAckRequestMessage case calls this, then resets the activity text.
     */
    public void removeDialogAndSendAckDuringNpcBattle() {
        battleController.removeDialogAndSendAckDuringNpcBattle();
    }

    /**
     * Loss handling. It deducts the loss amount, adds a chat line only when the amount is
     * positive, then lets the controller handle the loss. Unlike a victory, the player's map
     * position is not changed here.
     */
    public void endBattle(BattleLossMessage message) {

        ourPlayer.deductMoney(message.getMoneyLoss());
        if (message.getMoneyLoss() > 0) {
            chatDialog.addSystemMessage(LOCALE_SERVICE.get("battle_money_lost", message.getMoneyLoss()));
        }
        battleController.handleLoss();
        soundManager.stopBattleMusic();
        this.hudManager.moneyUpdated();
    }

    /**
     * Handled like a loss: the tie amount is deducted and reported with the same battle_money_lost
     * text, and only a positive amount produces the line.
     */
    public void endBattle(BattleTieMessage message) {
        ourPlayer.deductMoney(message.getMoney());
        if (message.getMoney() > 0) {
            chatDialog.addSystemMessage(LOCALE_SERVICE.get("battle_money_lost", message.getMoney()));
        }
        battleController.handleTie();
        soundManager.stopBattleMusic();
        this.hudManager.moneyUpdated();
    }

    /**
     * The message name picks the side: an HpChangeForAtkMessage updates the opponent's active
     * member.
     */
    public void handleHpChangeAttackerMessgae(HpChangeForAtkMessage message) {
        battleController.handleHpChangeForOppPokemon(message);
    }

    /**
     * An HpChangeForDefMessage updates our active member.
     */
    public void handleHpChangeDefenderMessgae(HpChangeForDefMessage message) {
        battleController.handleHpChangeForOurPokemon(message);
    }

    /**
     * An ordinary opponent switch is announced with FAINT_SWITCH_OPP. Forced opponent switches
     * reuse the same controller method with FORCED_SWITCH_OPP.
     */
    public void handleOppPokeSwitchMessage(OpponentPokeSwitchMessage message) {
        battleController.handleEnemyPokeSwitchMessage(message, BattleMessages.FAINT_SWITCH_OPP);
    }

    /**
     * Only the slot number of the accepted switch reaches the controller.
     */
    public void handleSwitchAcceptedMessage(SwitchAcceptedMessage message) {
        battleController.handleSwitchAccept(message.getSlotNum());
    }

    public void handleAttackMissedMessage(AttackMissedMessage message) {
        battleController.handleAttackMissedMessage(message);

    }

    /**
     * A Faint_Switch request opens the faint-switch flow; every other SwitchType goes to
     * handleAttackSwitchRequest.
     */
    public void handleSwitchRequestMessage(SwitchRequestMessage message) {
        if (message.getType() == SwitchType.Faint_Switch) {
            battleController.handleFaintSwitchRequest();
        } else {
            battleController.handleAttackSwitchRequest();
        }
    }

    /**
     * Called for Mov_Req_Mess; the controller enables its buttons so the next move can be chosen.
     */
    public void requestNextMove() {
        battleController.enableButtonsForNextMove();
    }

    /**
     * Only the damage amount is passed on for our member's recoil.
     */
    public void handleOurPokeRecoilMessage(OurPokeRecoilMessage message) {
        battleController.handleRecoilForOurPoke(message.getDamage());
    }

    /**
     * Only the damage amount is passed on for the opponent's recoil.
     */
    public void handleOppPokeRecoilMessage(OppPokeRecoilMessage oppPokeRecoilMessage) {
        battleController.handleRecoilForOppPoke(oppPokeRecoilMessage.getDamage());
    }

    public void handleEnemyPokeStatChangeMessage(EnemyPokeBattleStatChangeMessage enemyPokeBattleStatChangeMessage) {
        this.battleController.handleEnemyPokeStatChangeMessage(enemyPokeBattleStatChangeMessage);
    }

    public void handleOurPokeStatChangeMessage(OurPokeBattleStatChangeMessage ourPokeBattleStatChangeMessage) {
        this.battleController.handleOurPokeStatChangeMessage(ourPokeBattleStatChangeMessage);
    }

    /**
     * Called from the Ite_Use_Mess case only while the player is battling. By then that case has
     * already updated the inventory on ourPlayer.
     */
    public void updateItemQuantity(ItemUsedMessage itemUsedMessage) {
        this.battleController.handleItemUsedMessage(itemUsedMessage);
    }

    /**
     * The controller receives the sound manager and afterCatchAction. The Poke_Cat_Succ_Mess case
     * supplies an action that adds the caught member to the party for PARTY transfers.
     */
    public void handlePokeCatchSuccessMessage(int pokeballId, Runnable afterCatchAction){
        this.battleController.handlePokeCatchSuccessMessage(pokeballId, soundManager, afterCatchAction);
    }
    /**
     * Only the ball id from the fail message is forwarded.
     */
    public void handlePokeCatchFailMessage(int pokeballId){
        this.battleController.handlePokeCatchFailMessage(pokeballId);
    }
    public void handleStatusEffectAffectMessageOur(BattleStatusEffectAffectMessageOur battleStatusEffectAffectMessageOur){
        this.battleController.handleStatusEffectAffectMessageOur(battleStatusEffectAffectMessageOur);
    }
    public void handleStatusEffectAffectMessageOpp(BattleStatusEffectAffectMessageOpp battleStatusEffectAffectMessageOpp){
        this.battleController.handleStatusEffectAffectMessageOpp(battleStatusEffectAffectMessageOpp);
    }
    public void handleStatusEffectInducedMessageOur(StatusInducedMessageOur statusInducedMessageOur){
        this.battleController.handleStatusInducedMessageOur(statusInducedMessageOur);
    }
    public void handleStatusEffectInducedMessageOpp(StatusInducedMessageOpp statusInducedMessageOpp){
        this.battleController.handleStatusInducedMessageOpp(statusInducedMessageOpp);
    }
    /**
     * Only the status type from the removal message is forwarded, not the whole message.
     */
    public void handleStatusRemoveMessageOur(StatusRemovedMessageOur statusRemovedMessageOur){
        this.battleController.handleStatusRemovedMessageOur(statusRemovedMessageOur.getType());
    }
    public void handleStatusRemoveMessageOpp(StatusRemovedMessageOpp statusRemovedMessageOpp){
        this.battleController.handleStatusRemovedMessageOpp(statusRemovedMessageOpp.getType());
    }
    /**
     * Only the absorbed amount is forwarded, for the opponent and for our member alike.
     */
    public void handleOppPokemonHpAbsorbed(HpAbsorbedMessageOpp message) {
        this.battleController.handleHpAbsorbedForOpponentPokemon(message.getHpAbsorbed());
    }

    public void handleOurPokemonHpAbsorbed(HpAbsorbedMessageOur message) {
        this.battleController.handleHpAbsorbedForOurPokemon(message.getHpAbsorbed());
    }

    public void handleHpRecoverMessageByOpponent(HpRecoverMessageOpp hpRecoverMessageOpp) {
        this.battleController.handleHpRecoveredMessageByOpponent(hpRecoverMessageOpp);
    }
    public void handleHpRecoverMessageByOurPokemon(HpRecoverMessageOur hpRecoverMessageOur){
        this.battleController.handleHpRecoveredMessageByOurPokemon(hpRecoverMessageOur);
    }

    /**
     * Also passes the chat dialog to the controller along with the drop message.
     */
    public void handleItemDrop(ItemDropMessage message){
        this.battleController.handleItemDrop(message, this.chatDialog);
    }

    public void handleMoveFailMessageOpp(MoveFailureOppMessage message){
        this.battleController.handleMoveFailMessageOpp(message);
    }
    public void handleMoveFailMessageOur(MoveFailureOurMessage message){
        this.battleController.handleMoveFailMessageOur(message);
    }

    public void handleMultiHitMessageOpp(MultiHitMessageOpp message){
        this.battleController.handleMultiHitMessageOpp(message);
    }

    public void handleMultiHitMessageOur(MultiHitMessageOur message){
        this.battleController.handleMultiHitMessageOur(message);
    }
    public void handleLockMessage(LockMessage message){
        this.battleController.handleLock(message);
    }
    public void handleLockRemoveMessage(LockRemoveMessage message){
        this.battleController.handleLockRemoveMessage(message);
    }

    public void handleBatPokeHealMessageOpp(BattlePokemonHealMessageOpp message){
        this.battleController.handleBatPokeHealMessageOpp(message);
    }
    public void handleBatPokeHealMessageOur(BattlePokemonHealMessageOur message){
        this.battleController.handleBatPokeHealMessageOur(message);
    }
    public void handleWeatherAttackMessageOpp(WeatherInducedMessageOpp message){
        this.battleController.handleWeatherAttackMessageOpp(message);
    }
    public void handleWeatherAttackMessageOur(WeatherInducedMessageOur message){
        this.battleController.handleWeatherAttackMessageOur(message);
    }
    public void handleFieldWeatherInducedMessage(FieldWeatherInducedMessage message){
        this.battleController.handleFieldWeatherInducedMessage(message);
    }

    public void handleWeatherEffectTickMessage(WeatherTickMessage message){
        this.battleController.handleWeatherTickMessage(message);
    }

    public void handleWeatherHpChangeMessageOpp(WeatherHpChangeMessageOpp message){
        this.battleController.handleHpChangeMessageDueToWeatherOpp(message);
    }

    public void handleWeatherHpChangeMessageOur(WeatherHpChangeMessageOur message){
        this.battleController.handleHpChangeMessageDueToWeatherOur(message);
    }

    public void handlePainSplitHpChangeOppMessage(PainSplitHpChangeMessageOpp message){
        this.battleController.handlePainSplitHpChangeOppMessage(message);
    }

    public void handlePainSplitHpChangeOurMessage(PainSplitHpChangeMessageOur message){
        this.battleController.handlePainSplitHpChangeOurMessage(message);
    }

    /**
     * Private like the Our variant below, so the EntryHazardAddOppMess and EntryHazardAddOurMess
     * cases are the only callers.
     */
    private void handleEntryHazardAddOppMessage(EntryHazardAddOppMessage message){
        this.battleController.handleEntryHazardAddOppMessage(message);
    }
    private void handleEntryHazardAddOurMessage(EntryHazardAddOurMessage message){
        this.battleController.handleEntryHazardAddOurMessage(message);
    }

    /**
     * Entry-hazard moves go to the controller's field-effect induction handlers, one per side.
     */
    public void handleEntryHazardMoveOpp(EntryHazardMoveOpp message){
        this.battleController.handleFieldEffectInductionMoveOpp(message);
    }

    public void handleEntryHazardMoveOur(EntryHazardMoveOur message){
        this.battleController.handleFieldEffectInductionMoveOur(message);
    }

    /**
     * Stat changes caused by hazards are forwarded per side; the Our variant follows the
     * field-removal handlers.
     */
    public void handleEntryHazardStatChangeOpp(EntryHazardStatChangeOpp message){
        this.battleController.handleEntryHazardStatChangeOpp(message);
    }

    public void handleBattleFieldRemovedMessageOpp(BattleFieldEffectRemovalMessageOpp message){
        this.battleController.handleFieldRemovedMessageOpp(message);
    }

    public void handleBattleFieldRemovedMessageOur(BattleFieldEffectRemovalMessageOur message){
        this.battleController.handleFieldRemovedMessageOur(message);
    }

    public void handleEntryHazardStatChangeOur(EntryHazardStatChangeOur message){
        this.battleController.handleEntryHazardStatChangeOur(message);
    }

    /**
     * Field effect ticks are forwarded per side unchanged.
     */
    public void handleBattleFielTickMessageOpp(BattleFieldTickMessageOpp battleFieldTickMessageOpp){
        this.battleController.handleBattleFielTickMessageOpp(battleFieldTickMessageOpp);
    }

    public void handleBattleFielTickMessageOur(BattleFieldTickMessageOur battleFieldTickMessageOur){
        this.battleController.handleBattleFielTickMessageOur(battleFieldTickMessageOur);
    }

    /**
     * Bag-item HP restores use their own controller handler, separate from held-item HP ticks.
     */
    public void handleBattleBagItemHpHealMessage(BattleBagItemHpRestoreMessage battleBagItemHpRestoreMessage){
        this.battleController.handleBattleBagItemUseHpRestoreMessage(battleBagItemHpRestoreMessage);
    }
    public void handleItemHpTickMessageOpp(ItemHpTickMessageOpp message){
        this.battleController.handleItemHpTickMessageOpp(message);
    }
    public void handleItemHpTickMessageOur(ItemHpTickMessageOur tickMessage){
        this.battleController.handleItemHpTickMessageOur(tickMessage);
    }
    public void handleItemRecoilMessageOpp(ItemHurtMessageOpp message){
        this.battleController.handleItemRecoilMessageOpp(message);
    }
    public void handleItemRecoilMessageOur(ItemHurtMessageOur message){
        this.battleController.handleItemRecoilMessageOur(message);
    }
    /**
     * Held items used up during battle, per side. Permanent removal of a held item goes through
     * playerManager in the BattleItemPermanentlyConsumedMess case instead.
     */
    public void handleBattleItemConsumedMessageOpp(ItemConsumedDuringBattleMessageOpp message){
        this.battleController.handleBattleItemConsumedMessageOpp(message);
    }
    public void handleBattleItemConsumedMessageOur(ItemConsumedDuringBattleMessageOur message){
        this.battleController.handleBattleItemConsumedMessageOur(message);
    }
    public void handleBattleItemUnusableMessageOpp(ItemUnusableDuringBattleOpp message){
        this.battleController.handleBattleItemUnusableMessageOpp(message);
    }
    public void handleBattleItemUnusableMessageOur(ItemUnusableDuringBattleOur messsage){
        this.battleController.handleBattleItemUnusableMessageOur(messsage);
    }
    public void handleWishHpRecoveryMessageOpp(WishHpRecoveryMessageOpp message){
        this.battleController.handleWishHpRecoveryMessageOpp(message);
    }

    public void handleWishHpRecoveryMessageOur(WishHpRecoveryMessageOur message){
        this.battleController.handleWishHpRecoveryMessageOur(message);
    }

    /**
     * Trap, taunt, torment and choice locks come in add/remove pairs. Only taunt, torment and
     * choice add calls carry a message; all remove calls and the trap add take none.
     */
    public void addTrapLock(){
        this.battleController.addTrapLock();
    }
    public void removeTrapLock(){
        this.battleController.removeTrapLock();
    }

    public void addTauntLock(TauntLockMessage tauntLockMessage){
        this.battleController.addTauntLock(tauntLockMessage);
    }
    public void removeTauntLock(){
        this.battleController.removeTauntLock();
    }

    public void addTormentLock(TormentLockMessage tormentLockMessage){
        this.battleController.addTormentLock(tormentLockMessage);
    }
    public void removeTormentLock(){
        this.battleController.removeTormentLock();
    }
    public void addChoiceLock(ChoiceLockMessage choiceLockMessage){
        this.battleController.addChoiceLock(choiceLockMessage);
    }
    public void removeChoiceLock(){
        this.battleController.removeChoiceLock();
    }

    public void handleEntryHazardHpLossOpp(EntryHazardHpLostOpp message){
        this.battleController.handleEntryHazardHpLossOpp(message);
    }
    public void handleEntryHazardHpLossOur(EntryHazardHpLostOur message){
        this.battleController.handleEntryHazardHpLossOur(message);
    }

    /**
     * Protect-type moves are forwarded per side with their message.
     */
    public void handleProtectAttackUsedOpponent(ProtectAttackUsedOpp message){
        this.battleController.handleProtectAttackUsedOpponent(message);
    }
    public void handleProtectAttackUsedOur(ProtectAttackUsedOur message){
        this.battleController.handleProtectAttackUsedOur(message);
    }
    /**
     * Takes no payload; which side used the move is given only by which of the two methods is
     * called.
     */
    public void handleClearSmogUsedByOpponentMessage() {
        this.battleController.handleClearSmogUsedByOpponentMessage();
    }

    /**
     * Called for Bat_Stat_Mod_Reset_Mess with the reset message unchanged.
     */
    public void handleHazeStatModifierResetMessage(BattleStatModifierResetMessage message) {
        this.battleController.handleHazeStatModifierResetMessage(message);
    }

    public void handleClearSmogUsedByUsMessage() {
        this.battleController.handleClearSmogUsedByUsMessage();
    }

    public void handleItemKnockedOffMessageOur(BattleItemKnockedOffOurMessage message) {
        this.battleController.handleItemKnockedOffMessageOur(message);
    }

    public void handleItemKnockedOffMessageOpp(BattleItemKnockedOffOppMessage message) {
        this.battleController.handleItemKnockedOffMessageOpp(message);
    }

    /**
     * Private, so the Weather_Remove_Mess case is the only caller.
     */
    private void handleWeatherRemovedMessage(WeatherRemoveMessage message) {
        this.battleController.handleWeatherRemovedMessage(message);
    }

    public void handleSwitchinWeatherInducedMessage(SwitchInWeatherInducedMessage message) {
        this.battleController.handleSwitchinWeatherInducedMessage(message);
    }

    /**
     * Ability HP heal ticks, HP losses and stat changes each have their own controller handler.
     */
    public void handleAbilityHpTickHealMessage(AbilityHpHealTickMessage message) {
        this.battleController.handleAbilityHpTickHealMessage(message);
    }

    public void handleAbilityHpTickLossMessage(AbilityHpLostMessage message) {
        this.battleController.handleAbilityHpTickLossMessage(message);
    }

    public void handleAbilityStatChangeMessage(AbilityHpStatChangeMessage message) {
        this.battleController.handleAbilityHpStatChangeMessage(message);
    }

    /**
     * Terrain handlers forward switch-in induction, per-side moves, removal and ticks unchanged.
     */
    public void handleSwitchInTerrainInducedMessage(SwitchInTerrainInducedMessage message){
        this.battleController.handleSwitchInTerrainInducedMessage(message);
    }

    public void handleTerrainEffectMoveOpp(TerrainEffectMoveOpp message){
        this.battleController.handleTerrainEffectMoveOpp(message);
    }

    public void handleTerrainEffectMoveOur(TerrainEffectMoveOur message){
        this.battleController.handleTerrainEffectMoveOur(message);
    }

    public void handleTerrainRemovedMessage(TerrainRemovedMessage message){
        this.battleController.handleTerrainRemovedMessage(message);
    }

    public void handleTerrainHpHealTickMessage(TerrainHpTickHealMessage message){
        this.battleController.handleTerrainHpHealTickMessage(message);
    }

    public void handleTerrainTickMessage(TerrainTickMessage message){
        this.battleController.handleTerrainTickMessage(message);
    }

    public void handleAbilityStatusInducedMessage(AbilityStatusInducedMessage message) {
        this.battleController.handleAbilityStatusInducedMessage(message);
    }

    public void handleMummyAbilityMessage(MummyAbilityMessage message) {
        this.battleController.handleMummyAbilityMessage(message);
    }

    public void handleAbilityTraceMessage(TraceAbilityMessage message) {
        this.battleController.handleAbilityTraceMessage(message);
    }

    public void handleFlashFireActivatedMessage(FlashFireActivatedMessage message) {
        this.battleController.handleFlashFireActivatedMessage(message);
    }

    /**
     * Forwards the regenerator HP change; the v1 case reads it with the message's
     * getRrgeneratorHpChangeMessage accessor.
     */
    public void handleRegenratorMessage(RegeneratorHpChangeMessage message) {
        this.battleController.handleRegeneratorMessage(message);
    }

    /**
     * Trick room move, removal and tick are forwarded; removal carries no message.
     */
    public void handleTrickRoomMoveMessage(TrickRoomMoveMessage message) {
        this.battleController.handleTrickRoomMoveMessage(message);
    }

    public void handleTrickRoomRemovedMessage() {
        this.battleController.handleTrickRoomRemovedMessage();
    }

    public void handleTrickRoomTickMessage(TrickRoomTickMessage message) {
        this.battleController.handleTrickRoomTickMessage(message);
    }

    /**
     * Unwraps the embedded switch message and reuses the ordinary opponent-switch handler with the
     * forced-switch text.
     */
    public void handleOpponentPokemonForcedSwitchedInMessage(OppPokemonForceSwitchMessage message) {
        this.battleController.handleEnemyPokeSwitchMessage(message.getMessage(), BattleMessages.FORCED_SWITCH_OPP);
    }
    /**
     * Our forced switch passes only the database id of the member sent in.
     */
    public void handleOurPokemonForcedSwitchedInMessage(OurPokemonForceSwitchMessage message) {
        this.battleController.handleForcedSwitch(message.getDatabaseId());
    }

    /**
     * Both sides call handleAttackedUsingMessage; overload resolution on the message type picks
     * the controller method.
     */
    public void handleOurPokemonAttackedUsingMessage(OurPokemonAttackedUsingMessage message){
        this.battleController.handleAttackedUsingMessage(message);
    }

    public void handleOppPokemonAttackedUsingMessage(OppPokemonAttackedUsingMessage message){
        this.battleController.handleAttackedUsingMessage(message);
    }

    /**
     * Forwards the server's answer to a mega evolution request to the controller.
     */
    public void handleMegaEvolutionResponseMessage(MegaEvolutionRequestResponseMessage message) {
        this.battleController.handleMegaEvolutionResponseMessage(message);
    }

    /**
     * Form-change handlers are private and reached only from their v1 cases.
     */
    private void handleOurPokemonFormChangeMessage(OurPokemonFormChangeMessage message) {
        this.battleController.handleOurPokemonFormChangeMessage(message);
    }

    private void handleOppPokemonFormChangeMessage(OppPokemonFormChangeMessage message) {
        this.battleController.handleOppPokemonFormChangeMessage(message);
    }

    public void handleOurPokemonCourtChangeMessage(OurPokemonCourtChangeMessage message) {
        this.battleController.handleOurPokemonCourtChangeMessage(message);
    }

    public void handleOpponentPokemonCourtChangeMessage(OppPokemonCourtChangeMessage message) {
        this.battleController.handleOpponentPokemonCourtChangeMessage(message);
    }

    /**
     * Checks battling again at dispatch time. queueMessage only filters these by battle state when
     * they arrive, and the battle can end before update reaches the message.
     */
    private void handleDynamaxHpUpdateMessage(DynamaxAttackNpcBattleHpUpdateMessage dynamaxAttackNpcHpUpdateMessage) {
        if (ourPlayer.isBattling()) {
            this.battleController.handleDynamaxHpUpdateMessage(dynamaxAttackNpcHpUpdateMessage);
        }
    }

    /**
     * Returns the player to map movement. Pending steps are dropped before the flag is cleared,
     * the leader is realigned and the pacing timer is reset. The controller and any still-queued
     * messages are left in place.
     */
    public void setPlayerNotBattling() {
        this.ourPlayer.clearMovementQueue();
        this.ourPlayer.setBattling(false);
        this.ourPlayer.updatePartyLeaderPosition();
        resetState();
    }

    /**
     * Clears the player's battle state before asking the controller to tear down, so the player is
     * already out of battle while the controller ends.
     */
    public void forceEndBattle() {
        setPlayerNotBattling();
        this.battleController.forceEndBattle();
    }

    private void handleAssaultLockMessage(AssaultLockMessage message) {
        this.battleController.handleAssaultLockMessage(message);
    }
    /**
     * Releases at most one message per call. The head is peeked first, so a message waiting on an
     * animation stays at the front. It is polled only once a controller exists and reports no
     * animation. The party HP display is refreshed just before dispatch, so it shows the state
     * left by earlier messages.
     */
    public void update(float delta) {
        final MessageLite message = battleQueue.peek();
        if (message != null) {
            // Time is counted only while a message is waiting; an empty queue leaves stateTime
            // unchanged.
            stateTime += delta;
            // With no controller yet, queued messages are kept rather than dispatched or lost.
            if (battleController == null) return;
            if (stateTime < delay || battleController.isAnimationPlaying()) {
                return;
            }
            partyHudPanel.updateHp();
            stateTime = 0f;
            // Removed before the handler runs, so a handler that throws does not leave the same
            // message at the head to be retried every frame.
            battleQueue.poll();

            // A MessageLite of any other type matches neither branch and is dropped silently,
            // having already been polled.
            if (message instanceof NetworkProtocol.NetworkMessage) {
                handleV1Message((NetworkProtocol.NetworkMessage) message);
            } else if (message instanceof NetworkProtocolV2.NetworkMessageV2) {
                handleV2Message((NetworkProtocolV2.NetworkMessageV2) message);
            }
        }
    }

    /**
     * Protocol v2 dispatch. Map expedition effects, the hammer lock pair and the item or ability
     * popups go straight to the controller. Any other type is reported in chat as unrecognized,
     * with no exception.
     */
    private void handleV2Message(NetworkProtocolV2.NetworkMessageV2 message) {
        switch (message.getType()) {
            case MapExpeditionStatusInducedMess:
                battleController.handleMapExpeditionStatusInducedMessage(message.getMapExpeditionStartOfBattleStatusInducedMessage());
                break;
            case MapExpeditionCurrentHPUpdateDuringBattleMess:
                battleController.handleMapExpeditionCurrentHPUpdateDuringBattleMessage(message.getMapExpeditionCurrentHPUpdateDuringBattleMessage());
                break;
            case MapExpeditionConfusionEffectInducedDuringBattleMess:
                battleController.handleMapExpeditionConfusionEffectInducedDuringBattleMess(message.getMapExpeditionConfusionEffectInducedDuringBattleMessage());
                break;
            case MapExpeditionStatChangeOurMess:
                battleController.handleMapExpeditionStatChangeMessage(message.getMapExpeditionStatChangeOurMessage());
                break;
            case MapExpeditionStatChangeOppMess:
                battleController.handleMapExpeditionStatChangeOppMessage(message.getMapExpeditionStatChangeOppMessage());
                break;
            case GigatonHammerLockMess:
                battleController.addGigatonHammerLock(message.getGigatonHammerLockMessage());
                break;
            case GigatonHammerLockMessRemoveMess:
                battleController.removeGigatonHammerLock();
                break;
            case BattleItemOrAbilityPopupAddedMess:
                battleController.handleBattleItemOrAbilityPopupAddedMessage(message.getBattleItemOrAbilityPopupAddedMessage());
                break;
            case BattleItemOrAbilityPopupRemovedMess:
                battleController.handleBattleItemOrAbilityPopupRemovedMessage(message.getBattleItemOrAbilityPopupRemovedMessage());
                break;
            default:
                // The type value is formatted into the unrecognized_message text, so the chat line
                // names it.
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("unrecognized_message", message.getType()));
        }
    }


    /**
     * Protocol v1 dispatch. Most cases unwrap the typed sub-message and call the matching wrapper
     * above. The battle-ending cases also refresh the party panel and reset the activity text, and
     * a few cases act on ourPlayer or playerManager instead of the controller. Unknown types
     * produce a chat notice.
     */
    private void handleV1Message(NetworkProtocol.NetworkMessage message) {
        switch (message.getType()) {
            // Acknowledgement first, then the activity text goes back to exploring.
            case NpcBattleOverAckRequestMessage:
                removeDialogAndSendAckDuringNpcBattle();
                activityStateUpdateCallback.accept("Exploring the Pokémon World");
                break;
            // After the flee, the party panel refreshes its members and sets the map manager's
            // dialog flag to true.
            case Flee_Suc_Mes:
                handleFleeSuccessMessage(message.getFleeSuccessMessage());
                partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
                activityStateUpdateCallback.accept("Exploring the Pokémon World");
                break;
            // Victory, loss and tie share one tail: a party refresh after battle and the exploring
            // activity text. None of these cases calls setPlayerNotBattling.
            case Batt_Vic_Mess:
                endBattle(message.getBattleVictoryMessage());
                partyHudPanel.updatePartyMembersAfterBattle();
                activityStateUpdateCallback.accept("Exploring the Pokémon World");
                break;
            case Batt_Loss_Mess:
                endBattle(message.getBattleLossMessage());
                partyHudPanel.updatePartyMembersAfterBattle();
                activityStateUpdateCallback.accept("Exploring the Pokémon World");
                break;
            case Batt_Tie_Mess:
                endBattle(message.getBattleTieMessage());
                partyHudPanel.updatePartyMembersAfterBattle();
                activityStateUpdateCallback.accept("Exploring the Pokémon World");
                break;
            // forceEndBattle already clears the battle flag, resets the timer and tears down the
            // controller. This case then hides the map dialog, runs resetState a second time and
            // stops the music, which forceEndBattle in this class does not do.
            case ForceEndBattleMessage:
                forceEndBattle();
                mapManager.dialogShown(false);
                resetState();
                soundManager.stopBattleMusic();
                activityStateUpdateCallback.accept("Exploring the Pokémon World");
                break;
            case HP_Change_Atk_Mes:
                handleHpChangeAttackerMessgae(message.getHpChangeForAtkMessage());
                break;
            case HP_Change_Def_Mes:
                handleHpChangeDefenderMessgae(message.getHpChangeForDefMessage());
                break;
            case Mov_Req_Mess:
                requestNextMove();
                break;
            case OppPokemonForceSwitchMess:
                handleOpponentPokemonForcedSwitchedInMessage(message.getOppPokemonForceSwitchMessage());
                break;
            case OurPokemonAttackedUsingMess:
                handleOurPokemonAttackedUsingMessage(message.getOurPokemonAttackedUsingMessage());
                break;
            case OppPokemonAttackedUsingMess:
                handleOppPokemonAttackedUsingMessage(message.getOppPokemonAttackedUsingMessage());
                break;
            case OurPokemonForceSwitchMess:
                handleOurPokemonForcedSwitchedInMessage(message.getOurPokemonForceSwitchMessage());
                break;
            case Swi_Acc_Mess:
                handleSwitchAcceptedMessage(message.getSwitchAcceptedMessage());

                break;
            case Swi_Req_Mess:
                handleSwitchRequestMessage(message.getSwitchRequestMessage());
                break;
            case Opp_Poke_Swi_Mess:
                handleOppPokeSwitchMessage(message.getOpponentPokeSwitchMessage());
                break;
            case White_Herb_Mess:
                handleWhiteHerbMessage(message.getWhiteHerbRestoredMessage());
                break;
            case ItemStatChangeMess:
                handleItemStatChangeMessage(message.getItemStatChangeMessage());
                break;
            case Opp_Poke_Rec_Mess:
                handleOppPokeRecoilMessage(message.getOppPokeRecoilMessage());
                break;
            case Our_Poke_Rec_Mess:
                handleOurPokeRecoilMessage(message.getOurPokeRecoilMessage());
                break;
            case Ene_Poke_Batt_Stat_Cha_Mess:
                handleEnemyPokeStatChangeMessage(message.getEnemyPokeBattleStatChangeMessage());
                break;
            case Our_Poke_Batt_Stat_Cha_Mess:
                handleOurPokeStatChangeMessage(message.getOurPokeBattleStatChangeMessage());
                break;
            // The inventory on ourPlayer is updated in every case. The controller is notified only
            // while isBattling is true, so an item used outside battle changes the inventory
            // alone.
            case Ite_Use_Mess:
                this.ourPlayer.updateItemQuantity(message.getItemUsedMessage());
                if (this.ourPlayer.isBattling()) {
                    this.updateItemQuantity(message.getItemUsedMessage());
                }
                break;
            case Poke_Cat_Fail_Mess:
                this.handlePokeCatchFailMessage(message.getPokemonCatchFailMessage().getPokeballId());
                break;
            case Poke_Cat_Succ_Mess:
                // The lambda goes to the controller as afterCatchAction. When run, it re-reads the
                // captured message and adds the member to the party and refreshes the panel only
                // for PARTY transfers; other transfer types leave the party unchanged.
                this.handlePokeCatchSuccessMessage(message.getPokemonCatchSuccessMessage().getPokeballId(), () -> {
                    if (message.getPokemonCatchSuccessMessage().getTransferType() == NetworkProtocol.NetworkMessage.TransferType.PARTY) {
                        playerManager.addPokemon(message.getPokemonCatchSuccessMessage());
                        partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
                    }
                });
                break;
            case Status_Eff_Aff_Our:
                handleStatusEffectAffectMessageOur(message.getBattleStatusEffectAffectMessageOur());
                break;
            case Status_Eff_Aff_Opp:
                handleStatusEffectAffectMessageOpp(message.getBattleStatusEffectAffectMessageOpp());
                break;
            case Status_Ind_Mess_Our:
                handleStatusEffectInducedMessageOur(message.getStatusInducedMessageOur());
                break;
            case Status_Ind_Mess_Opp:
                handleStatusEffectInducedMessageOpp(message.getStatusInducedMessageOpp());
                break;
            case Status_Rem_Mess_Opp:
                handleStatusRemoveMessageOpp(message.getStatusRemovedMessageOpp());
                break;
            case Status_Rem_Mess_Our:
                handleStatusRemoveMessageOur(message.getStatusRemovedMessageOur());
                break;
            case Att_Miss_Mess:
                handleAttackMissedMessage(message.getAttackMissedMessage());
                break;
            case Hp_Abs_Mess_Opp:
                handleOppPokemonHpAbsorbed(message.getHpAbsorbedMessageOpp());
                break;
            case Hp_Abs_Mess_Our:
                handleOurPokemonHpAbsorbed(message.getHpAbsorbedMessageOur());
                break;
            case Recover_Mess_Opp:
                handleHpRecoverMessageByOpponent(message.getHpRecoverMessageOpp());
                break;
            case Recover_Mess_Our:
                handleHpRecoverMessageByOurPokemon(message.getHpRecoverMessageOur());
                break;
            case Item_Drop_Mess:
                handleItemDrop(message.getItemDropMessage());
                break;
            case Move_Fail_Opp_Mess:
                handleMoveFailMessageOpp(message.getMoveFailureOppMessage());
                break;
            case Move_Fail_Our_Mess:
                handleMoveFailMessageOur(message.getMoveFailureOurMessage());
                break;
            case Multi_Hit_Mess_Opp:
                handleMultiHitMessageOpp(message.getMultiHitMessageOpp());
                break;
            case Multi_Hit_Mess_Our:
                handleMultiHitMessageOur(message.getMultiHitMessageOur());
                break;
            case Ram_Lock_Mess:
                handleLockMessage(message.getLockMessage());
                break;
            case Ram_Lock_Rem_Mess:
                handleLockRemoveMessage(message.getLockRemoveMessage());
                break;
            case Bat_Poke_Heal_Mess_Opp:
                handleBatPokeHealMessageOpp(message.getBattlePokemonHealMessageOpp());
                break;
            case Bat_Poke_Heal_Mess_Our:
                handleBatPokeHealMessageOur(message.getBattlePokemonHealMessageOur());
                break;
            case Weather_Hp_Cha_Mess_Opp:
                handleWeatherHpChangeMessageOpp(message.getWeatherHpChangeMessageOpp());
                break;
            case Weather_Hp_Cha_Mess_Our:
                handleWeatherHpChangeMessageOur(message.getWeatherHpChangeMessageOur());
                break;
            case Field_Weather_Induced_Mess:
                handleFieldWeatherInducedMessage(message.getFieldWeatherInducedMessage());
                break;
            // Terrain induction goes straight to the controller with no wrapper method.
            case FieldTerrainInducedMess:
                battleController.handleFieldTerrainInducedMessage(message.getFieldTerrainInducedMessage());
                break;
            case Weather_Remove_Mess:
                handleWeatherRemovedMessage(message.getWeatherRemoveMessage());
                break;
            case Weather_Ind_Mess_Our:
                handleWeatherAttackMessageOur(message.getWeatherInducedMessageOur());
                break;
            case Weather_Ind_Mess_Opp:
                handleWeatherAttackMessageOpp(message.getWeatherInducedMessageOpp());
                break;
            case Weather_Tick_Mess:
                handleWeatherEffectTickMessage(message.getWeatherTickMessage());
                break;
            case EntryHazardAddOurMess:
                handleEntryHazardAddOurMessage(message.getEntryHazardAddOurMessage());
                break;
            case EntryHazardAddOppMess:
                handleEntryHazardAddOppMessage(message.getEntryHazardAddOppMessage());
                break;
            case Ent_Haz_Mov_Opp:
                handleEntryHazardMoveOpp(message.getEntryHazardMoveOpp());
                break;
            case Ent_Haz_Mov_Our:
                handleEntryHazardMoveOur(message.getEntryHazardMoveOur());
                break;
            case Ent_Haz_Sta_Cha_Opp:
                handleEntryHazardStatChangeOpp(message.getEntryHazardStatChangeOpp());
                break;
            case Ent_Haz_Sta_Cha_Our:
                handleEntryHazardStatChangeOur(message.getEntryHazardStatChangeOur());
                break;
            case Ent_Haz_Hp_Los_Opp:
                handleEntryHazardHpLossOpp(message.getEntryHazardHpLostOpp());
                break;
            case Ent_Haz_Hp_Los_Our:
                handleEntryHazardHpLossOur(message.getEntryHazardHpLostOur());
                break;
            case Bat_Fie_Eff_Rem_Mess_Opp:
                handleBattleFieldRemovedMessageOpp(message.getBattleFieldEffectRemovalMessageOpp());
                break;
            case Bat_Fie_Eff_Rem_Mess_Our:
                handleBattleFieldRemovedMessageOur(message.getBattleFieldEffectRemovalMessageOur());
                break;
            case Bat_Fie_Tick_Mess_Opp:
                handleBattleFielTickMessageOpp(message.getBattleFieldTickMessageOpp());
                break;
            case Bat_Fie_Tick_Mess_Our:
                handleBattleFielTickMessageOur(message.getBattleFieldTickMessageOur());
                break;
            case Hold_Item_Hp_Tick_Mess_Opp:
                handleItemHpTickMessageOpp(message.getItemHpTickMessageOpp());
                break;
            case Hold_Item_Hp_Tick_Mess_Our:
                handleItemHpTickMessageOur(message.getItemHpTickMessageOur());
                break;
            case Item_Consumed_Batt_Mess_Our:
                handleBattleItemConsumedMessageOur(message.getItemConsumedDuringBattleMessageOur());
                break;
            // The item swap is forwarded through a private wrapper defined after this method.
            case TrickItemExchangedMess:
                handleTrickItemExchangedMessage(message.getTrickItemExchangedMessage());
                break;
            // Permanent loss of a held item is recorded through playerManager, not the controller.
            case BattleItemPermanentlyConsumedMess:
                playerManager.removeHoldItemDuringBattle(message.getBattleItemPermanentlyConsumedMessage());
                break;
            case Item_Consumed_Batt_Mess_Opp:
                handleBattleItemConsumedMessageOpp(message.getItemConsumedDuringBattleMessageOpp());
                break;
            case Item_Unusable_Dur_Battle_Opp:
                handleBattleItemUnusableMessageOpp(message.getItemUnusableDuringBattleOpp());
                break;
            case Item_Unusable_Dur_Battle_Our:
                handleBattleItemUnusableMessageOur(message.getItemUnusableDuringBattleOur());
                break;
            case Item_Recoil_Mess_Opp:
                handleItemRecoilMessageOpp(message.getItemHurtMessageOpp());
                break;
            case Item_Recoil_Mess_Our:
                handleItemRecoilMessageOur(message.getItemHurtMessageOur());
                break;
            case Wish_Hp_Rec_Mess_Our:
                handleWishHpRecoveryMessageOur(message.getWishHpRecoveryMessageOur());
                break;
            case Wish_Hp_Rec_Mess_Opp:
                handleWishHpRecoveryMessageOpp(message.getWishHpRecoveryMessageOpp());
                break;
            case Trap_Lock_Mess:
                addTrapLock();
                break;
            case Trap_Lock_Rem_Mess:
                removeTrapLock();
                break;
            // Throat chop and psychic noise locks are added and removed directly on the
            // controller; the remove calls take no message.
            case ThroatChopLockMess:
                battleController.addThroatChopLock(message.getThroatChopLockMessage());
                break;
            case PsychicNoiseLockMess:
                battleController.addPsychicNoiseLock(message.getPsychicNoiseLockMessage());
                break;
            case ThroatChopLockRemoveMess:
                battleController.removeThroatChopLock();
                break;
            case PsychicNoiseLockRemoveMess:
                battleController.removePsychicNoiseLock();
                break;
            case Taunt_Lock_Mess:
                addTauntLock(message.getTauntLockMessage());
                break;
            case Taunt_Lock_Rem_Mess:
                removeTauntLock();
                break;
            case Torment_Lock_Mess:
                addTormentLock(message.getTormentLockMessage());
                break;
            case Torment_Lock_Rem_Mess:
                removeTormentLock();
                break;
            case Choice_Lock_Mess:
                addChoiceLock(message.getChoiceLockMessage());
                break;
            case Choice_Lock_Rem_Mess:
                removeChoiceLock();
                break;
            case Protect_Att_Used_Opp:
                handleProtectAttackUsedOpponent(message.getProtectAttackUsedOpp());
                break;
            case Protect_Att_Used_Our:
                handleProtectAttackUsedOur(message.getProtectAttackUsedOur());
                break;
            case Bat_Stat_Mod_Reset_Mess:
                handleHazeStatModifierResetMessage(message.getBattleStatModifierResetMessage());
                break;
            case Clear_Smog_Mess_Opp:
                handleClearSmogUsedByOpponentMessage();
                break;
            case Clear_Smog_Mess_Our:
                handleClearSmogUsedByUsMessage();
                break;
            case Pain_Split_Hp_Cha_Mess_Opp:
                handlePainSplitHpChangeOppMessage(message.getPainSplitHpChangeMessageOpp());
                break;
            case Pain_Split_Hp_Cha_Mess_Our:
                handlePainSplitHpChangeOurMessage(message.getPainSplitHpChangeMessageOur());
                break;
            case Battle_Item_Knocked_Off_Opp:
                handleItemKnockedOffMessageOpp(message.getBattleItemKnockedOffOppMessage());
                break;
            case Battle_Item_Knocked_Off_Our:
                handleItemKnockedOffMessageOur(message.getBattleItemKnockedOffOurMessage());
                break;
            case Switch_In_Weather_Induced:
                handleSwitchinWeatherInducedMessage(message.getSwitchInWeatherInducedMessage());
                break;
            case Ability_Hp_Tick_Heal_Mess:
                handleAbilityHpTickHealMessage(message.getAbilityHpHealTickMessage());
                break;
            case Ability_Hp_Loss_Mess:
                handleAbilityHpTickLossMessage(message.getAbilityHpLostMessage());
                break;
            case Ability_Stat_Change_Mess:
                handleAbilityStatChangeMessage(message.getAbilityHpStatChangeMessage());
                break;
            case Trick_Room_Tick_Mess:
                handleTrickRoomTickMessage(message.getTrickRoomTickMessage());
                break;
            case Trick_Room_Removed_Mess:
                handleTrickRoomRemovedMessage();
                break;
            case Trick_Room_Move_Mess:
                handleTrickRoomMoveMessage(message.getTrickRoomMoveMessage());
                break;
            case Bat_Bag_Item_Hp_Restore_Mess:
                handleBattleBagItemHpHealMessage(message.getBattleBagItemHpRestoreMessage());
                break;
            case Switch_In_Terrain_Induced_Mess:
                handleSwitchInTerrainInducedMessage(message.getSwitchInTerrainInducedMessage());
                break;
            case Terrain_Eff_Move_Opp:
                handleTerrainEffectMoveOpp(message.getTerrainEffectMoveOpp());
                break;
            case Terrain_Eff_Move_Our:
                handleTerrainEffectMoveOur(message.getTerrainEffectMoveOur());
                break;
            case Terrain_Remove_Mess:
                handleTerrainRemovedMessage(message.getTerrainRemovedMessage());
                break;
            case Terrain_Hp_Heal_Tick_Mess:
                handleTerrainHpHealTickMessage(message.getTerrainHpTickHealMessage());
                break;
            case Terrain_Tick_Mess:
                handleTerrainTickMessage(message.getTerrainTickMessage());
                break;
            case Ability_Status_Induced_Mess:
                handleAbilityStatusInducedMessage(message.getAbilityStatusInducedMessage());
                break;
            case Mummy_Ability_Mess:
                handleMummyAbilityMessage(message.getMummyAbilityMessage());
                break;
            case Ability_Trace_Mess:
                handleAbilityTraceMessage(message.getTraceAbilityMessage());
                break;
            case Flash_Fire_Acti_Mess:
                handleFlashFireActivatedMessage(message.getFlashFireActivatedMessage());
                break;
            case Regenerator_Hp_Change_Mess:
                handleRegenratorMessage(message.getRrgeneratorHpChangeMessage());
                break;
            case Shared_Battle_Mess:
                showSharedBattleMessage(message.getSharedBattleMessage());
                break;
            case OurPokemonFormChangeMess:
                handleOurPokemonFormChangeMessage(message.getOurPokemonFormChangeMessage());
                break;
            case OppPokemonFormChangeMess:
                handleOppPokemonFormChangeMessage(message.getOppPokemonFormChangeMessage());
                break;
            case MegaEvolutionRequestResponseMess:
                handleMegaEvolutionResponseMessage(message.getMegaEvolutionRequestResponseMessage());
                break;
            // Forwarded through a private wrapper defined after this method.
            case OpponentPokemonMegaEvolvedMess:
                handleOpponentPokemonMegaEvolvedMessage(message.getOpponentPokemonMegaEvolvedMessage());
                break;
            case OurPokemonCourtChangeMess:
                handleOurPokemonCourtChangeMessage(message.getOurPokemonCourtChangeMessage());
                break;
            case OppPokemonCourtChangeMess:
                handleOpponentPokemonCourtChangeMessage(message.getOppPokemonCourtChangeMessage());
                break;
            // Both types go to the same handler with the whole v1 message rather than an unwrapped
            // sub-message.
            case Lev_Up_Mess: //fall through
            case EvolutionPossibleMess:
                pokemonAfterBattleAndEvolutionMessagesHandler.queueOrHandleMessage(message);
                break;
            // Experience is applied through playerManager; the controller is not involved.
            case Exp_Gain_Mess:
                playerManager.handleExpGained(message.getExpGainedMessage());
                break;
            // Reaches the controller only if the player is still battling, checked again in the
            // wrapper.
            case DynamaxHpInBattleUpdateMessage:
                handleDynamaxHpUpdateMessage(message.getDynamaxAttackNpcBattleHpUpdateMessage());
                break;
            case AssaultLockMess:
                handleAssaultLockMessage(message.getAssaultLockMessage());
                break;
            case FutureSightDamageOppMess:
                handleFutureSightDamageMessageOpp(message.getFutureSightDamageOppMessage());
                break;
            case FutureSightDamageOurMess:
                handleFutureSightDamageMessageOur(message.getFutureSightDamageOurMessage());
                break;
            // PP and HP updates go to playerManager, not the controller.
            case PokemonSkillPPAndHpUpdateMess:
                playerManager.handlePokemonSkillPPAndHpUpdateMessage(message.getPokemonSkillPPAndHpUpdateMessage());
                break;
            // Substitute creation carries no payload; the case alone says which side made it.
            case SubstituteInitMessOpp:
                battleController.handleSubstituteInitMessOpp();
                break;
            case SubstituteInitMessOur:
                battleController.handleSubstituteInitMessOur();
                break;
            // Same fallback as the v2 dispatch: the type is named in a chat system message and
            // nothing else happens.
            default:
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("unrecognized_message", message.getType()));
        }
    }

    /**
     * Private wrappers below are reached only from their cases in handleV1Message.
     */
    private void handleOpponentPokemonMegaEvolvedMessage(OpponentPokemonMegaEvolvedMessage opponentPokemonMegaEvolvedMessage) {
        this.battleController.handleOpponentPokemonMegaEvolvedMessage(opponentPokemonMegaEvolvedMessage);
    }

    private void handleFutureSightDamageMessageOur(FutureSightDamageOurMessage futureSightDamageOurMessage) {
        this.battleController.handleFutureSightDamageMessageOur(futureSightDamageOurMessage);
    }

    private void handleFutureSightDamageMessageOpp(FutureSightDamageOppMessage futureSightDamageOppMessage) {
        this.battleController.handleFutureSightDamageMessageOpp(futureSightDamageOppMessage);
    }

    private void handleTrickItemExchangedMessage(TrickItemExchangedMessage trickItemExchangedMessage) {
        this.battleController.handleTrickItemExchangedMessage(trickItemExchangedMessage);
    }

    /**
     * Only zeroes the pacing timer. The queue and controller are untouched, so pending messages
     * still play on later updates.
     */
    public void resetState() {
        stateTime = 0f;
    }

    /**
     * Appends to the tail of the battle queue. A v1 DynamaxHpInBattleUpdateMessage is kept only
     * while the player is battling and is dropped otherwise. Every other message, including all v2
     * ones, is queued whatever the battle state.
     */
    public void queueMessage(MessageLite message) {
        if (message instanceof NetworkProtocol.NetworkMessage &&
            ((NetworkProtocol.NetworkMessage)message).getType() == Type.DynamaxHpInBattleUpdateMessage) {
            if (ourPlayer.isBattling()) {
                battleQueue.offer(message);
            } // discarded otherwise
        } else {
            battleQueue.offer(message);
        }
    }

    /**
     * Unlike syncHps, sets each listed member's HP with no comparison or chat report, then has the
     * party panel reset its max and current HP display. It runs at once rather than through the
     * queue.
     */
    public void syncHpAfterBattle(HpSyncAfterBattleMessage hpSyncAfterBattleMessage) {
        for (HpSyncMessage hpSyncMessage : hpSyncAfterBattleMessage.getMessageList()) {
            ourPlayer.getPokemonByDatabaseId(hpSyncMessage.getId()).setCurrentHp(hpSyncMessage.getCurrHp());
        }
        partyHudPanel.resetMaxAndCurrentHp();
    }

}
