/*
 * Turns trade-house and wishlist server messages into localized player notifications and pushes
 * their data into a single TradeHouseDialog. showDialog has to run first: it stores the player and
 * builds the dialog, and most handlers that touch the dialog then call it directly, often closing
 * its loading modal after updating content. The wishlist responses also copy server-reported money
 * totals onto the player and tell the player manager to refresh money displays. Protobuf entries
 * are converted into client data objects before reaching the dialog. A server init message
 * replaces the default wishlist limits held here.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.common.tradehouse.TradeHouseError;
import com.jalvera.common.tradehouse.TradeHouseViolation;
import com.jalvera.common.tradehouse.WishlistActionType;
import com.jalvera.common.tradehouse.WishlistStatus;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the current dialog and player, which later handlers read; both are assigned only in
 * showDialog, so every handler sees whatever that last call set.
 */
public class TradeHouseService {

    private static final Logger LOGGER = LogManager.getLogger(TradeHouseService.class);

    /**
     * Every notification text in this class comes from this bundle, except the cash-removed line
     * in the wishlist create branch, which uses "player_manager_bundle".
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    /**
     * Resolved once, when the class is first initialised, so the item table must already be
     * available from the main asset loader at that point; it maps item ids to ItemData for display
     * names.
     */
    private static final ItemDataWrapper ITEM_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader().get(
            "assets/data/items.csv", ItemDataWrapper.class);

    /**
     * Window dialogs such as the trade-house container and the fulfillment history dialog are
     * attached to this stage.
     */
    private final Stage stage;
    private final Toaster toaster;
    private final OurPlayerManager playerManager;

    /**
     * Null until the first showDialog call; replaced, after disposing the old one, on each later
     * call.
     */
    private TradeHouseDialog dialog;
    /**
     * Read when naming a placed pokemon by database id and when wishlist responses overwrite the
     * player's money.
     */
    private OurPlayer ourPlayer;

    // Default values - will be overridden by server configuration
    private int wishlistExpiryDays = 7;
    /**
     * These limits start with the values below and are overwritten all at once by
     * handleTradeHouseInitMessage.
     */
    private int wishlistExpiryDaysDonator = 14;
    /**
     * Returned by getWishlistMaxBudgetPerItem: 10,000,000 until an init message supplies the
     * server's value.
     */
    private int wishlistMaxBudgetPerItem = 10_000_000;
    private int wishlistMaxSlots = 5;
    private int wishlistMaxSlotsDonator = 10;

    /**
     * The toaster is looked up from the same stage the dialogs are added to.
     */
    public TradeHouseService(Stage stage, OurPlayerManager playerManager) {
        this.stage = stage;
        this.toaster = Toaster.getInstance(stage);
        this.playerManager = playerManager;
    }
    
    public int getWishlistMaxBudgetPerItem() {
        return wishlistMaxBudgetPerItem;
    }

    /**
     * Rebuilds the dialog from scratch on each call, so state from a previous dialog is not
     * carried over.
     */
    public void showDialog(MapManager mapManager, OurPlayer ourPlayer) {
        this.ourPlayer = ourPlayer;
        if (dialog != null) {
            // Disposing first keeps only one dialog alive; without it each reopen would leave the
            // old one behind.
            dialog.dispose();
        }
        dialog = new TradeHouseDialog();
        // The cost-details request is issued before the window exists, and its reply arrives later
        // through one of the handlers below.
        dialog.requestRegisterCostDetails();
        dialog.createWindow(stage, mapManager, ourPlayer);
        stage.addActor(dialog.getContainerWindows());
        // The modal is shown last, over the window just added, and stays until a handler calls
        // removeLoadingModal.
        dialog.loadingModal();
    }

    /**
     * Fills the account view first, then lifts the modal so the player never sees an empty account
     * panel unlocked.
     */
    public void handleTradeHouseAccountDetailsMessage(NetworkProtocol.NetworkMessage.TradeHouseAccountDetailsMessage tradeHouseAccountDetailsMessage) {
        dialog.updateContentWithTradeHouseAccountDetails(tradeHouseAccountDetailsMessage);
        dialog.removeLoadingModal();
    }

    public void handleTradeHouseSearchResponseMessage(NetworkProtocol.NetworkMessage.TradeHouseSearchResponseMessage tradeHouseSearchResponseMessage) {
        // Only the pokemon and item entity types fill content and lift the modal; any other type
        // leaves the modal up.
        switch (tradeHouseSearchResponseMessage.getTradeHouseEntityType()) {
        case TH_POKEMON:
            dialog.updateContentWithPokemonForSell(tradeHouseSearchResponseMessage.getNetworkTradeHousePokemonList());
            dialog.removeLoadingModal();
            break;
        case TH_ITEM:
            dialog.updateContentWithItemForSell(tradeHouseSearchResponseMessage.getNetworkTradeHouseItemList());
            dialog.removeLoadingModal();
            break;
        };
        // Paging runs after the switch for every entity type, including ones the switch does not
        // handle.
        dialog.handlePagingDetailsForBuy(tradeHouseSearchResponseMessage.getNextPageIndex(),
                tradeHouseSearchResponseMessage.getTotalPages());
    }

    /**
     * Same shape as the search handler, but fills the player's own registered listings and updates
     * the register-side paging.
     */
    public void handleTradeHouseViewResponseMessage(NetworkProtocol.NetworkMessage.TradeHouseOurEntityViewMessage tradeHouseOurEntityViewMessage) {
        switch (tradeHouseOurEntityViewMessage.getTradeHouseSearchResponseMessage().getTradeHouseEntityType()) {
        case TH_POKEMON:
            dialog.updateContentWithPokemonRegistered(tradeHouseOurEntityViewMessage.getTradeHouseSearchResponseMessage().getNetworkTradeHousePokemonList());
            dialog.removeLoadingModal();
            break;
        case TH_ITEM:
            dialog.updateContentWithItemRegistered(tradeHouseOurEntityViewMessage.getTradeHouseSearchResponseMessage().getNetworkTradeHouseItemList());
            dialog.removeLoadingModal();
            break;
        };
        dialog.handlePagingDetailsForRegister(tradeHouseOurEntityViewMessage.getTradeHouseSearchResponseMessage().getNextPageIndex(),
                tradeHouseOurEntityViewMessage.getTradeHouseSearchResponseMessage().getTotalPages());
    }

    /**
     * The pokemon's display name is taken from its pokedex number rather than from a nickname.
     */
    public void handleTradeHousePokemonReceivedMessage(NetworkProtocol.NetworkMessage.TradeHousePokemonReceivedMessage tradeHousePokemonReceivedMessage) {
        final String text = LOCALE_SERVICE.get("pokemon_received_text", PokemonUIUtils.getTranslatedName(tradeHousePokemonReceivedMessage.getOurPokemon().getPokedexNum()));
        showText(text);
        dialog.removeLoadingModal();
    }

    public void handleTradeHouseHistoryResponseMessage(NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage tradeHouseHistoryResponseMessage) {
        // Unlike most handlers, this one ignores the message when no dialog exists or its window
        // is hidden.
        if (dialog != null && dialog.getContainerWindows().isVisible()) {
            dialog.updateContentWithTradeHouseHistory(tradeHouseHistoryResponseMessage);
        }
    }

    /**
     * Each request type picks a success key or an error key, shows it, lifts the modal and
     * refreshes the view the request affected.
     */
    public void handleTradeHouseRequestResultSummaryMessage(NetworkProtocol.NetworkMessage.TradeHouseRequestResultSummaryMessage tradeHouseRequestResultSummaryMessage) {
        String text;
        switch (tradeHouseRequestResultSummaryMessage.getTradeHouseRequestType()) {
        case TH_BUY:
            // On success the key is "buy_request_success"; on failure the error code is mapped
            // through TradeHouseError to its message key, and either key is then localized.
            text = LOCALE_SERVICE.get(tradeHouseRequestResultSummaryMessage.getSuccess() ? "buy_request_success" : TradeHouseError.byCode(tradeHouseRequestResultSummaryMessage.getErrorCode()).getMessageKey());
            showText(text);
            dialog.removeLoadingModal();
            // Refreshing after a buy reloads listings so a bought entry no longer shows for sale.
            dialog.refreshBuyView();
            break;
        case TH_PLACE:
            text = LOCALE_SERVICE.get(tradeHouseRequestResultSummaryMessage.getSuccess() ? "register_request_success" : TradeHouseError.byCode(tradeHouseRequestResultSummaryMessage.getErrorCode()).getMessageKey());
            showText(text);
            dialog.removeLoadingModal();
            // Placing and removing both change the player's own listings, so both refresh the
            // register view rather than the buy view.
            dialog.refreshRegisterView();
            break;
        case TH_REMOVE:
            text = LOCALE_SERVICE.get(tradeHouseRequestResultSummaryMessage.getSuccess() ? "remove_request_success" : TradeHouseError.byCode(tradeHouseRequestResultSummaryMessage.getErrorCode()).getMessageKey());
            showText(text);
            dialog.removeLoadingModal();
            dialog.refreshRegisterView();
            break;
        // No text here; the only withdrawal text in this class is shown by
        // handleTradeHouseAccountMoneyWithdrawSuccessMessage.
        case TH_WITHDRAW:
            dialog.removeLoadingModal();
            dialog.refreshAccountView();
            break;
        case TH_READD:
            text = LOCALE_SERVICE.get(tradeHouseRequestResultSummaryMessage.getSuccess() ? "readd_request_success" : TradeHouseError.byCode(tradeHouseRequestResultSummaryMessage.getErrorCode()).getMessageKey());
            showText(text);
            dialog.removeLoadingModal();
            dialog.refreshRegisterView();
            break;
        };
    }

    /**
     * All notifications go through the client notification service.
     */
    private void showText(String text) {
        ClientModule.getClientNotificationService().showNotification(text);
    }

    public void tradeHouseHouseItemRemovedFromRegistrationMessage(
            NetworkProtocol.NetworkMessage.TradeHouseItemRemovedMessage tradeHouseItemRemovedMessage) {
        // Arguments are the quantity and the item's name from the item table.
        final String text = LOCALE_SERVICE.get("item_removed_trade_house", tradeHouseItemRemovedMessage.getQuantity(),
                ITEM_DATA_WRAPPER.getItem(tradeHouseItemRemovedMessage.getItemId()).getName());
        showText(text);
    }

    public void handleTradeHousePokemonRemovedFromRegistrationMessage(NetworkProtocol.NetworkMessage.TradeHousePokemonRemovedMessage tradeHousePokemonRemovedMessage) {
        final String text = LOCALE_SERVICE.get("pokemon_removed_trade_house", PokemonUIUtils.getTranslatedName(tradeHousePokemonRemovedMessage.getOurPokemon().getPokedexNum()));
        showText(text);
    }

    /**
     * The violation code is localized twice: first its own message key, then that text is inserted
     * into the "action_error" template.
     */
    public void handleTradeHouseActionViolationMessage(
            NetworkProtocol.NetworkMessage.TradeHouseActionViolationMessage tradeHouseActionViolationMessage) {
        TradeHouseViolation tradeHouseViolation = TradeHouseViolation.byCode(tradeHouseActionViolationMessage.getViolationCode());
        final String violation = LOCALE_SERVICE.get(tradeHouseViolation.getMessageKey());
        final String text = LOCALE_SERVICE.get("action_error", violation);
        showText(text);
        dialog.removeLoadingModal();
    }

    public void handleTradeHouseItemPlacesMessage(NetworkProtocol.NetworkMessage.TradeHouseItemPlacedMessage tradeHouseItemPlacedMessage) {
        final String text = LOCALE_SERVICE.get("item_placed", tradeHouseItemPlacedMessage.getQuantity(),
        		ITEM_DATA_WRAPPER.getItem(tradeHouseItemPlacedMessage.getItemId()).getName(), tradeHouseItemPlacedMessage.getPrice());
    }

    public void handleTradeHousePokemonPlacedMessage(NetworkProtocol.NetworkMessage.TradeHousePokemonPlacedMessage tradeHousePokemonPlacedMessage) {
        // Looks the pokemon up on ourPlayer by database id, so showDialog must have set ourPlayer.
        final String text = LOCALE_SERVICE.get("pokemon_placed", ourPlayer.getPokemonByDatabaseId(tradeHousePokemonPlacedMessage.getPlacedPokemonId()).getTranslatedName(), tradeHousePokemonPlacedMessage.getPrice());
    }

    public void handleTradeHouseAccountMoneyWithdrawSuccessMessage(NetworkProtocol.NetworkMessage.TradeHouseCashWithdrawlResponseMessage tradeHouseCashWithdrawlResponseMessage) {
        // The cash amount from the response fills the "withdrawl_success" template.
        final String text = LOCALE_SERVICE.get("withdrawl_success", tradeHouseCashWithdrawlResponseMessage.getCash());
        showText(text);
    }

    public void handleTradeHouseInitMessage(
            NetworkProtocol.NetworkMessage.TradeHouseInitMessage tradeHouseInitMessage) {
        // Unassigned EV and happiness data carried in the init message is handed to the player
        // manager before the wishlist limits are stored.
        playerManager.refreshUnAssignedEvs(
                tradeHouseInitMessage.getUnassignedEVAndHappinessRefreshResponseMessageList());

        // Store wishlist configuration from server
        this.wishlistExpiryDays = tradeHouseInitMessage.getWishlistExpiryDays();
        this.wishlistExpiryDaysDonator = tradeHouseInitMessage.getWishlistExpiryDaysDonator();
        this.wishlistMaxBudgetPerItem = tradeHouseInitMessage.getWishlistMaxBudgetPerItem();
        this.wishlistMaxSlotsDonator = tradeHouseInitMessage.getWishlistMaxSlotsDonator();
        this.wishlistMaxSlots = tradeHouseInitMessage.getWishlistMaxSlots();

        // The limits are stored even without a dialog; they are pushed only to a dialog that
        // exists when this message arrives.
        if (dialog != null) {
            // The tax percentage from the server sets the dialog's costs.
            dialog.setCosts(tradeHouseInitMessage.getPercentTax());
            dialog.setWishlistConfig(this.wishlistExpiryDays, this.wishlistExpiryDaysDonator,
                this.wishlistMaxBudgetPerItem, this.wishlistMaxSlots, this.wishlistMaxSlotsDonator);
        }
    }

    public void handleMembershipAppliedMessage(NetworkProtocol.NetworkMessage.ShopMembershipAppliedMessage shopMembershipAppliedMessage) {
        // The membership end time arrives in epoch milliseconds and is formatted as a client date.
        final String text = LOCALE_SERVICE.get("trade_house_membership_applied", DateTimeProvider.formatToClientDate(shopMembershipAppliedMessage.getEndDateTimeMillis()));
        showText(text);
    }

    public void handleTradeHouseItemSoldMessage(NetworkProtocol.NetworkMessage.TradeHouseItemSoldMessage tradeHouseItemSoldMessage) {
        // Display notification to the player about their item being sold/bought
        final String text = LOCALE_SERVICE.get("trade_entity_bought_by_someone",
            tradeHouseItemSoldMessage.getName(),
            tradeHouseItemSoldMessage.getUsername(),
            tradeHouseItemSoldMessage.getPrice());

        showText(text);
    }

    /**
     * Dispatches on the action type; whichever branch runs, including failures and the default,
     * the loading modal is lifted at the end.
     */
    public void handleTradeHouseWishlistActionResponseMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistActionResponseMessage wishlistActionResponseMessage) {
        // Handle different action types
        switch (wishlistActionResponseMessage.getActionType()) {
            case WISHLIST_CREATE:
                if (wishlistActionResponseMessage.getSuccess()) {
                    final NetworkProtocolV2.NetworkMessageV2.WishlistCreateResponseMessage createResponse = wishlistActionResponseMessage.getCreateResponse();
                    // The amount charged is derived by difference: money 50,000 before and 30,000
                    // after creation gives 20,000 reported as removed.
                    final int previousCash = ourPlayer.getMoney();
                    final int cashRemoved = previousCash - createResponse.getMoneyAfterCreation();

                    // Update client's money
                    ourPlayer.setMoney(createResponse.getMoneyAfterCreation());

                    // Notify UI components to update money display
                    playerManager.notifyMoneyUpdated();

                    // Send notification to the player that cash was removed
                    final String cashRemovedText = LocaleService.of("player_manager_bundle").get("cash_removed", cashRemoved, createResponse.getMoneyAfterCreation());
                    ClientModule.getClientNotificationService().showNotification(cashRemovedText);

                    final String text = LOCALE_SERVICE.get("wishlist_created_success");
                    showText(text);
                    // The wishlist view is reloaded only after a successful create; failures just
                    // show the violation text.
                    dialog.refreshWishlistView();
                } else {
                    // A failed create is explained through the violation-to-key mapping in
                    // getWishlistViolationKey.
                    final String violationKey = getWishlistViolationKey(wishlistActionResponseMessage.getViolationCode());
                    final String text = LOCALE_SERVICE.get(violationKey);
                    showText(text);
                }
                break;
            // A cancel sets money to the server's post-refund total and reports the refunded
            // amount; a failure shows one fixed text with no reason.
            case WISHLIST_CANCEL:
                if (wishlistActionResponseMessage.getSuccess()) {
                    final NetworkProtocolV2.NetworkMessageV2.WishlistCancelResponseMessage cancelResponse = wishlistActionResponseMessage.getCancelResponse();
                    // Update client's money
                    ourPlayer.setMoney(cancelResponse.getMoneyAfterRefund());

                    // Notify UI components to update money display
                    playerManager.notifyMoneyUpdated();

                    final String text = LOCALE_SERVICE.get("wishlist_cancelled_success", cancelResponse.getRefundedAmount());
                    showText(text);
                    dialog.refreshWishlistView();
                } else {
                    final String text = LOCALE_SERVICE.get("wishlist_cancel_failed");
                    showText(text);
                }
                break;
            case WISHLIST_VIEW_MY:
                if (wishlistActionResponseMessage.getSuccess()) {
                    final NetworkProtocolV2.NetworkMessageV2.WishlistListResponseMessage listResponse = wishlistActionResponseMessage.getListResponse();
                    // Entries are converted to ClientWishlistData, then copied into a
                    // java.util.List in the same order.
                    final Array<ClientWishlistData> wishlists = convertWishlistEntries(listResponse.getWishlistsList());
                    // Convert libGDX Array to List for dialog
                    final java.util.List<ClientWishlistData> wishlistsList = new java.util.ArrayList<>();
                    for (final ClientWishlistData wishlist : wishlists) {
                        wishlistsList.add(wishlist);
                    }
                    // The player's own wishlists go to the "my wishlists" view, with the server's
                    // total page count and current page.
                    dialog.showMyWishlists(wishlistsList, listResponse.getTotalPages(), listResponse.getCurrentPage());
                }
                break;
            case WISHLIST_VIEW_ALL:
            // Browsing all wishlists and searching by item share one branch and both fill the
            // browse view.
            case WISHLIST_SEARCH_BY_ITEM:
                if (wishlistActionResponseMessage.getSuccess()) {
                    final NetworkProtocolV2.NetworkMessageV2.WishlistListResponseMessage listResponse = wishlistActionResponseMessage.getListResponse();
                    final Array<ClientWishlistData> wishlists = convertWishlistEntries(listResponse.getWishlistsList());
                    // Convert libGDX Array to List for dialog
                    final java.util.List<ClientWishlistData> wishlistsList = new java.util.ArrayList<>();
                    for (final ClientWishlistData wishlist : wishlists) {
                        wishlistsList.add(wishlist);
                    }
                    dialog.showBrowseWishlists(wishlistsList, listResponse.getTotalPages(), listResponse.getCurrentPage());
                }
                break;
            case WISHLIST_FULFILL:
                if (wishlistActionResponseMessage.getSuccess()) {
                    final NetworkProtocolV2.NetworkMessageV2.WishlistFulfillResponseMessage fulfillResponse = wishlistActionResponseMessage.getFulfillResponse();
                    // Update client's money
                    ourPlayer.setMoney(fulfillResponse.getMoneyAfterSelling());

                    // Notify UI components to update money display
                    playerManager.notifyMoneyUpdated();

                    // The item name here comes from ItemUIUtils, whereas the other handlers read
                    // names from the item table.
                    final String itemName = ItemUIUtils.getTranslatedName(fulfillResponse.getItemId());
                    final String successMessage = LOCALE_SERVICE.get("wishlist_fulfilled_message",
                        fulfillResponse.getFulfilledQuantity(), itemName, fulfillResponse.getTotalEarned());
                    showText(successMessage);
                    dialog.refreshWishlistView();
                } else {
                    final String violationKey = getWishlistViolationKey(wishlistActionResponseMessage.getViolationCode());
                    final String errorMessage = LOCALE_SERVICE.get(violationKey);
                    showText(errorMessage);
                }
                break;
            case WISHLIST_VIEW_HISTORY:
                if (wishlistActionResponseMessage.getSuccess()) {
                    final NetworkProtocolV2.NetworkMessageV2.WishlistHistoryResponseMessage historyResponse = wishlistActionResponseMessage.getHistoryResponse();
                    // Wishlist whose history was requested
                    final ClientWishlistData wishlist = dialog.getPendingHistoryWishlist();

                    // With no pending wishlist the response is dropped and no history window
                    // appears.
                    if (wishlist != null) {
                        // The response's wishlist id is stamped on every fulfillment record built
                        // below.
                        final long wishlistId = historyResponse.getWishlistId();

                        // Convert protobuf entries to client data
                        com.badlogic.gdx.utils.Array<WishlistFulfillmentData> fulfillments = new com.badlogic.gdx.utils.Array<>();
                        for (NetworkProtocolV2.NetworkMessageV2.WishlistFulfillmentEntry entry : historyResponse.getFulfillmentsList()) {
                            fulfillments.add(new WishlistFulfillmentData(
                                entry.getId(),
                                wishlistId,
                                entry.getSellerId(),
                                entry.getSellerName(),
                                entry.getQuantityFulfilled(),
                                entry.getPricePerUnit(),
                                entry.getTotalPrice(),
                                entry.getFulfilledMillis()
                            ));
                        }

                        // Convert libGDX Array to List for dialog
                        final List<WishlistFulfillmentData> fulfillmentsList = new ArrayList<>();
                        for (WishlistFulfillmentData fulfillment : fulfillments) {
                            fulfillmentsList.add(fulfillment);
                        }

                        // Show the fulfillment history dialog
                        WishlistFulfillmentHistoryDialog historyDialog = new WishlistFulfillmentHistoryDialog(wishlist, fulfillmentsList);
                        // The history window is added straight to the stage, outside the
                        // trade-house container.
                        stage.addActor(historyDialog);

                        // Clear pending wishlist data
                        dialog.clearPendingHistoryWishlist();
                    }
                }
                break;
            case WISHLIST_MY_HISTORY:
                handleMyWishlistHistoryResponse(wishlistActionResponseMessage);
                break;
            case WISHLIST_FULFILLED_HISTORY:
                handleFulfilledHistoryResponse(wishlistActionResponseMessage);
                break;
            default:
                // Unknown action types are only logged; the modal is still lifted below.
                LOGGER.warn("Unhandled wishlist action type: {}", wishlistActionResponseMessage.getActionType());
                break;
        }

        // Runs after every case, so the modal also closes on failures and unhandled types.
        dialog.removeLoadingModal();
    }

    /**
     * Maps each wishlist violation to a localization key in the "tradehouse" bundle.
     */
    private String getWishlistViolationKey(NetworkProtocolV2.NetworkMessageV2.WishlistViolation violationCode) {
        switch (violationCode) {
            case WISHLIST_TRADE_BANNED: return "wishlist_trade_banned_violation";
            case WISHLIST_SLOT_LIMIT_REACHED: return "wishlist_slot_limit_violation";
            case WISHLIST_ITEM_NOT_FOUND: return "wishlist_item_not_found_violation";
            case WISHLIST_INVALID_QUANTITY: return "wishlist_invalid_quantity_violation";
            case WISHLIST_INVALID_PRICE: return "wishlist_invalid_price_violation";
            case WISHLIST_BUDGET_OVERFLOW: return "wishlist_budget_overflow_violation";
            case WISHLIST_BUDGET_TOO_HIGH: return "wishlist_budget_too_high_violation";
            case WISHLIST_INSUFFICIENT_FUNDS: return "wishlist_insufficient_funds_violation";
            case WISHLIST_TRADE_BANNED_ITEM: return "wishlist_trade_banned_item_violation";
            // Any code not listed, including ones added to the protocol later, falls back to
            // "undefined_violation".
            default: return "undefined_violation";
        }
    }


    public void handleTradeHouseWishlistNotificationMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistNotificationMessage wishlistNotificationMessage) {
        // Display notification to buyer that their wishlist was fulfilled
        final int totalEarnings = wishlistNotificationMessage.getQuantityFulfilled() * wishlistNotificationMessage.getPricePerUnit();
        final String text = LOCALE_SERVICE.get("wishlist_fulfilled",
            wishlistNotificationMessage.getQuantityFulfilled(),
            ITEM_DATA_WRAPPER.getItem(wishlistNotificationMessage.getItemId()).getName(),
            wishlistNotificationMessage.getSellerName(),
            totalEarnings);
        showText(text);
    }

    /**
     * Builds one ClientWishlistData per entry, keeping the server's order.
     */
    private Array<ClientWishlistData> convertWishlistEntries(List<NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistEntry> wishlistEntries) {
        final Array<ClientWishlistData> clientWishlists = new Array<>();
        for (NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistEntry entry : wishlistEntries) {
            // The raw status value is turned into a WishlistStatus, and each entry's item id is
            // also looked up in the item table for the item data.
            WishlistStatus status = WishlistStatus.get(entry.getStatus());

            // Convert protobuf entry to client data
            ClientWishlistData clientData = new ClientWishlistData(
                entry.getId(),                          // wishlistId
                0L,                                     // buyerId
                entry.getBuyerName(),                   // buyerName
                entry.getItemId(),                     // itemId
                ITEM_DATA_WRAPPER.getItem(entry.getItemId()),                // item - lookup from item data
                entry.getQuantity(),                    // quantity
                entry.getMaxPricePerUnit(),             // maxPricePerUnit
                entry.getTotalBudget(),                 // totalBudget
                entry.getCreatedMillis(),               // createdDateTimeMillis
                entry.getExpiresMillis(),               // expiryDateTimeMillis
                status,                                 // status
                entry.getFulfilledQuantity(),           // fulfilledQuantity
                entry.getHasMembership()                 // hasMembership
            );

            clientWishlists.add(clientData);
        }
        return clientWishlists;
    }

    /**
     * Acts only when the response succeeded and carries the comprehensive history; otherwise the
     * dialog is left unchanged.
     */
    private void handleMyWishlistHistoryResponse(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistActionResponseMessage wishlistActionResponseMessage) {
        if (wishlistActionResponseMessage.getSuccess() && wishlistActionResponseMessage.hasComprehensiveHistoryResponse()) {
            final NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryResponseMessage historyResponse = wishlistActionResponseMessage.getComprehensiveHistoryResponse();

            // Flatten timeline data to client log entries
            final List<ClientWishlistLogData> allLogs = new ArrayList<>();
            // Timelines are flattened in order, each one adding its created event and then its
            // later events: two timelines with two and zero later events give 1+2+1 = 4 log rows.
            for (NetworkProtocolV2.NetworkMessageV2.WishlistTimeline timeline : historyResponse.getTimelinesList()) {
                // Add created event
                allLogs.add(convertSingleLogEntry(timeline.getCreatedEvent()));

                // Add subsequent events
                for (NetworkProtocolV2.NetworkMessageV2.WishlistLogEntry logEntry : timeline.getSubsequentEventsList()) {
                    allLogs.add(convertSingleLogEntry(logEntry));
                }
            }

            // Convert statistics
            ClientWishlistBuyerStatistics stats = null;
            // Statistics stay null when the response has none, and the dialog receives that null.
            if (historyResponse.hasStatistics()) {
                NetworkProtocolV2.NetworkMessageV2.WishlistStatistics protoStats = historyResponse.getStatistics();
                stats = new ClientWishlistBuyerStatistics(
                    protoStats.getTotalCreated(),
                    protoStats.getTotalFulfilled(),
                    protoStats.getTotalCancelled(),
                    protoStats.getTotalExpired(),
                    protoStats.getTotalMoneySpent(),
                    protoStats.getTotalMoneyRefunded()
                );
            }

            // Update dialog with buyer history (including statistics)
            dialog.updateContentWithBuyerWishlistHistory(allLogs, historyResponse.getCurrentPage(),
                historyResponse.getTotalPages(), stats);
        }
    }

    /**
     * Same pattern as the buyer history, but for fulfillments where the player was the seller,
     * with seller statistics.
     */
    private void handleFulfilledHistoryResponse(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistActionResponseMessage wishlistActionResponseMessage) {
        if (wishlistActionResponseMessage.getSuccess() && wishlistActionResponseMessage.hasFulfilledHistoryResponse()) {
            final NetworkProtocolV2.NetworkMessageV2.WishlistFulfilledHistoryResponseMessage historyResponse = wishlistActionResponseMessage.getFulfilledHistoryResponse();

            // Convert fulfillment logs to client log entries
            final List<ClientWishlistLogData> clientLogs = new ArrayList<>();
            // Each fulfillment log becomes one client log row, in the order received.
            for (NetworkProtocolV2.NetworkMessageV2.WishlistLogEntry logEntry : historyResponse.getFulfillmentLogsList()) {
                clientLogs.add(convertSingleLogEntry(logEntry));
            }

            // Convert statistics
            ClientWishlistSellerStatistics stats = null;
            if (historyResponse.hasStatistics()) {
                NetworkProtocolV2.NetworkMessageV2.WishlistSellerStatistics protoStats = historyResponse.getStatistics();
                stats = new ClientWishlistSellerStatistics(
                    protoStats.getTotalFulfilledAsSeller(),
                    protoStats.getTotalItemsSold(),
                    protoStats.getTotalMoneyEarned(),
                    protoStats.getMostProfitableItemName(),
                    protoStats.getMostProfitableItemPrice()
                );
            }

            // Update dialog with seller history (including statistics)
            dialog.updateContentWithSellerWishlistHistory(clientLogs, historyResponse.getCurrentPage(),
                historyResponse.getTotalPages(), stats);
        }
    }

    /**
     * Converts each entry with convertSingleLogEntry and keeps their order in a libGDX Array.
     */
    private Array<ClientWishlistLogData> convertWishlistLogEntries(List<NetworkProtocolV2.NetworkMessageV2.WishlistLogEntry> logEntries) {
        final Array<ClientWishlistLogData> clientLogs = new Array<>();
        for (NetworkProtocolV2.NetworkMessageV2.WishlistLogEntry entry : logEntries) {
            ClientWishlistLogData clientData = convertSingleLogEntry(entry);
            clientLogs.add(clientData);
        }
        return clientLogs;
    }

    /**
     * Turns one protobuf log entry into ClientWishlistLogData, resolving its item data and action
     * type.
     */
    private ClientWishlistLogData convertSingleLogEntry(NetworkProtocolV2.NetworkMessageV2.WishlistLogEntry entry) {
        final ItemData itemData = ItemUIUtils.getItemData(entry.getItemId());
        // fromOrdinalSafe turns the raw integer action type into a WishlistActionType.
        final WishlistActionType actionType = WishlistActionType.fromOrdinalSafe(entry.getActionType());

        // Optional protobuf fields are checked with their has-methods: seller id and name become
        // null when absent, refund amount becomes 0 and notes become an empty string.
        final ClientWishlistLogData clientData = new ClientWishlistLogData(
            entry.getWishlistId(),               // wishlistId
            entry.getBuyerId(),                  // buyerId
            entry.getBuyerName(),                // buyerName
            entry.hasSellerId() ? (Long) entry.getSellerId() : null,  // sellerId (nullable)
            entry.hasSellerName() ? entry.getSellerName() : null,  // sellerName (nullable)
            entry.getItemId(),                   // itemId
            entry.getItemName(),                 // itemName
            itemData,                            // itemData
            entry.getQuantity(),                 // quantity
            entry.getPricePerUnit(),             // pricePerUnit
            entry.getTotalPrice(),               // totalPrice
            actionType,                          // actionType
            entry.getActionTimestampMillis(),    // actionTimestampMillis
            entry.hasRefundAmount() ? entry.getRefundAmount() : 0,  // refundAmount (0 if absent)
            entry.hasNotes() ? entry.getNotes() : ""  // notes (empty if absent)
        );

        return clientData;
    }
}
