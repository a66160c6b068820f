package com.jalvera.game.client.ui.dialogs.tradehouse;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.components.PaginationBar;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.util.V2UI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

public class TradeHouseDialog {
    private final static ChatDialog CHAT_DIALOG = ClientModule.getInstance(ChatDialog.class);
    private final static NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private final static MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private final static LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");

    private VisWindow loadingModal;

    private OurPlayer ourPlayer;
    private Stage stage;

    private PaginationBar registerPaginationBar;
    private PaginationBar wishlistPaginationBar;

    private VisTable content;
    private int registerTotalPages;

    private final AtomicInteger currentPageNumber;
    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters;

    private TradeHouseCategory currentCategory;
    private boolean isHistoryCacheValid = false;

    private int wishlistTotalPages;

    private ClientWishlistData pendingHistoryWishlist;

    // Helper method to create TextureRegionDrawable from string name
    private TextureRegionDrawable getRegion(String name) {
        return UIUtils.getTextureRegion(name);
    }

    public PBOWindow getContainerWindows() {
        return containerWindows;
    }

    public enum TradeHouseCategory {
        POKEMON_BUY, ITEM_BUY, WISHLIST_MY, WISHLIST_BROWSE,
        POKEMON_LIST, ITEM_LIST,
        ACCOUNT_BUY_HISTORY, ACCOUNT_SELL_HISTORY, ACCOUNT_MY_WISHLISTS,
        ACCOUNT_FULFILLED_WISHLISTS, ACCOUNT_SUMMARY;

        public boolean isPokemon() {
            return this == POKEMON_BUY || this == POKEMON_LIST;
        }

        public boolean isItem() {
            return this == ITEM_BUY || this == ITEM_LIST;
        }

        public boolean isBuy() {
            return this == POKEMON_BUY || this == ITEM_BUY;
        }

        public boolean isList() {
            return this == POKEMON_LIST || this == ITEM_LIST;
        }

        public boolean isAccount() {
            return this == ACCOUNT_BUY_HISTORY || this == ACCOUNT_SELL_HISTORY ||
                   this == ACCOUNT_MY_WISHLISTS || this == ACCOUNT_FULFILLED_WISHLISTS ||
                   this == ACCOUNT_SUMMARY;
        }

        public boolean isWishlist() {
            return this == WISHLIST_MY || this == WISHLIST_BROWSE;
        }
    }

    private NetworkProtocol.NetworkMessage.ItemSearchParameter currentItemSearchParameters;
    private NetworkProtocol.NetworkMessage.PokemonSearchParameters currentPokemonSearchParameter;

    public void setCurrentPokemonSearchParameter(NetworkProtocol.NetworkMessage.PokemonSearchParameters currentPokemonSearchParameter) {
        this.currentPokemonSearchParameter = currentPokemonSearchParameter;
    }

    private PaginationBar buyPaginationBar;


    public void handlePagingDetailsForBuy(int nextPageIndex, int totalPages) {
        this.buyTotalPages = totalPages;
        // Don't overwrite currentPageNumber here
        if (buyPaginationBar != null) {
            // Update the pagination bar with current page and total pages
            buyPaginationBar.updatePageInfo(currentPageNumber.get(), totalPages);
        }
    }

    private int wishlistMaxBudgetPerItem;
    private int buyTotalPages; // Track total pages for buy search

    public void handlePagingDetailsForRegister(int nextPageIndex, int totalPages) {
        this.registerTotalPages = totalPages;
        // Don't overwrite currentPageNumber here
        if (registerPaginationBar != null) {
            // Update the pagination bar with current page and total pages
            registerPaginationBar.updatePageInfo(currentPageNumber.get(), totalPages);
        }
    }

    private NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage cachedHistoryMessage;
    private VisTextField searchField;

    private PBOWindow containerWindows;

    public void refreshBuyView() {
        this.isHistoryCacheValid = false; // Invalida il cache
        this.cachedHistoryMessage = null; // Pulisce i dati precedenti
        // Resetting to page 0 matters because a new search text or filter can yield fewer pages
        // than the one previously open, which would request a page past the end.
        currentPageNumber.set(0); // Always start from the first page
        refreshBuyView(searchField.getText(), currentPageNumber.get());
    }

    private void refreshBuyView(String text, int pageNumber) {
        // Any category that is not an item category falls through to the Pokemon search, including
        // wishlist and account categories, so callers must only use this while a buy category is
        // selected.
        if (currentCategory.isItem()) {
            loadingModal();
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseItemSearchMessage(
                    text, pageNumber, currentItemSearchParameters, sorters
            ));
        } else {
            loadingModal();
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHousePokemonSearchMessage(
                    text, pageNumber, currentPokemonSearchParameter, sorters
            ));
        }
    }

    public void refreshRegisterView() {
        this.isHistoryCacheValid = false; // Invalida il cache
        this.cachedHistoryMessage = null; // Pulisce i dati precedenti
        currentPageNumber.set(0); // Always start from the first page
        refreshRegisterView(0);
    }
    public void refreshWishlistView() {
        currentPageNumber.set(0);
        sendWishlistSearchRequest(0);
    }

    private void refreshRegisterView(int
                                             pageNumber) {
        // As with the buy search, every non-item category sends the Pokemon request here.
        if (currentCategory.isItem()) {
            loadingModal(); // Show loading modal
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseItemOurItemViewMessage(pageNumber));
        } else {
            loadingModal(); // Show loading modal
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseOurPokemonViewMessage(pageNumber));
        }
    }

    public ClientWishlistData getPendingHistoryWishlist() {
        return pendingHistoryWishlist;
    }

    public void clearPendingHistoryWishlist() {
        pendingHistoryWishlist = null;
    }

    public void showMyWishlists(List<ClientWishlistData> wishlists, int totalPages, int currentPage) {
        // Replies can arrive after the user has switched tabs; dropping them when no wishlist
        // category is selected keeps a late reply from overwriting another view's content.
        if (!currentCategory.isWishlist()) return;

        content.clear();
        wishlistTotalPages = totalPages;
        // Unlike the buy and register handlers, the wishlist reply does set the current page, so
        // the server's page index becomes the one used for the next request.
        currentPageNumber.set(currentPage);

        // Update pagination bar
        if (wishlistPaginationBar != null) {
            wishlistPaginationBar.updatePageInfo(currentPage, totalPages);
        }

        // The pagination bar is updated before the empty check so it still shows the correct
        // totals when the page has no entries.
        if (wishlists.isEmpty()) {
            showEmptyWishlistView();
            return;
        }

        VisTable mainContainer = new VisTable();

        // Create a rectangular grid group with wider cards for owner view
        RectangularGridGroup gridGroup = new RectangularGridGroup(750, 160, 10);

        // Add wishlist cards to the grid
        for (ClientWishlistData wishlist : wishlists) {
            Actor wishlistActor = createWishlistActor(wishlist, true, true);
            gridGroup.addActor(wishlistActor);
        }

        // Add the grid to a scroll pane for scrolling capability
        VisScrollPane scrollPane = V2UI.INSTANCE.getScrollPane(gridGroup);
        scrollPane.setFadeScrollBars(false);
        // Only vertical scrolling is allowed; horizontal is disabled so the fixed-width grid never
        // shifts sideways.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        mainContainer.add(scrollPane).width(780).expand().fill().row();

        content.add(mainContainer).expand().fill().pad(8);
    }

    public void showBrowseWishlists(List<ClientWishlistData> wishlists, int totalPages, int currentPage) {
        // Both wishlist categories pass this guard, so a browse reply arriving while the owner tab
        // is open is still rendered.
        if (!currentCategory.isWishlist()) return;

        content.clear();
        wishlistTotalPages = totalPages;
        currentPageNumber.set(currentPage);

        // Update pagination bar
        if (wishlistPaginationBar != null) {
            wishlistPaginationBar.updatePageInfo(currentPage, totalPages);
        }

        if (wishlists.isEmpty()) {
            showEmptyWishlistBrowseView();
            return;
        }

        VisTable mainContainer = new VisTable();

        // Create a rectangular grid group with narrower cards for browse view
        RectangularGridGroup gridGroup = new RectangularGridGroup(360, 100, 10);

        // Add wishlist cards to the grid
        for (ClientWishlistData wishlist : wishlists) {
            Actor wishlistActor = createWishlistActor(wishlist, false, false);
            gridGroup.addActor(wishlistActor);
        }

        // Add the grid to a scroll pane for scrolling capability
        VisScrollPane scrollPane = V2UI.INSTANCE.getScrollPane(gridGroup);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        mainContainer.add(scrollPane).width(780).expand().fill().row();

        content.add(mainContainer).expand().fill().pad(8);
    }

    private Actor createWishlistActor(ClientWishlistData wishlist, boolean isOwner, boolean fullWidth) {
        // The current bag quantity is read once when the card is built; the card does not update
        // if the bag changes later.
        int playerInventoryQuantity = ourPlayer.getBag().getItemQuantity(wishlist.getItemId());

        return WishlistUIFactory.createWishlistCard(
            wishlist,
            isOwner,
            isOwner ? () -> {
                PBOYesNoDialog dialog = new PBOYesNoDialog(
                    LOCALE_SERVICE.get("wishlist_cancel"),
                    LOCALE_SERVICE.get("wishlist_cancel_confirm"),
                    (PBOYesNoDialog.OnlyYesTask) () -> {
                        loadingModal();
                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistCancelRequestMessage(wishlist.getId()));
                    });
                stage.addActor(dialog);
                return Unit.INSTANCE;
            } : null,
            !isOwner ? () -> {
                showSellToWishlistDialog(wishlist);
                return Unit.INSTANCE;
            } : null,
            isOwner && wishlist.getFulfilledQuantity() > 0 ? () -> {
                // The wishlist is remembered before sending so the history reply can be matched to
                // it; it stays set until clearPendingHistoryWishlist is called.
                pendingHistoryWishlist = wishlist;
                loadingModal();
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistHistoryRequestMessage(wishlist.getId()));
                return Unit.INSTANCE;
            } : null,
            playerInventoryQuantity,
            fullWidth
        );
    }

    private void showEmptyWishlistView() {
        content.clear();
        VisTable emptyTable = WishlistUIFactory.createEmptyWishlistView(true);
        content.add(emptyTable).expand().center();
    }

    private void showEmptyWishlistBrowseView() {
        content.clear();
        VisTable emptyTable = WishlistUIFactory.createEmptyWishlistView(false);
        content.add(emptyTable).expand().center();
    }

    private void openCreateWishlistDialog() {
        new WishlistCreateDialog(
            this,
            ourPlayer,
            wishlistMaxBudgetPerItem,
            null,
            stage
        );
    }

    private void showSellToWishlistDialog(ClientWishlistData wishlist) {
        // Quantity is checked again when the dialog opens because the value shown on the card may
        // be stale.
        int playerInventoryQuantity = ourPlayer.getBag().getItemQuantity(wishlist.getItemId());
        // With zero or fewer items nothing is opened and the user only gets a chat message, so the
        // fulfillment dialog never starts with an empty maximum.
        if (playerInventoryQuantity <= 0) {
            CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("wishlist_no_items_to_sell"));
            return;
        }

        WishlistFulfillmentDialog fulfillmentDialog = new WishlistFulfillmentDialog(
            wishlist,
            playerInventoryQuantity,
            quantity -> {
                sendWishlistFulfillmentRequest(wishlist.getId(), quantity);
                return Unit.INSTANCE;
            }
        );

        stage.addActor(fulfillmentDialog);
        fulfillmentDialog.fadeIn();
    }

    private void sendWishlistFulfillmentRequest(long wishlistId, int quantity) {
        // The loading modal is shown before sending so the user cannot fire a second fulfillment
        // while the first is pending.
        loadingModal();
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistFulfillRequestMessage(wishlistId, quantity));
    }

    /**
     * Holds a party Pokemon's display name with its database id; toString returns only the name so
     * list widgets show that text.
     */
    static class PokemonInParty {
        final String name;
        final long databaseId;

        PokemonInParty(String name, long databaseId) {
            this.name = name;
            this.databaseId = databaseId;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Pairs a sort order with a locale key; toString looks up the localized label each time it is
     * called, so the current language is used.
     */
    private static class OrderBy {
        final NetworkProtocol.NetworkMessage.TradeHouseSortOrder type;
        final String key;

        private OrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder type, String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE.get(key);
        }
    }

}
