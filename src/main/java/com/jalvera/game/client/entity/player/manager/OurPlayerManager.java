/*
 * Applies server replies to the local player's state and reports each change to the player.
 * Handlers update party Pokémon, bag items, money, donator tokens, moves, EVs, skills and paper
 * dolls on the shared player object. Most then refresh the party HUD or money display and show
 * text through the toaster, chat dialog or notification service. The player, chat dialog,
 * notification service, HUD manager, party HUD panel, toaster and tutorial manager come from
 * setters after construction, and handlers use them without null checks, so each must be set
 * before messages that touch it arrive. After any party change the party is re-sorted, and the
 * Pokémon at index 0 is re-applied as the visible leader.
 */
package com.jalvera.game.client.entity.player.manager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.battle.PartyClauseType;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.data.SurfRequestFailureReason;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BagItemOutsideBattlePpRestoreMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BagItemOutsideBattleReviveMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BagItemSilentlyRemoveMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BagItemUsageHpRestorMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BagItemUseOutsideBattleStatusRemoveMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleClauseFailureNotificationMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CashReceivedMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CashRemovalMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DonatorTokensAwardedViaBoxMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DonatorTokensRemovalMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ForgetEvolutionResultMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FullPartyUpdateMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.HoldItemChangeRequestResponseMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.HoldItemRemovalRequestResponseMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemDropOnMapResponseMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemPurchaseRequestReplyMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemQuantityChangeMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemRecievedMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemUseResponseMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MartItemPurchaseResultMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MoveLearnRequestAcceptMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.OurPaperDollActionMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PPSkillUpdateMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PartyPokemonSwapResponseMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PartySlotUpdateMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonAbilityPermaChangeMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonEvolveSuccessMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonPPUpgradeMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonResetResponseMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillPPAndHpUpdateMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillUpgradeResponseMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PpRestoreMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RepelEffectAppliedMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ReverseRepelAppliedMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ReverseRepelSpawnsLeftInfoMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.SurfChangeRequestResponseMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeEvolutionHoldItemRemoveMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradePokemonRemoveMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.UnassignedEVAndHappinessRefreshResponseMessage;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.MoveReplacedSilentlyMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PokemonPermanentFormUpdateMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.RepelStepsLeftResponseMessage;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.utils.HM;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.battle.BattleMessages;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.bag.Item;
import com.jalvera.game.client.entity.pokemon.CustomisableEVIVStats;
import com.jalvera.game.client.entity.pokemon.HeldItem;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.PokemonSkillData;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.MoveUIUtils;
import com.jalvera.game.client.ui.dialogs.TutorialManager;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.captcha.CaptchaWindow;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.game.client.ui.dialogs.mood.MoodDataWrapper;
import com.jalvera.game.client.ui.dialogs.mood.MoodPackData;
import com.jalvera.game.client.ui.hud.HUDManager;
import com.jalvera.game.client.ui.hud.PartyHudPanel;
import com.jalvera.game.client.util.Optional;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jalvera.game.client.entity.pokemon.StatsFactoryKt.createClientPokemonStats;
import static com.jalvera.game.client.entity.pokemon.StatsFactoryKt.toStatMap;

/**
 * One shared instance holds the player reference and UI collaborators, so every handler works on
 * the same party and bag.
 */
@Singleton
public class OurPlayerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(OurPlayerManager.class);

    /**
     * Resolved from ClientModule when the class loads, so ClientModule must be ready before this
     * class is first used; level-up and heal sounds go through this one.
     */
    private static final SoundManager SOUND_MANAGER = ClientModule.getInstance(SoundManager.class);
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    /**
     * All the fields below up to the tutorial manager are filled through setters, not the
     * constructor, and stay null until those setters are called.
     */
    private ChatDialog chatDialog;
    private ClientNotificationService clientNotificationService;
    private HUDManager hudManager;
    private PartyHudPanel partyHudPanel;
    /**
     * The player whose party, bag, money and animation every handler reads and changes.
     */
    private OurPlayer player;
    /**
     * Stored and handed back unchanged; nothing in this class reads its contents.
     */
    private NetworkProtocol.NetworkMessage.PokemonSkillTreeMetadata pokemonSkillTreeMetadata;
    private Toaster toaster;
    private TutorialManager tutorialManager;
    private final MapManager mapManager;
    private final SoundManager soundManager;
    private final LocaleService localeService;

    /**
     * Injected with the map manager; the sound manager comes from ClientModule and the strings
     * from the player manager locale bundle.
     */
    @Inject
    public OurPlayerManager(MapManager mapManager) {
        this.mapManager = mapManager;
        this.soundManager = ClientModule.getSoundManager();
        this.localeService = LocaleService.of("player_manager_bundle");
    }

    public void setToaster(Toaster toaster) {
        this.toaster = toaster;
    }

    /**
     * The heal sound plays before the party is healed, and the toast follows.
     */
    public void healOurPlayerTeam() {
        SOUND_MANAGER.playHealSound();
        player.healParty();
        toaster.showMessageToast(getString("heal"));
    }

    public void setPlayer(OurPlayer player) {
        this.player = player;
    }

    /**
     * The server's level, current exp and exp for the next level replace the local values rather
     * than being added to them, so the client matches the server after a level-up.
     */
    public void levelUpPokemon(NetworkProtocol.NetworkMessage.LevelUpMessage message) {
        SOUND_MANAGER.playLevelUpSound();
        OurPokemon levelledUpPokemon = player.getPokemonByDatabaseId(message.getPokemonId());
        levelledUpPokemon.setLevel(message.getLevel());
        levelledUpPokemon.setExp(message.getCurrExp());
        levelledUpPokemon.setExpForNextLevel(message.getExpForNextLevel());
        String sysMessage = getString("level_up", levelledUpPokemon.getTranslatedName());
        clientNotificationService.showNotification(sysMessage);
        partyHudPanel.updatePartyMembers();
    }

    /**
     * A denied request only shows the teleport error. An approved one touches money only when a
     * fee above zero was charged, so a free trip changes nothing and shows nothing.
     */
    public void handleTravelRequestResponseMessage(NetworkProtocol.NetworkMessage.TravelRequestResponseMessage message) {
        if (message.getApproved()) {
            if (message.getMoneyDeducted() > 0) {
                player.deductMoney(message.getMoneyDeducted());
                hudManager.moneyUpdated();
                // The message shows the amount charged and the balance left after the deduction.
                String text = getString("cash_removed", message.getMoneyDeducted(), player.getMoney());
                showMessageOnBothChatAndToaster(text);
            }
        } else {
            toaster.showMessageToast(getString("teleportation_error"));
        }
    }

    /**
     * Looks the Pokémon up by party position, not database id, and adds the exp to its current
     * total.
     */
    public void handleExpGained(NetworkProtocol.NetworkMessage.ExpGainedMessage expGainedMessage) {
        OurPokemon pokemon = player.getPokemonByPartyNumber(expGainedMessage.getPartyNum());
        pokemon.addExp(expGainedMessage.getExp());
        // The exp toast can be turned off in client preferences; when the key was never stored,
        // the default of true shows it.
        if (Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("show_exp_made_notification", true)) {
            toaster.showMessageToast(BattleMessages.EXP_GAINED.getFormattedString(pokemon.getTranslatedName(), expGainedMessage.getExp()));
        }
    }

    public void setChatDialog(ChatDialog chatDialog) {
        this.chatDialog = chatDialog;
    }

    /**
     * Swaps party numbers between the current leader and the chosen Pokémon, re-sorts, then
     * redraws the leader. Example: with partyNum 3 the old leader takes slot 3 and the slot-3
     * Pokémon takes slot 0. With partyNum 0 both lookups return the same Pokémon, which ends up at
     * 0 again.
     */
    public void updatePartyLeader(int partyNum) {
        OurPokemon currentLeader = player.getPokemonByPartyNumber(0);
        OurPokemon newLeader = player.getPokemonByPartyNumber(partyNum);

        currentLeader.setPartyNumber(partyNum);
        newLeader.setPartyNumber(0);
        // Sorting first puts the new leader at the front of the party list, where other code looks
        // for it.
        player.sortPokemon();
        player.setupPartyLeader(newLeader.getPokedexNum(), newLeader.isShiny(), player.getShinyParticleNumber(), newLeader.isAlpha());
    }

    public void addPokemon(NetworkProtocol.NetworkMessage.PokemonCatchSuccessMessage message) {
        addPokemon(message.getOurPokemonMessage());
    }

    /**
     * Builds a client Pokémon from a network message. Battle stat stages start at zero, stats come
     * from the message through the stats factory, moves are converted by addMoves, the gender int
     * is used as an index into Gender.values(), and status, rarity and region are mapped from
     * their ids.
     */
    private OurPokemon createOurPokemon(NetworkProtocol.NetworkMessage.OurPokemonMessage message) {
        List<PokemonMove> moves = new ArrayList<>();
        addMoves(message, moves);
        return new OurPokemon(message.getPokedexNum(), getStatStages(),
                message.getId(), createClientPokemonStats(message), moves,
                message.getExp(), message.getExpForNextLevel(), message.getSlotNum(),
                message.getEvolutionPokedexNum(),
                message.getIsShiny(), message.getIsAlpha(), message.getNature(),
                Gender.values()[message.getGender()], message.getHoldItemId(),
                message.getCaughtPlace(), message.getOriginalOwner(),
                StatusEffect.getStatusEffect(message.getStatus()),
                message.getAbility(), message.getLevel(), message.getCurrentHp(), message.getHappiness(),
                Rarity.fromId(message.getRarityId()), message.getIvPotionsUsed(), message.getIvRandomizersUsed(),
                PBORegion.fromId(message.getCaughtRegionId()), PokemonSkillData.fromNetworkPokemonSkillData(message.getPokemonSkillData()));

    }

    /**
     * Converts each network move into a PokemonMove, keeping the message's order and slot numbers;
     * a message with no moves leaves the list empty.
     */
    private void addMoves(NetworkProtocol.NetworkMessage.OurPokemonMessage ourPokemonMessage, List<PokemonMove> moves) {
        for (NetworkProtocol.NetworkMessage.PokemonMoveMessage x : ourPokemonMessage.getMovesList()) {
            PokemonMove move = new PokemonMove(x.getMoveId(), x.getPp(), x.getMaxpPp(), x.getName(), x.getSlotNum(), x.getMaxPpUseCounter());
            moves.add(move);
        }
    }

    /**
     * Returns a new map with all seven stat stages set to 0. Each call makes its own map, so one
     * Pokémon's stage changes never reach another's.
     */
    public static Map<StatType, Integer> getStatStages() {
        Map<StatType, Integer> modifiers = new EnumMap<>(StatType.class);
        modifiers.put(StatType.ATK, 0);
        modifiers.put(StatType.DEF, 0);
        modifiers.put(StatType.SP_ATK, 0);
        modifiers.put(StatType.SP_DEF, 0);
        modifiers.put(StatType.SPEED, 0);
        modifiers.put(StatType.ACCURACCY, 0);
        modifiers.put(StatType.EVASION, 0);
        return modifiers;
    }

    /**
     * Appends the new Pokémon, then sorts the party and moves so list order follows party numbers.
     * Returns the new instance so callers can name it in messages.
     */
    public OurPokemon addPokemon(NetworkProtocol.NetworkMessage.OurPokemonMessage message) {
        OurPokemon pokemonToAdd = createOurPokemon(message);
        player.getParty().add(pokemonToAdd);
        player.sortPartyAndMoves();
        return pokemonToAdd;
    }

    /**
     * Removes the deposited Pokémon and applies the server's new slot numbers, then redraws the
     * leader from index 0. At least one Pokémon must remain, because get(0) is called on the
     * party.
     */
    public void depositPokemon(NetworkProtocol.NetworkMessage.PokemonDepositRequestReplyMessage message) {
        removePokemon(message.getPokemonId(), message.getPartySlotUpdateMessageList());
        OurPokemon ourPokemon = player.getParty().get(0);
        player.setupPartyLeader(ourPokemon.getPokedexNum(), ourPokemon.isShiny(), player.getShinyParticleNumber(), ourPokemon.isAlpha());
    }

    /**
     * Same removal and leader redraw as a deposit, but for a Pokémon placed into crew storage; the
     * party HUD is refreshed too.
     */
    public void handlePartyUpdateMessage(NetworkProtocol.NetworkMessage.CrewPokemonStorageSuccessPartyUpdateMessage message) {
        removePokemon(message.getPlacedPokemonId(), message.getPartySlotUpdateMessageList());
        OurPokemon ourPokemon = player.getParty().get(0);
        player.setupPartyLeader(ourPokemon.getPokedexNum(), ourPokemon.isShiny(), player.getShinyParticleNumber(), ourPokemon.isAlpha());
        partyHudPanel.updatePartyMembers();
    }

    /**
     * The money shown is set to the server's total once, before the per-item results, so a partly
     * failed purchase still shows the right balance.
     */
    public void handleItemBought(ItemPurchaseRequestReplyMessage message) {
        player.setMoney(message.getPlayerMoney());
        hudManager.moneyUpdated();
        for (MartItemPurchaseResultMessage martItemPurchaseResult : message.getMartItemPurchaseResultMessageList()) {
            // Each result is handled on its own: a success adds to the bag and reports, a failure
            // only shows an error toast naming the item.
            if (martItemPurchaseResult.getSuccess()) {
                player.getBag().addItem(martItemPurchaseResult.getItemMessage().getItemId(), martItemPurchaseResult.getItemMessage().getQuantity());
                // The item is read back after addItem so the chat line can show the bag's total
                // for that item, not only the amount bought.
                Item itemNew = player.getBag().getItem(martItemPurchaseResult.getItemMessage().getItemId()).get();
                String itemBoughtSuccessMessage = getString("item_bought_success",
                        martItemPurchaseResult.getItemMessage().getQuantity(), ItemUIUtils.getTranslatedReadableName(martItemPurchaseResult.getItemMessage().getItemId()));
                toaster.showMessageToast(itemBoughtSuccessMessage);
                String text = getString("item_added_in_bag",
                        martItemPurchaseResult.getItemMessage().getQuantity(), itemNew.getReadableName(), itemNew.getQuantity());
                chatDialog.addSystemMessage(text);
                soundManager.playItemReceivedSound();
            } else {
                String itemBuyError = getString("item_buy_error",
                        ItemUIUtils.getTranslatedReadableName(martItemPurchaseResult.getItemMessage().getItemId()));
                toaster.showMessageToast(itemBuyError);
            }
        }
    }

    public void handleTradeCashReceiveMessage(NetworkProtocol.NetworkMessage.TradeCashReceiveMessage tradeCashReceiveMessage) {
        updatePlayerCash(tradeCashReceiveMessage.getCash());
    }

    /**
     * Takes the new total, not a delta, and works out the received amount against the current
     * balance before overwriting it. Example: balance 500, total 800 gives difference 300, and 300
     * is reported.
     */
    public void updatePlayerCash(int totalCashAfterWithdrawal) {
        int difference = totalCashAfterWithdrawal - player.getMoney();
        player.setMoney(totalCashAfterWithdrawal);
        hudManager.moneyUpdated();
        soundManager.playCoinSound();
        String message = getString("trade_cash_rec", difference);
        showMessageOnBothChatAndToaster(message);
    }

    /**
     * The server sends both the removed amount and the new balance, so the balance is set directly
     * and both numbers are shown.
     */
    public void handleCashRemoveMessage(CashRemovalMessage cashRemovalMessage) {
        player.setMoney(cashRemovalMessage.getUpdatedCash());
        hudManager.moneyUpdated();
        String message = getString("cash_removed", cashRemovalMessage.getCashToRemove(), cashRemovalMessage.getUpdatedCash());
        showMessageOnBothChatAndToaster(message);
    }

    /**
     * The message carries the balance after the trade; the removed amount is the old balance minus
     * that. Example: 1000 held, 700 after gives 300 removed. It must be worked out before setMoney
     * overwrites the old balance.
     */
    public void handleTradeCashRemoveMessage(NetworkProtocol.NetworkMessage.TradeCashRemoveMessage tradeCashRemoveMessage) {
        int difference = player.getMoney() - tradeCashRemoveMessage.getCash();
        player.setMoney(tradeCashRemoveMessage.getCash());
        hudManager.moneyUpdated();
        String cashRemovedText = getString("cash_removed", difference, tradeCashRemoveMessage.getCash());
        toaster.showMessageToast(cashRemovedText);
        chatDialog.addSystemMessage(cashRemovedText);
    }

    /**
     * getNewQuantity is the bag total after the trade, not the amount gained.
     */
    public void handleTradeItemRecievedMessage(NetworkProtocol.NetworkMessage.TradeItemRecieveMessage tradeItemReceieveMessage) {
        int itemId = tradeItemReceieveMessage.getItemId();
        int quantity = tradeItemReceieveMessage.getNewQuantity();

        Optional<Item> item = player.getBag().getItem(itemId);
        // For an item already in the bag, the gain is the new total minus the old quantity. It is
        // read before setQuantity, or it would always be 0. Example: 2 held, new total 5 reports 3
        // added.
        if (item.isPresent()) {
            String message = getString("item_added_in_bag",
                    quantity - item.get().getQuantity(), item.get().getReadableName(), quantity);
            showMessageOnBothChatAndToaster(message);
            item.get().setQuantity(quantity);
        } else {
            // An item not yet in the bag is added with the full total, and that total is reported
            // as both the gain and the new count.
            player.getBag().addItem(itemId, quantity);
            String message = getString("item_added_in_bag",
                    quantity, player.getBag().getItem(itemId).get().getReadableName(), quantity);
            showMessageOnBothChatAndToaster(message);
        }
        soundManager.playItemReceivedSound();
    }

    /**
     * Mirror of the trade receive handler: the message gives the item's remaining total after the
     * trade.
     */
    public void handleTradeItemRemoveMessage(NetworkProtocol.NetworkMessage.TradeItemRemoveMessage tradeItemRemoveMessage) {
        int itemId = tradeItemRemoveMessage.getItemId();
        int quantity = tradeItemRemoveMessage.getNewQuantity();

        Optional<Item> item = player.getBag().getItem(itemId);
        // Removing an item the bag does not hold is treated as a state error and throws before
        // anything changes.
        if (!item.isPresent())
            throw new IllegalStateException("Item not present which is being removed");
        // The lost amount is worked out before the quantity is overwritten. Example: 6 held, 4
        // remaining reports 2 lost. This text is built inline rather than from the locale bundle.
        String message = "Lost " + (item.get().getQuantity() - quantity) + " " + item.get().getReadableName() + " from trade. Now in total " + quantity;
        showMessageOnBothChatAndToaster(message);
        item.get().setQuantity(quantity);
        // Compaction runs after the new quantity is set, so an item taken down to zero by the
        // trade can be dropped from the bag.
        player.getBag().compact();
    }

    /**
     * Adds the Pokémon withdrawn from crew storage to the party, names it in chat and toast, and
     * refreshes the party HUD.
     */
    public void handleCrewStoragePokemonReceived(NetworkProtocol.NetworkMessage.OurPokemonMessage withdrawnPokemon) {
        OurPokemon ourPokemon = addPokemon(withdrawnPokemon);
        showMessageOnBothChatAndToaster(localeService.get("received_pokemon_from_crew_storage", ourPokemon.getTranslatedName()));
        partyHudPanel.updatePartyMembers();
    }

    /**
     * Unlike the crew storage path, this also marks a map dialog as shown through the party HUD
     * panel.
     */
    public void handleTradePokemonReceivedMessage(NetworkProtocol.NetworkMessage.TradePokemonReceivedMessage tradePokemonReceivedMessage) {
        OurPokemon ourPokemon = addPokemon(tradePokemonReceivedMessage.getOurPokemon());
        showMessageOnBothChatAndToaster(localeService.get("received_pokemon_in_trade", ourPokemon.getTranslatedName()));
        partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
    }

    /**
     * Adds the Pokémon and refreshes the HUD without any text.
     */
    public void handleTradeHousePokemonReceivedMessage(NetworkProtocol.NetworkMessage.TradeHousePokemonReceivedMessage tradeHousePokemonReceivedMessage) {
        addPokemon(tradeHousePokemonReceivedMessage.getOurPokemon());
        partyHudPanel.updatePartyMembers();
    }

    /**
     * A Pokémon taken back off trade house registration is added to the party and the HUD
     * refreshed, with no message.
     */
    public void handleTradeHousePokemonRemovedFromRegistrationMessage(NetworkProtocol.NetworkMessage.OurPokemonMessage ourPokemon) {
        addPokemon(ourPokemon);
        partyHudPanel.updatePartyMembers();
    }

    /**
     * Passes the item id and absolute new quantity to updateItemQuantity, which decides between a
     * removal and an addition message.
     */
    public void handleItemQuantityChangedMessage(ItemQuantityChangeMessage itemQuantityChangeMessage) {
        int itemId = itemQuantityChangeMessage.getItemMessage().getItemId();
        int newQuantity = itemQuantityChangeMessage.getItemMessage().getQuantity();
        updateItemQuantity(itemId, newQuantity);
    }

    /**
     * Takes one unit off the stored item through decrementQuantity. The message is built from the
     * item before compaction, so its name and new count are still read from the same object.
     * orElseThrow fails when the item is not in the bag.
     */
    public void decrementItemQuantity(int itemId, int quantity) {
        Item item = player.getBag().getItem(itemId).orElseThrow();
        item.decrementQuantity();
        String message = getString("item_removed_from_bag", quantity, item.getReadableName(), item.getQuantity());
        player.getBag().compact();
        clientNotificationService.showNotification(message);
    }

    /**
     * Sets an item to an absolute quantity and reports the change as a removal or an addition,
     * both in toast and chat. Example: 5 held, new 3 reports 2 removed; 5 held, new 8 reports 3
     * added and plays the item sound.
     */
    private void updateItemQuantity(int itemId, int newQuantity) {
        Optional<Item> item = player.getBag().getItem(itemId);
        if (item.isPresent()) {
            int initialQuantity = item.get().getQuantity();
            item.get().setQuantity(newQuantity);
            player.getBag().compact();
            String message;
            // An unchanged quantity is not a decrease, so it takes the addition branch and reports
            // 0 added with the sound.
            if (newQuantity < initialQuantity) {
                message = getString("item_removed_from_bag",
                        initialQuantity - newQuantity, item.get().getReadableName(), newQuantity);
            } else {
                message = getString("item_added_in_bag",
                        newQuantity - initialQuantity, item.get().getReadableName(), newQuantity);
                soundManager.playItemReceivedSound();
            }
            toaster.showMessageToast(message);
            chatDialog.addSystemMessage(message);
        } else {
            // A missing item is added with the new quantity, and that whole quantity is reported
            // as received.
            player.getBag().addItem(itemId, newQuantity);
            Item itemNew = player.getBag().getItem(itemId).get();
            String message = getString("item_added_in_bag",
                    itemNew.getQuantity(), itemNew.getReadableName(), itemNew.getQuantity());
            toaster.showMessageToast(message);
            chatDialog.addSystemMessage(message);
            soundManager.playItemReceivedSound();
        }
    }

    public void handleDroppedItemReceivedMessage(NetworkProtocol.NetworkMessage.DroppedItemReceivedMessage message) {
        NetworkProtocol.NetworkMessage.ItemMessage itemMessage = message.getItemMessage();
        addItemInBag(itemMessage, "found_dropped_item");
    }

    /**
     * Loot box rewards are added silently here, with no sound, message or compaction. Each
     * overload only adapts a different message shape.
     */
    public void addLootBoxItemInBag(NetworkProtocol.NetworkMessage.LootBoxItem lootBoxItem) {
        player.getBag().addItem(lootBoxItem.getItemId(), lootBoxItem.getQuantityAdded());
    }

    public void addLootBoxItemInBag(NetworkProtocolV2.NetworkMessageV2.ItemStack lootBoxItem) {
        player.getBag().addItem(lootBoxItem.getItemId(), lootBoxItem.getQuantity());
    }

    /**
     * Only item rewards reach the bag; any other reward type is ignored by this overload.
     */
    public void addLootBoxItemInBag(NetworkProtocolV2.NetworkMessageV2.RewardStack rewardStack) {
        if (rewardStack.getType() == NetworkProtocolV2.NetworkMessageV2.RewardType.REWARD_ITEM) {
            player.getBag().addItem(rewardStack.getItemId(), rewardStack.getQuantity());
        }
    }

    /**
     * A bare ItemMessage is treated as the item's absolute quantity and goes through
     * updateItemQuantity.
     */
    public void handleItemReceivedMessage(NetworkProtocol.NetworkMessage.ItemMessage itemWithNewQuantity) {
        updateItemQuantity(itemWithNewQuantity.getItemId(), itemWithNewQuantity.getQuantity());
    }

    /**
     * An ItemRecievedMessage carries the amount gained, which addItemInBag adds to the bag; the
     * bare ItemMessage overload carries a total instead.
     */
    public void handleItemReceivedMessage(ItemRecievedMessage itemRecievedMessage) {
        NetworkProtocol.NetworkMessage.ItemMessage itemMessage = itemRecievedMessage.getItemMessage();
        addItemInBag(itemMessage, "item_added_in_bag");
    }

    /**
     * Adds the received amount, then reports it in toast and chat using the given locale key,
     * which lets dropped-item pickups and plain receipts share this path. The text shows the
     * amount gained and the bag total read back after the add.
     */
    private void addItemInBag(NetworkProtocol.NetworkMessage.ItemMessage itemMessage, String localeKey) {
        player.getBag().addItem(itemMessage.getItemId(), itemMessage.getQuantity());
        Optional<Item> item = player.getBag().getItem(itemMessage.getItemId());
        // The Optional is taken before compaction; the name and total are read from that same item
        // object afterwards.
        player.getBag().compact();
        String text = getString(localeKey,
                itemMessage.getQuantity(), item.get().getReadableName(), item.get().getQuantity());
        toaster.showMessageToast(text);
        chatDialog.addSystemMessage(text);
        soundManager.playItemReceivedSound();

        // Receiving either of these two item ids may start a tutorial through the tutorial
        // manager, which gets a chance to show it each time such an item arrives.
        if (itemMessage.getItemId() == 634) {
            tutorialManager.showFishingTutorialIfNeeded();
        }
        if (itemMessage.getItemId() == 1153) {
            tutorialManager.showVsSeekerTutorialIfNeeded();
        }
    }

    /**
     * Syncs the bag after the server confirms an item use. Nothing happens when the server's
     * quantity already matches; otherwise the difference is reported as removed. Example: 5 held,
     * new 4 reports 1 removed.
     */
    public void handleItemUseSuccessMessageQuantityUpdate(ItemUseResponseMessage itemUseResponseMessage) {
        Item item = player.getBag().getItem(itemUseResponseMessage.getItemId()).orElseThrow(IllegalStateException::new);
        // Throws IllegalStateException above if the used item is not in the bag at all.
        if (item.getQuantity() != itemUseResponseMessage.getNewQuantity()) {
            String message = getString("item_removed_from_bag", item.getQuantity() - itemUseResponseMessage.getNewQuantity(), item.getReadableName(),
                    itemUseResponseMessage.getNewQuantity());
            toaster.showMessageToast(message);
            chatDialog.addSystemMessage(message);
            item.setQuantity(itemUseResponseMessage.getNewQuantity());
            player.getBag().compact();
        }
    }

    /**
     * The name is read before removePokemon runs, because the Pokémon can no longer be looked up
     * once it is gone.
     */
    public void handleTradePokemonRemoveMessage(TradePokemonRemoveMessage tradePokemonRemoveMessage) {
        String message = getString("pokemon_give_in_trade", player.getPokemonByDatabaseId(tradePokemonRemoveMessage.getDatabaseId()).getTranslatedName());
        showMessageOnBothChatAndToaster(message);
        removePokemon(tradePokemonRemoveMessage.getDatabaseId(), tradePokemonRemoveMessage.getPartySlotUpdateMessageList());
        OurPokemon ourPokemon = player.getParty().get(0);
        player.setupPartyLeader(ourPokemon.getPokedexNum(), ourPokemon.isShiny(), player.getShinyParticleNumber(), ourPokemon.isAlpha());
        partyHudPanel.updatePartyMembers();
    }

    /**
     * Same removal, slot reassignment and leader redraw as a trade, for a Pokémon placed in the
     * trade house.
     */
    public void handleTradeHousePokemonPlacedMessage(NetworkProtocol.NetworkMessage.TradeHousePokemonPlacedMessage message) {
        removePokemon(message.getPlacedPokemonId(), message.getPartySlotUpdateMessageList());
        OurPokemon ourPokemon = player.getParty().get(0);
        player.setupPartyLeader(ourPokemon.getPokedexNum(), ourPokemon.isShiny(), player.getShinyParticleNumber(), ourPokemon.isAlpha());
        partyHudPanel.updatePartyMembers();
    }

    /**
     * Deletes every party entry with the given database id, then applies the server's slot numbers
     * to those left. Example: slots 0,1,2 with the slot-1 Pokémon removed, and updates moving the
     * old slot-2 Pokémon to 1; the party ends as 0,1 in order.
     */
    private void removePokemon(long pokemonToRemoveDatabaseId, List<NetworkProtocol.NetworkMessage.PartySlotUpdateMessage> partyUpdateList) {
        Iterator<OurPokemon> iterator = player.getParty().iterator();
        // Removal goes through the iterator, so the list can be changed during the loop without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            OurPokemon ourPokemon = iterator.next();
            if (ourPokemon.getDatabaseId() == pokemonToRemoveDatabaseId) {
                iterator.remove();
            }
        }
        player.sortPokemon();

        // A Pokémon missing from the update list keeps its old party number; for each Pokémon only
        // the first matching update is used.
        for (OurPokemon ourPokemon : player.getParty()) {
            for (NetworkProtocol.NetworkMessage.PartySlotUpdateMessage updateMessage : partyUpdateList) {
                if (updateMessage.getPokemonId() == ourPokemon.getDatabaseId()) {
                    ourPokemon.setPartyNumber(updateMessage.getNewSlotNum());
                    break;
                }
            }
        }
        // A final sort puts list order in line with the new party numbers, so index 0 is the
        // slot-0 leader that callers then draw.
        player.sortPartyAndMoves();
    }

    public void setPartyHud(PartyHudPanel partyHudPanel) {
        this.partyHudPanel = partyHudPanel;
    }

    public void setHudManager(HUDManager hudManager) {
        this.hudManager = hudManager;
    }

    /**
     * Only an approved change touches the Pokémon. It then gets a new HeldItem for the item id,
     * its HUD icon is refreshed, and the item name comes from the items.csv asset.
     */
    public void handleHoldItemChangeRequestResponseMessage(HoldItemChangeRequestResponseMessage message) {
        if (message.getApproved()) {
            OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonId());
            pokemonByDatabaseId.setHeldItem(new HeldItem(message.getItemId()));
            partyHudPanel.updateHeldItem(pokemonByDatabaseId.getDatabaseId());
            String messageToPrint = getString("item_holding_success",
                    pokemonByDatabaseId.getTranslatedName(), ASSET_LOADER.get("assets/data/items.csv", ItemDataWrapper.class).getItem(message.getItemId()).getName());
            toaster.showMessageToast(messageToPrint);
            chatDialog.addSystemMessage(messageToPrint);
        } else {
            toaster.showMessageToast(getString("item_assign_error"));
        }
    }

    /**
     * Approval goes through removeHeldItem, which also reports the removed item's name; a denial
     * only shows an error notification.
     */
    public void handleHoldItemRemoveRequestResponseMessage(HoldItemRemovalRequestResponseMessage message) {
        if (message.getApproved()) {
            removeHeldItem(message.getPokemonId());
        } else {
            clientNotificationService.showNotification(getString("item_remove_error"));
        }
    }

    /**
     * Clears the held item after battle use with no message; only the HUD icon for that Pokémon is
     * refreshed.
     */
    public void removeHoldItemDuringBattle(NetworkProtocol.NetworkMessage.BattleItemPermanentlyConsumedMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonId());
        pokemonByDatabaseId.setHeldItem(null);
        partyHudPanel.updateHeldItem(pokemonByDatabaseId.getDatabaseId());
    }

    /**
     * Adds the received cash to the current balance, unlike the trade path, which takes a total.
     */
    public void handleCashReceiveMessage(CashReceivedMessage cashReceivedMessage) {
        player.addMoney(cashReceivedMessage.getCash());
        hudManager.moneyUpdated();
        soundManager.playCoinSound();
        String message = getString("trade_cash_rec", cashReceivedMessage.getCash());
        toaster.showMessageToast(message);
        chatDialog.addSystemMessage(message);
    }

    /**
     * Sets the server's token total and reports the amount removed.
     */
    public void handleDonatorTokenRemovalMessage(DonatorTokensRemovalMessage message) {
        player.setDonatorTokens(message.getUpdatedDonatorTokens());
        String cashRemovedText = getString("donator_tokens_removed", message.getTokensToRemove());
        toaster.showMessageToast(cashRemovedText);
        chatDialog.addSystemMessage(cashRemovedText);
    }

    public void handleInvalidPaperDollSelectionMessage() {
        toaster.showMessageToast(getString("paperdoll_gender_error"));
    }

    /**
     * APPLY adds the paper doll to the player's animation and REMOVE takes it off; any other
     * update type is ignored.
     */
    public void handlePaperDollActionMessOur(OurPaperDollActionMessage message) {
        switch (message.getPaperDollUpdateType()) {
            case APPLY:
                player.getAnimation().addPaperDoll(message.getPaperDollId());
                break;
            case REMOVE:
                player.getAnimation().removePaperDoll(message.getPaperDollId());
                break;
            default:
                break;
        }
    }

    /**
     * Heals by the amount the server sends, not to a full value, and the toast reports that same
     * amount.
     */
    public void handleBagItemUsageHpRestoreMessage(BagItemUsageHpRestorMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonId());
        pokemonByDatabaseId.increaseHp(message.getHpToRestore());
        String hpMessage = getString("hp_recovery", pokemonByDatabaseId.getTranslatedName(), message.getHpToRestore());
        toaster.showMessageToast(hpMessage);
        partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
    }

    /**
     * Revival adds the server's heal amount to the Pokémon's current HP.
     */
    public void handleBagItemPokemonRevivalMessage(BagItemOutsideBattleReviveMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonId());
        pokemonByDatabaseId.increaseHp(message.getHpToHeal());
        toaster.showMessageToast(getString("pokemon_revived", pokemonByDatabaseId.getTranslatedName()));
        partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
    }

    /**
     * Clears any non-volatile status locally; the toast names the status the server says was
     * removed.
     */
    public void handleBagItemPokemonStatusRemovalMessage(BagItemUseOutsideBattleStatusRemoveMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonId());
        pokemonByDatabaseId.setNonVolatileStatusEffect(StatusEffect.NONE);
        toaster.showMessageToast(getString("status_removal_success", pokemonByDatabaseId.getTranslatedName(), message.getStatus()));
        partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
    }

    /**
     * Sets current PP per slot from the server, showing one toast per move restored.
     */
    public void restorePp(BagItemOutsideBattlePpRestoreMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getId());
        for (PpRestoreMessage ppRestoreMessage : message.getPpRestoreMessageList()) {
            PokemonMove move = pokemonByDatabaseId.getMoveBySlotNumber(ppRestoreMessage.getSlotNum());
            move.setCurrPp(ppRestoreMessage.getCurrPp());
            // The move's English name goes into the message, not a translated one.
            toaster.showMessageToast(getString("pp_restore_success", move.getEnglishName()));
        }
    }

    public void handleBankMembershipAppliedMessage(NetworkProtocol.NetworkMessage.PBOMembershipAppliedMessage message) {
        String membershipMessage = getString("pbo_membership_applied_success", message.getDuration());
        toaster.showMessageToast(membershipMessage);
        chatDialog.addSystemMessage(membershipMessage);

    }

    /**
     * Replaces the ability name locally and reports the change in chat and toast.
     */
    public void handlePokeAbilityPermaChangeMessage(PokemonAbilityPermaChangeMessage message) {
        OurPokemon pokemon = player.getPokemonByDatabaseId(message.getPokemonId());
        pokemon.setAbility(message.getAbilityName());
        String abilityChangeText = getString("ability_change_success", pokemon.getTranslatedName(), message.getAbilityName());
        showMessageOnBothChatAndToaster(abilityChangeText);
    }

    /**
     * On success the evolution target is set to 0, so the Pokémon keeps no evolution target
     * locally.
     */
    public void handleForgetEvolutionMessage(ForgetEvolutionResultMessage forgetEvolutionMessage) {
        if (forgetEvolutionMessage.getResult()) {
            OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(forgetEvolutionMessage.getPokemonId());
            pokemonByDatabaseId.setEvolutionPokedexNum(0);
            chatDialog.addSystemMessage(getString("evolution_forget_success", pokemonByDatabaseId.getTranslatedName()));
        } else {
            chatDialog.addSystemMessage(getString("evolution_forget_error"));
        }
    }

    /**
     * On success each listed Pokémon gets its new slot and the party is re-sorted. The leader is
     * redrawn only when a different object now sits in slot 0.
     */
    public void handlePartyPokeSwapMessage(PartyPokemonSwapResponseMessage message) {
        if (message.getSuccess()) {
            // The old leader is captured before slot numbers change, so it can be compared with
            // the leader after sorting.
            OurPokemon oldLeader = player.getPokemonByPartyNumber(0);
            for (PartySlotUpdateMessage updateMessage : message.getNewPartyList()) {
                player.getPokemonByDatabaseId(updateMessage.getPokemonId()).setPartyNumber(updateMessage.getNewSlotNum());
            }
            player.sortPokemon();

            OurPokemon newLeader = player.getPokemonByPartyNumber(0);
            // A reference check is enough here, because the party holds the same Pokémon objects
            // before and after the swap.
            if (oldLeader != newLeader) {
                player.setupPartyLeader(newLeader.getPokedexNum(), newLeader.isShiny(), player.getShinyParticleNumber(), newLeader.isAlpha());
            }
            partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
        } else {
            String text = getString("party_swap_fail");
            showMessageOnBothChatAndToaster(text);
        }
        // Runs after both success and failure, so the map's dialog flag is cleared either way.
        mapManager.dialogShown(false);
    }

    private String getString(String key) {
        return localeService.get(key);
    }

    /**
     * Overloads with the one-argument form; a call with no parameters binds to that one rather
     * than to this varargs form.
     */
    private String getString(String key, Object... params) {
        return localeService.get(key, params);
    }

    /**
     * Sends one text to chat first, then to a toast.
     */
    private void showMessageOnBothChatAndToaster(String text) {
        chatDialog.addSystemMessage(text);
        toaster.showMessageToast(text);
    }

    /**
     * Adds the starter, refreshes the HUD, then draws the leader from the message's own dex
     * number, shiny and alpha flags.
     */
    public void addFirstStarter(NetworkProtocol.NetworkMessage.OurPokemonMessage message) {
        addPokemon(message);
        partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
        player.setupPartyLeader(message.getPokedexNum(), message.getIsShiny(), player.getShinyParticleNumber(), message.getIsAlpha());
    }

    public void useRockSmash() {
        useHm("Rock Smash");
    }

    public void useCut() {
        useHm("Cut");
    }

    public void useStrength() {
        useHm("Strength");
    }

    /**
     * A matching item in the bag takes priority: one request goes out and the method returns. Only
     * when no bag item matches are party moves searched by English name, case-insensitive.
     */
    public void useHm(String name) {
        for (Item item : player.getBag().getItems()) {
            // The move name is converted through HM.getHMName before being compared with item
            // names, case-insensitive.
            if (item.getName().equalsIgnoreCase(HM.getHMName(name))) {
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getHMUsedFromBagRequestMessage(item.getId()));
                return;
            }
        }
        // The move request names the Pokémon's database id and the move's slot.
        for (OurPokemon ourPokemon : player.getParty()) {
            for (PokemonMove move : ourPokemon.getMoves()) {
                if (move.getEnglishName().equalsIgnoreCase(name)) {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getOutsideBattleMoveUsedMessage(ourPokemon.getDatabaseId(),
                            move.getSlotNum()));
                    break;
                }
            }
        }
    }

    /**
     * Checks only the bag; a party Pokémon that knows the move does not make this return true.
     */
    public boolean hasHm(String hmName) {
        for (Item item : player.getBag().getItems()) {
            if (item.getName().equalsIgnoreCase(HM.getHMName(hmName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies each refresh in list order; an empty list changes nothing.
     */
    public void refreshUnAssignedEvs(List<NetworkProtocol.NetworkMessage.UnassignedEVAndHappinessRefreshResponseMessage> unAssignedEvList) {
        for (NetworkProtocol.NetworkMessage.UnassignedEVAndHappinessRefreshResponseMessage message : unAssignedEvList) {
            refreshUnAssignedEvs(message);
        }
    }

    /**
     * Overwrites the unassigned EVs, happiness and caught region. Assigned EVs change only when
     * the message lists some, so an empty list leaves them as they were. A Pokémon not in the
     * party is logged and skipped.
     */
    public void refreshUnAssignedEvs(UnassignedEVAndHappinessRefreshResponseMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonId());
        if (pokemonByDatabaseId != null) {
            Map<StatType, Integer> unassignedEvMap = toStatMap(message.getStatValueList());
            pokemonByDatabaseId.getStats().updateUnAssignedEvs(unassignedEvMap);
            if (message.getAssignedEvsCount() > 0) {
                Map<StatType, Integer> assignedEvMap = toStatMap(message.getAssignedEvsList());
                pokemonByDatabaseId.getStats().updateEvs(assignedEvMap);
            }
            pokemonByDatabaseId.setHappiness(message.getHappiness());
            pokemonByDatabaseId.setCaughtRegion(PBORegion.fromId(message.getCaughtRegionId()));
        } else {
            LOGGER.error("Player {} has null pokemon for message {} and party {}.", player, message, player.getParty());
        }
    }

    /**
     * Replaces both unassigned and assigned EVs from the server's stats; the Pokémon must be in
     * the party, because the lookup result is used without a null check.
     */
    public void updateStats(long pokemonId, NetworkProtocol.NetworkMessage.PokemonStats newStats) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(pokemonId);
        CustomisableEVIVStats stats = pokemonByDatabaseId.getStats();
        Map<StatType, Integer> newEvs = toStatMap(newStats.getEvsList());
        Map<StatType, Integer> unAssignedEvs = toStatMap(newStats.getUnassignedEvsList());
        stats.updateUnAssignedEvs(unAssignedEvs);
        stats.updateEvs(newEvs);
    }

    /**
     * Handles the server's reply to a surf toggle. Accepted replies switch surfing and music,
     * update head lights, and queue a forced step in the given direction; rejected ones show a
     * reason looked up from the failure code.
     */
    public void handleSurfChangeRequestMessage(SurfChangeRequestResponseMessage message, Stage primaryStage, Stage secondaryStage, OrthographicCamera gameCamera) {
        // The keyboard lock is released before the outcome is checked, so input comes back whether
        // or not the request was accepted.
        mapManager.setKeyboardLock(false);
        if (message.getAccepted()) {
            if (message.getIsApply()) {
                player.setSurfing();
                mapManager.playSurfMusic();
            } else {
                player.removeSurfing();
                mapManager.stopSurfMusic();
            }
            mapManager.updateHeadLightsForPlayer();
            mapManager.queuePlayerMovementForced(message.getDirection(), primaryStage, secondaryStage, gameCamera);
        } else {
            SurfRequestFailureReason failureReason = SurfRequestFailureReason.getSurfRequestFailure(message.getSurfChangeFailureCode());
            clientNotificationService.showNotification(localeService.get(failureReason.getLocaleKey()));
        }
    }

    /**
     * Removes the item with no player-facing message; only a log line is written.
     */
    public void handleBagItemSilentlyRemovedMessage(BagItemSilentlyRemoveMessage message) {
        player.getBag().removeItem(message.getItemId());
        player.getBag().compact();
        Gdx.app.log("INFO", "Silently Removed item from bag.");
    }

    /**
     * Sets the move's current PP, max PP and PP-up counter from the server.
     */
    public void updatePpForMove(PokemonPPUpgradeMessage message) {
        OurPokemon pokemon = player.getPokemonByDatabaseId(message.getPokemonId());
        PokemonMove moveBySlotNumber = pokemon.getMoveBySlotNumber(message.getMoveSlotNumber());
        // The old max PP is kept before it is overwritten, so the notification can show the
        // change, e.g. 20 to 24.
        int oldMaxPp = moveBySlotNumber.getMaxPp();
        moveBySlotNumber.setCurrPp(message.getCurrentPp());
        moveBySlotNumber.setMaxPp(message.getMaxPp());
        moveBySlotNumber.setMaxPpUpCounter(message.getMaxPpUpCounter());
        clientNotificationService.showNotification(localeService.get("move_pp_updated",
                moveBySlotNumber.getEnglishName(), oldMaxPp, message.getMaxPp()));
    }

    public void setClientNotificationService(ClientNotificationService clientNotificationService) {
        this.clientNotificationService = clientNotificationService;
    }

    /**
     * Rebuilds the Pokémon with a new dex number and puts it in the same party index. Every other
     * field is copied from the old instance: stats through copy(), and the move list through a new
     * ArrayList holding the same move objects.
     */
    public void handlePokemonPermanentFormUpdateMessage(PokemonPermanentFormUpdateMessage message) {
        OurPokemon ourPokemon = getPokemonByDatabaseId(message.getPokemonDbId());
        int pokemonIndexInParty = player.getParty().indexOf(ourPokemon);
        // Stat stages start again at zero, and a missing held item is passed to the constructor as
        // -1.
        OurPokemon updatedPokemon = new OurPokemon(message.getNewPokemonPBODexNumber(),
                getStatStages(), ourPokemon.getDatabaseId(),
                (CustomisableEVIVStats) ourPokemon.getStats().copy(),
                new ArrayList<>(ourPokemon.getMoves()), ourPokemon.getExp(),
                ourPokemon.getExpForNextLevel(), ourPokemon.getPartyNumber(),
                ourPokemon.getEvolutionPokedexNum(),
                ourPokemon.isShiny(), ourPokemon.isAlpha(),
                ourPokemon.getNature(), ourPokemon.getGender(), ourPokemon.getHeldItem() == null ? -1 : ourPokemon.getHeldItem().getId(),
                ourPokemon.getCaughtLocation(),
                ourPokemon.getOriginalOwner(), ourPokemon.getNonVolatileStatusEffect(), ourPokemon.getAbility(),
                ourPokemon.getLevel(), ourPokemon.getCurrentHp(), ourPokemon.getHappiness(), ourPokemon.getRarity(),
                ourPokemon.getIvPotionsUsed(), ourPokemon.getIvRandomizersUsed(), ourPokemon.getCaughtRegion(),
                ourPokemon.getPokemonSkillData());
        // The party number is unchanged, so the replacement keeps its position and no re-sort is
        // needed.
        player.getParty().set(pokemonIndexInParty, updatedPokemon);
        partyHudPanel.updatePartyMembers();

        clientNotificationService.showNotification(localeService.get("pokemon_form_updated",
                ourPokemon.getTranslatedName(), updatedPokemon.getTranslatedName()));
    }

    /**
     * Replaces the old Pokémon with one built entirely from the server's message, found by
     * matching the database id, then sorts the party and moves.
     */
    public void evolvePokemon(PokemonEvolveSuccessMessage message) {
        NetworkProtocol.NetworkMessage.OurPokemonMessage pokemonMessage = message.getPokemon();
        OurPokemon unEvolvedPokemon = player.getPokemonByDatabaseId(pokemonMessage.getId());
        OurPokemon evolvedPokemon = createOurPokemon(pokemonMessage);
        int pokemonIndexInParty = player.getParty().indexOf(unEvolvedPokemon);
        player.getParty().set(pokemonIndexInParty, evolvedPokemon);
        player.sortPartyAndMoves();
    }

    /**
     * Puts the new move into the list position of the move already in that slot, so move order is
     * kept; if the slot was empty it is appended. A notification names the Pokémon and the
     * translated move.
     */
    public void handleMoveReplaedSilentlyMessage(MoveReplacedSilentlyMessage message) {
        OurPokemon pokemon = player.getPokemonByDatabaseId(message.getPokemonDbId());
        NetworkProtocolV2.NetworkMessageV2.PokemonMoveMessageV2 moveMessage = message.getMove();
        Optional<PokemonMove> moveToReplace = pokemon.getMoveBySlotNumberOptional(moveMessage.getSlotNum());
        PokemonMove pokemonMove = new PokemonMove(moveMessage.getMoveId(), moveMessage.getPp(), moveMessage.getMaxpPp(),
                moveMessage.getName(), moveMessage.getSlotNum(), moveMessage.getMaxPpUseCounter());
        if (moveToReplace.isPresent()) {
            int index = pokemon.getMoves().indexOf(moveToReplace.get());
            pokemon.getMoves().set(index, pokemonMove);
        } else {
            pokemon.getMoves().add(pokemonMove);
        }

        clientNotificationService.showNotification(localeService.get("move_learned", pokemon.getTranslatedName(),
                MoveUIUtils.getTranslatedMoveName(moveMessage.getName())));
    }

    /**
     * Same slot replace-or-append as the silent replacement, but the Pokémon is found by party
     * number and no notification is shown.
     */
    public void addReplaceMoveOnPokemon(MoveLearnRequestAcceptMessage message) {
        OurPokemon pokemon = player.getPokemonByPartyNumber(message.getPartyNum());
        NetworkProtocol.NetworkMessage.PokemonMoveMessage moveMessage = message.getMove();
        Optional<PokemonMove> moveToReplace = pokemon.getMoveBySlotNumberOptional(moveMessage.getSlotNum());
        PokemonMove pokemonMove = new PokemonMove(moveMessage.getMoveId(), moveMessage.getPp(), moveMessage.getMaxpPp(),
                moveMessage.getName(), moveMessage.getSlotNum(), moveMessage.getMaxPpUseCounter());
        if (moveToReplace.isPresent()) {
            int index = pokemon.getMoves().indexOf(moveToReplace.get());
            pokemon.getMoves().set(index, pokemonMove);
        } else {
            pokemon.getMoves().add(pokemonMove);
        }
    }

    /**
     * Same slot replace-or-append, with the Pokémon found by database id and no message.
     */
    public void updateMoveForPokemon(long pokemonId, NetworkProtocol.NetworkMessage.PokemonMoveMessage moveMessage) {
        OurPokemon pokemon = player.getPokemonByDatabaseId(pokemonId);
        Optional<PokemonMove> moveToReplace = pokemon.getMoveBySlotNumberOptional(moveMessage.getSlotNum());
        PokemonMove pokemonMove = new PokemonMove(moveMessage.getMoveId(), moveMessage.getPp(), moveMessage.getMaxpPp(),
                moveMessage.getName(), moveMessage.getSlotNum(), moveMessage.getMaxPpUseCounter());
        if (moveToReplace.isPresent()) {
            int index = pokemon.getMoves().indexOf(moveToReplace.get());
            pokemon.getMoves().set(index, pokemonMove);
        } else {
            pokemon.getMoves().add(pokemonMove);
        }
    }

    /**
     * Only an approved drop changes the bag, and the quantity it carries is the item's new total.
     */
    public void updateItemInPlayersBag(ItemDropOnMapResponseMessage message) {
        if (message.getApproved()) {
            updateItemQuantity(message.getChangedItemData().getItemId(), message.getChangedItemData().getQuantity());
        }
    }

    /**
     * Sets an item to an absolute quantity without toast or chat, and returns the change. Example:
     * absent item, new 4 returns 4; 10 held, new 7 returns -3. The sound plays only if asked for
     * and the quantity went up.
     */
    public int updateItemInPlayersBagWithoutUINotification(NetworkProtocol.NetworkMessage.ItemMessage itemMessage, boolean playSound) {
        int itemId = itemMessage.getItemId();
        int newQuantity = itemMessage.getQuantity();
        Optional<Item> item = player.getBag().getItem(itemId);
        // An absent item counts as starting from 0, so a first receipt counts as an increase for
        // the sound check.
        int initialQuantity = 0;
        int quantityClaimed;
        if (item.isPresent()) {
            initialQuantity = item.get().getQuantity();
            item.get().setQuantity(newQuantity);
            player.getBag().compact();
            quantityClaimed = newQuantity - initialQuantity;
        } else {
            player.getBag().addItem(itemId, newQuantity);
            quantityClaimed = newQuantity;
        }
        if (playSound && newQuantity > initialQuantity) {
            soundManager.playItemReceivedSound();
        }
        return quantityClaimed;
    }

    /**
     * Does not change the bag; it only plays the item sound and shows a notification from the
     * common locale bundle.
     */
    public void handleVolatileItemDropEventMessage(NetworkProtocolV2.NetworkMessageV2.VolatileItemDropMessage message) {
        int itemId = message.getItemId();
        int quantity = message.getQuantity();
        soundManager.playItemReceivedSound();
        ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("found_unreachable_item", quantity, ItemUIUtils.getTranslatedReadableName(itemId)));
    }

    /**
     * Handles a bank action; the balance is always set to the server's value afterwards.
     */
    public void handleBankActionCompleteMessage(NetworkProtocol.NetworkMessage.BankActionCompleteMessage message) {
        switch (message.getBankActionType()) {
            case WITHDRAW:
                soundManager.playCoinSound();
                localeService.get("cash_withdraw_from_bank", message.getMoney() - player.getMoney());
                break;
            case DEPOSIT:
                localeService.get("cash_deposit_to_bank", player.getMoney() - message.getMoney());
                break;
            default:
                break;
        }

        // Runs for every action type, including ones that match no case, so the shown money always
        // follows the server.
        player.setMoney(message.getMoney());
        hudManager.moneyUpdated();
    }

    public void notifyMoneyUpdated() {
        hudManager.moneyUpdated();
    }

    /**
     * Syncs bag quantities without sound or messages, then removes paper dolls before adding new
     * ones, so an id in both lists ends up applied.
     */
    public void handlePaperdollUpdateMessageOur(NetworkProtocol.NetworkMessage.BulkPaperDollUpdateMessageOur message) {
        for (NetworkProtocol.NetworkMessage.ItemMessage itemMessage : message.getUpdatedItemsList()) {
            updateItemInPlayersBagWithoutUINotification(itemMessage, false);
        }
        for (int paperDollId : message.getPaperdollsRemovedList()) {
            player.getAnimation().removePaperDoll(paperDollId);
        }
        for (int paperDollId : message.getPaperdollsAddedList()) {
            player.getAnimation().addPaperDoll(paperDollId);
        }
    }

    /**
     * Resets EVs in the way the reset type gives and always shows a success notification naming
     * the Pokémon.
     */
    public void handleEVResetMessage(NetworkProtocol.NetworkMessage.EVResetMessage evResetMessage) {
        OurPokemon pokemonToReset = player.getPokemonByDatabaseId(evResetMessage.getPokemonId());
        switch (evResetMessage.getResetType()) {
            case UN_ALLOCATED:
                pokemonToReset.getStats().resetUnAssignedEvs();
                break;
            case ALL:
                pokemonToReset.getStats().resetAllEvs();
                break;
            // Both types take their new unassigned and assigned EV values from the message rather
            // than zeroing them.
            case REDUCED:
            case ALLOCATED_TO_UNALLOCATED:
                pokemonToReset.getStats().updateUnAssignedEvs(toStatMap(evResetMessage.getUnassignedEvsList()));
                pokemonToReset.getStats().updateEvs(toStatMap(evResetMessage.getEvsList()));
                break;
            default:
                break;
        }

        clientNotificationService.showNotification(localeService.get("ev_reset_success", pokemonToReset.getTranslatedName()));
    }

    /**
     * Finds the mood pack by the unlocking item id in the premium mood data and records its pack
     * id on the player; the item id must have an entry, because the pack data is used without a
     * null check.
     */
    public void handleMoodUnlockSuccessMessage(NetworkProtocol.NetworkMessage.MoodPackUnlockMessage moodPackUnlockMessage) {
        MoodDataWrapper moodDataWrapper = UIUtils.getAsset("assets/ui/mood/mood_data.csv", MoodDataWrapper.class);
        MoodPackData moodPackData = moodDataWrapper.getPremiumMoodsByItemId().get(moodPackUnlockMessage.getMoodPackItemId());
        player.addUnlockedMoodPackId(moodPackData.getPackId());

        clientNotificationService.showNotification(localeService.get("mood_pack_unlocked", moodPackData.getDisplayName()));
    }

    /**
     * The repel handlers below only show notifications; none of them change player state.
     */
    public void handleRepelEffectAppliedMessage(RepelEffectAppliedMessage repelEffectAppliedMessage) {
        clientNotificationService.showNotification(localeService.get("repel_active", repelEffectAppliedMessage.getStepCounter()));
    }

    public void handleRepelEffectWoreOffMessage() {
        clientNotificationService.showNotification(localeService.get("repel_inactive"));
    }

    public void handleReverseRepelAppliedMessage(ReverseRepelAppliedMessage message) {
        clientNotificationService.showNotification(localeService.get("blaze_radar_active", message.getSpawnsLeft()));
    }

    public void handleReverseRepelConsumedMessage() {
        clientNotificationService.showNotification(localeService.get("blaze_radar_consumed"));
    }

    public void handleReverseRepelEffectOverMessage() {
        clientNotificationService.showNotification(localeService.get("blaze_radar_effect_over"));
    }

    public void handleReverseRepelSpawnsLeftInfoMessage(ReverseRepelSpawnsLeftInfoMessage message) {
        clientNotificationService.showNotification(localeService.get("blaze_radar_spawn_left", message.getSpawnsLeft()));
    }

    public void handleRepelStepsLeftInfoMessage(RepelStepsLeftResponseMessage message) {
        clientNotificationService.showNotification(localeService.get("repel_steps_left", message.getSteps()));
    }

    /**
     * During a trade the held item is cleared through the same path as a removal request,
     * including its message.
     */
    public void removeHoldItemDuringTrade(TradeEvolutionHoldItemRemoveMessage message) {
        removeHeldItem(message.getPokemonId());
    }

    /**
     * Reads the held item before clearing it, so its id is still there for the name lookup in
     * items.csv; the Pokémon must hold an item when this is called.
     */
    private void removeHeldItem(long pokemonId) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(pokemonId);
        HeldItem heldItem = pokemonByDatabaseId.getHeldItem();
        pokemonByDatabaseId.setHeldItem(null);
        partyHudPanel.updateHeldItem(pokemonByDatabaseId.getDatabaseId());
        String messageToPrint = getString("no_more_holding_item",
                pokemonByDatabaseId.getTranslatedName(), ASSET_LOADER.get("assets/data/items.csv", ItemDataWrapper.class).getItem(heldItem.getId()).getName());
        clientNotificationService.showNotification(messageToPrint);
    }

    /**
     * Translates each failed clause code through its PartyClauseType locale key and shows them all
     * in one notification.
     */
    public void handleBattleClauseFailureNotificationMessage(BattleClauseFailureNotificationMessage message) {
        // The 2 is only a starting capacity; the list grows for any number of failed clauses.
        List<String> failedClausesList = new ArrayList<>(2);
        for (int failureType : message.getFailedClausesList()) {
            failedClausesList.add(localeService.get(PartyClauseType.Companion.get(failureType).getLocaleKey()));
        }
        // List.toString formats the names as a bracketed, comma-separated list, e.g. "[A, B]".
        clientNotificationService.showNotification(localeService.get("party_clause_failure", failedClausesList.toString(), Color.RED));
    }

    public void triggerManualCaptcha(Stage stage, long moderatorId) {
        new CaptchaWindow(45, moderatorId, stage);
    }

    /**
     * The token total from the server replaces the local count, and the notification shows both
     * the amount awarded and the new total.
     */
    public void handleDonatorTokensAwardedViaBoxMessage(DonatorTokensAwardedViaBoxMessage message) {
        clientNotificationService.showNotification(localeService.get("donator_tokens_received",
                message.getTokensAwarded(), message.getTokensAfterReward()));
        soundManager.playCoinSound();
        player.setDonatorTokens(message.getTokensAfterReward());
    }

    public void updateDonatorTokens(int tokensAfterLevelAchieved) {
        player.setDonatorTokens(tokensAfterLevelAchieved);
    }

    /**
     * Level is set to 1 here, while HP, exp and exp for the next level come from the server, and
     * the skill data is updated from the same message.
     */
    public void resetPokemonToLevel1AndUpdateSkills(PokemonResetResponseMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonDbId());
        pokemonByDatabaseId.setCurrentHp(message.getCurrentHPAfterReset());
        pokemonByDatabaseId.setLevel(1);
        pokemonByDatabaseId.setExp(message.getCurrentExp());
        pokemonByDatabaseId.setExpForNextLevel(message.getExpForNextLevel());
        pokemonByDatabaseId.getPokemonSkillData().updateSkillPoints(message);
    }

    /**
     * Replaces the skill tree data from the upgrade response; the Pokémon must be in the party.
     */
    public void updateSkills(PokemonSkillUpgradeResponseMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonDatabaseId());
        pokemonByDatabaseId.getPokemonSkillData().updateSkillTreeData(message.getSkillData());
    }

    public void updateSkills(long pokemonId, NetworkProtocol.NetworkMessage.PokemonSkillData pokemonSkillData) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(pokemonId);
        pokemonByDatabaseId.getPokemonSkillData().updateSkillTreeData(pokemonSkillData);
    }

    public void setPokemonSkillTreeMetadata(NetworkProtocol.NetworkMessage.PokemonSkillTreeMetadata pokemonSkillTreeMetadata) {
        this.pokemonSkillTreeMetadata = pokemonSkillTreeMetadata;
    }

    public NetworkProtocol.NetworkMessage.PokemonSkillTreeMetadata getPokemonSkillTreeMetadata() {
        return pokemonSkillTreeMetadata;
    }

    /**
     * Sets current HP, then current PP for each listed slot. A slot with no move on the Pokémon is
     * skipped instead of added.
     */
    public void handlePokemonSkillPPAndHpUpdateMessage(PokemonSkillPPAndHpUpdateMessage message) {
        OurPokemon pokemonByDatabaseId = player.getPokemonByDatabaseId(message.getPokemonId());
        pokemonByDatabaseId.setCurrentHp(message.getCurrentHp());
        for (PPSkillUpdateMessage ppSkillUpdateMessage : message.getPpUpdatesList()) {
            Optional<PokemonMove> moveBySlotNumber = pokemonByDatabaseId.getMoveBySlotNumberOptional(ppSkillUpdateMessage.getMoveSlotNumber());
            if (moveBySlotNumber.isPresent()) {
                moveBySlotNumber.get().setCurrPp(ppSkillUpdateMessage.getCurrentPp());
            }
        }
        partyHudPanel.updatePartyMembers();
    }

    /**
     * Rebuilds the whole party from the server list, then sorts it and resets the HUD.
     */
    public void handleFullPartyUpdateMessage(FullPartyUpdateMessage fullPartyUpdateMessage) {
        // Clearing first drops every local Pokémon, so only those the server lists remain
        // afterwards.
        player.getParty().clear();
        for (NetworkProtocol.NetworkMessage.OurPokemonMessage ourPokemonMessage : fullPartyUpdateMessage.getPartyList()) {
            OurPokemon ourPokemon = createOurPokemon(ourPokemonMessage);
            player.getParty().add(ourPokemon);
        }
        player.sortPartyAndMoves();
        // The HUD's battle state is cleared before the members are redrawn, so the refreshed party
        // does not keep old battle indicators.
        partyHudPanel.clearForBattle();
        partyHudPanel.updatePartyMembers();
    }

    /**
     * Delegates to the player's own lookup.
     */
    public OurPokemon getPokemonByDatabaseId(long pokemonDbId) {
        return player.getPokemonByDatabaseId(pokemonDbId);
    }

    /**
     * Needed before addItemInBag is called, because receiving either tutorial item calls into this
     * manager.
     */
    public void setTutorialManager(TutorialManager tutorialManager) {
        this.tutorialManager = tutorialManager;
    }
}
