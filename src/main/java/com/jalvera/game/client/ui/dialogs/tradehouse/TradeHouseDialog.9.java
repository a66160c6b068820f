package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.tradehouse.WishlistActionType;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.components.PaginationBar;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.Predicate;
import com.jalvera.game.client.util.Supplier;
import com.jalvera.game.client.util.V2UI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Trade house dialog: wishlist status handling, wishlist and account content
 * updates, account summary layout, and the category tab buttons.
 */
public class TradeHouseDialog {

    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");

    private PBOWindow containerWindows;

    private TextButton pokemonButton;
    private TextButton itemButton;
    private TextButton accountButton;
    private TextButton wishlistButton;

    private NetworkProtocol.NetworkMessage.ItemSearchParameter currentItemSearchParameters;

    private VisWindow loadingModal;

    private int taxPercent;
    private int wishlistMaxBudgetPerItem;
    private int wishlistExpiryDays;
    private int wishlistExpiryDaysDonator;
    private int wishlistMaxSlots;
    private int wishlistMaxSlotsDonator;

    private VisTable content;

    private final AtomicInteger currentPageNumber;

    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters;

    private TradeHouseCategory currentCategory;

    /**
     * Picks the action with the strictly latest timestamp; on a tie the earlier entry in the list
     * wins. Timestamps at or below zero are never chosen, so an empty list or one with only
     * non-positive timestamps yields null.
     */
    private WishlistActionType getWishlistFinalStatusEnum(List<ClientWishlistLogData> wishlistLogs) {
        WishlistActionType finalAction = null;
        long latestTimestamp = 0;

        for (ClientWishlistLogData log : wishlistLogs) {
            if (log.getActionTimestamp() > latestTimestamp) {
                latestTimestamp = log.getActionTimestamp();
                finalAction = log.getActionType();
            }
        }

        if (finalAction != null) {
            // DELETED_AFTER_FULFILLED is reported as FULFILLED so that callers treat a
            // fulfilled-then-removed wishlist like a fulfilled one; every other action is returned
            // unchanged.
            switch (finalAction) {
                case CREATED:
                    return WishlistActionType.CREATED;
                case DELETED_AFTER_FULFILLED:
                    return WishlistActionType.FULFILLED;
                default:
                    return finalAction;
            }
        }

        return null;
    }

    private String getWishlistFinalStatus(List<ClientWishlistLogData> wishlistLogs) {
        WishlistActionType status = getWishlistFinalStatusEnum(wishlistLogs);
        return getWishlistStatusText(status);
    }

    /**
     * A null status, or any action without its own case here (such as DELETED_AFTER_FULFILLED if
     * passed directly), falls back to the "status_unknown" text.
     */
    private String getWishlistStatusText(WishlistActionType status) {
        if (status == null) {
            return LOCALE_SERVICE.get("status_unknown");
        }

        switch (status) {
            case CREATED:
                return LOCALE_SERVICE.get("status_active");
            case FULFILLED:
                return LOCALE_SERVICE.get("status_fulfilled");
            case PARTIALLY_FULFILLED:
                return LOCALE_SERVICE.get("status_partially_fulfilled");
            case CANCELLED:
                return LOCALE_SERVICE.get("status_cancelled");
            case EXPIRED:
                return LOCALE_SERVICE.get("status_expired");
            default:
                return LOCALE_SERVICE.get("status_unknown");
        }
    }

    /**
     * Color counterpart of getWishlistStatusText; keep the two switches in step so each status
     * text gets a matching color. Null and unlisted actions use the secondary text color.
     */
    private Color getWishlistStatusColorByEnum(WishlistActionType status) {
        if (status == null) {
            return DialogColors.INSTANCE.getTEXT_SECONDARY();
        }

        switch (status) {
            case CREATED:
                return DialogColors.INSTANCE.getINFO();
            case FULFILLED:
                return DialogColors.INSTANCE.getSUCCESS();
            case PARTIALLY_FULFILLED:
                return DialogColors.INSTANCE.getHIGHLIGHT();
            case CANCELLED:
            case EXPIRED:
                return DialogColors.INSTANCE.getWARNING();
            default:
                return DialogColors.INSTANCE.getTEXT_SECONDARY();
        }
    }

    /**
     * Maps an already localized status text back to a color by comparing it with the current
     * locale strings. It only matches text produced with the same LocaleService, and a null status
     * throws, since equals is called on it.
     */
    private Color getWishlistStatusColor(String status) {
        if (status.equals(LOCALE_SERVICE.get("status_fulfilled"))) {
            return DialogColors.INSTANCE.getSUCCESS();
        }
        if (status.equals(LOCALE_SERVICE.get("status_partially_fulfilled"))) {
            return DialogColors.INSTANCE.getHIGHLIGHT();
        }
        if (status.equals(LOCALE_SERVICE.get("status_active"))) {
            return DialogColors.INSTANCE.getINFO();
        }
        // Cancelled and expired share the warning color, as in getWishlistStatusColorByEnum.
        if (status.equals(LOCALE_SERVICE.get("status_cancelled")) || status.equals(LOCALE_SERVICE.get("status_expired"))) {
            return DialogColors.INSTANCE.getWARNING();
        }

        return DialogColors.INSTANCE.getTEXT_SECONDARY();
    }

    private int myWishlistHistoryCurrentPage;
    private int myWishlistHistoryTotalPages;
    private int fulfilledWishlistHistoryCurrentPage;
    private int fulfilledWishlistHistoryTotalPages;
    private PaginationBar myWishlistHistoryPaginationBar;
    private PaginationBar fulfilledWishlistHistoryPaginationBar;

    /**
     * Server reply handler: the loading modal is removed first, even when the reply is dropped, so
     * switching tabs while the request is in flight does not leave the modal open.
     */
    public void updateContentWithBuyerWishlistHistory(List<ClientWishlistLogData> logs, int currentPage, int totalPages,
                                                      ClientWishlistBuyerStatistics statistics) {
        removeLoadingModal();
        // The reply is ignored unless the account category is still shown, so a late response
        // cannot overwrite another tab's content.
        if (!currentCategory.isAccount()) {
            return;
        }

        content.clear();

        // Page state is stored before the content is rebuilt, so the pagination bar reflects the
        // page the server actually returned.
        updateWishlistHistoryPagination(true, currentPage, totalPages);

        VisTable historyContent = populateWithMyWishlistHistoryAndStats(logs, currentPage, totalPages, statistics);
        content.add(historyContent).expand().fill();
    }

    public void updateContentWithSellerWishlistHistory(List<ClientWishlistLogData> logs, int currentPage, int totalPages,
                                                       ClientWishlistSellerStatistics statistics) {
        removeLoadingModal();
        if (!currentCategory.isAccount()) {
            return;
        }

        content.clear();

        updateWishlistHistoryPagination(false, currentPage, totalPages);

        VisTable historyContent = populateWithFulfilledWishlistHistory(logs, currentPage, totalPages, statistics);
        content.add(historyContent).expand().fill();
    }

    /**
     * isMyHistory chooses which of the two independent page states is updated: the buyer's own
     * history (true) or the seller's fulfilled history (false). A bar that has not been built yet
     * is skipped; its page numbers are still kept in the fields.
     */
    private void updateWishlistHistoryPagination(boolean isMyHistory, int currentPage, int totalPages) {
        if (isMyHistory) {
            this.myWishlistHistoryCurrentPage = currentPage;
            this.myWishlistHistoryTotalPages = totalPages;
            if (myWishlistHistoryPaginationBar != null) {
                myWishlistHistoryPaginationBar.updatePageInfo(currentPage, totalPages);
            }
        } else {
            this.fulfilledWishlistHistoryCurrentPage = currentPage;
            this.fulfilledWishlistHistoryTotalPages = totalPages;
            if (fulfilledWishlistHistoryPaginationBar != null) {
                fulfilledWishlistHistoryPaginationBar.updatePageInfo(currentPage, totalPages);
            }
        }

    }

    /**
     * Rebuilds the account summary from the server message. As with the history replies, the modal
     * is removed even if the account tab is no longer shown.
     */
    public void updateContentWithTradeHouseAccountDetails(NetworkProtocol.NetworkMessage.TradeHouseAccountDetailsMessage message) {
        removeLoadingModal();
        if (!currentCategory.isAccount()) {
            return;
        }

        content.clear();

        VisTable summaryContainer = createAccountMainContainer();

        VisTable summaryTable = createAccountSummaryBox();

        addSummaryRow(summaryTable, "pokemon_placed_text", String.valueOf(message.getCurrentlyPlacedPokemon()), DialogColors.INSTANCE.getVALUE());
        addSummaryRow(summaryTable, "item_placed_text", String.valueOf(message.getCurrentlyPlacedItem()), DialogColors.INSTANCE.getVALUE());
        // Slots used is the sum of placed items and Pokémon over the server maximum, e.g. 3 items
        // plus 2 Pokémon with 10 slots shows "5/10".
        addSummaryRow(summaryTable, "slots_used_text", message.getCurrentlyPlacedItem() + message.getCurrentlyPlacedPokemon() + "/" + message.getMaxSlots(), DialogColors.INSTANCE.getINFO());
        addSummaryRow(summaryTable, "weekly_counter_text", message.getWeeklyCounter() + "/" + message.getMaxWeekly(), DialogColors.INSTANCE.getINFO());

        // The membership row is shown only when the message carries an end date.
        if (message.hasMembershipEndDate()) {
            addSummaryRow(summaryTable, "membership_text", DateTimeProvider.formatToClientDate(message.getMembershipEndDate()), DialogColors.INSTANCE.getHIGHLIGHT());
        }

        addSummaryRow(summaryTable, "collected_money", message.getAccountBalance() + " F", DialogColors.INSTANCE.getSUCCESS());
        summaryContainer.add(summaryTable).width(600).center().row();

        // The withdraw button appears only for a positive balance. A click shows the loading
        // modal, and the server reply is expected to remove it again.
        if (message.getAccountBalance() > 0) {
            summaryContainer.add().height(8).row();
            VisTable withdrawTable = new VisTable();
            TextButton withdrawButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("withdraw_cash_text"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");
            withdrawButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    loadingModal();
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseAccountCashWithdrawMessage());
                }
            });
            withdrawTable.add(withdrawButton).width(150);
            summaryContainer.add(withdrawTable).center().row();
        }
        content.add(summaryContainer).expand().fill();
    }

    public void refreshAccountView() {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseAccountDetailsMessage());
    }

    public void requestRegisterCostDetails() {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseRegisterCostDetailsMessage());
    }

    public void setCosts(int taxPercent) {
        this.taxPercent = taxPercent;
    }

    public void setWishlistConfig(int wishlistExpiryDays, int wishlistExpiryDaysDonator, int wishlistMaxBudgetPerItem,
                                  int wishlistMaxSlots, int wishlistMaxSlotsDonator) {
        this.wishlistExpiryDays = wishlistExpiryDays;
        this.wishlistExpiryDaysDonator = wishlistExpiryDaysDonator;
        this.wishlistMaxBudgetPerItem = wishlistMaxBudgetPerItem;
        this.wishlistMaxSlots = wishlistMaxSlots;
        this.wishlistMaxSlotsDonator = wishlistMaxSlotsDonator;
    }

    /**
     * Builds a header row whose column widths depend on position and on the layout: more than six
     * headers selects the wishlist layout, otherwise the account layout. Columns after the seventh
     * get no fixed width.
     */
    private VisTable createAccountTableHeader(String... headers) {
        VisTable headerTable = new VisTable();
        headerTable.setBackground(V2UI.getCardBackground());
        headerTable.pad(8);

        for (int i = 0; i < headers.length; i++) {
            VisLabel headerLabel = V2UI.getLabel(headers[i], 14, "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.INSTANCE.getHEADER());

            boolean isWishlistFormat = headers.length > 6;

            switch (i) {
                case 0:
                    float dateWidth = isWishlistFormat ? 90 : 110;
                    headerTable.add(headerLabel).width(dateWidth).left().padRight(8);
                    break;
                case 1:
                    // An empty header in column 1 or 2 becomes a narrow blank 40px cell rather
                    // than a label, reserving space for an icon-style column.
                    if (headers[i].isEmpty()) {
                        headerTable.add().width(40).padRight(4);
                    } else {
                        float actionWidth = isWishlistFormat ? 80 : 120;
                        headerTable.add(headerLabel).width(actionWidth).left().padRight(8);
                    }
                    break;
                case 2:
                    if (headers[i].isEmpty()) {
                        headerTable.add().width(40).padRight(4);
                    } else {
                        headerTable.add(headerLabel).width(180).left().padRight(8);
                    }
                    break;
                case 3:
                    if (isWishlistFormat) {
                        headerTable.add(headerLabel).width(150).left().padRight(8);
                    } else {
                        headerTable.add(headerLabel).width(90).right().padRight(8);
                    }
                    break;
                case 4:
                    headerTable.add(headerLabel).width(70).center().padRight(8);
                    break;
                case 5:
                    if (isWishlistFormat) {
                        headerTable.add(headerLabel).width(90).right().padRight(8);
                    } else {
                        headerTable.add(headerLabel).width(120).center().padRight(8);
                    }
                    break;
                case 6:
                    headerTable.add(headerLabel).width(100).left();
                    break;
                default:
                    headerTable.add(headerLabel).padRight(8);
                    break;
            }
        }

        return headerTable;
    }

    private VisTable createAccountSummaryBox() {
        VisTable summaryTable = new VisTable();
        summaryTable.setBackground(V2UI.getCardBackground());
        summaryTable.pad(8);

        VisLabel summaryTitle = V2UI.getLabel(LOCALE_SERVICE.get("summary_header"), 14, "assets/ui/font/toxigenesis.ttf",
                DialogColors.INSTANCE.getHEADER());
        summaryTable.add(summaryTitle).colspan(2).center().padBottom(4).row();

        return summaryTable;
    }

    private void addSummaryRow(VisTable summaryTable, String labelKey, String value, Color valueColor) {
        summaryTable.add(V2UI.getLabel(LOCALE_SERVICE.get(labelKey), 12, "assets/ui/font/Tauri-Regular.ttf",
                DialogColors.INSTANCE.getTEXT_SECONDARY())).left().padRight(15);

        summaryTable.add(V2UI.getLabel(value, 12, "assets/ui/font/Tauri-Regular.ttf",
                valueColor)).right().row();

        summaryTable.add().height(2).row();
    }

    /**
     * Vertical-only scrolling with always-visible bars and no overscroll bounce.
     */
    private VisScrollPane createAccountScrollPane(VisTable contentTable) {
        VisScrollPane scrollPane = V2UI.INSTANCE.getScrollPane(contentTable);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        return scrollPane;
    }

    private VisTable createAccountMainContainer() {
        VisTable historyTable = new VisTable();
        historyTable.padTop(16);
        return historyTable;
    }

    /**
     * Builds the four mutually exclusive category tabs. Each tab listener acts only on becoming
     * checked, so the uncheck event fired by the ButtonGroup for the previous tab is ignored.
     */
    private VisTable getCategoryButtonTable() {
        ButtonGroup<TextButton> buttonGroup = new ButtonGroup<>();
        buttonGroup.setMaxCheckCount(1);
        pokemonButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_pokemon"), DialogColors.INSTANCE.getINFO(), 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        pokemonButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (pokemonButton.isChecked()) {
                    // Sorters are cleared before a new search so that sort options from the
                    // previous tab are not sent with the first request of the new one.
                    sorters.clear();
                    showCategory(TradeHouseCategory.POKEMON_BUY);
                    NetworkProtocol.NetworkMessage.PokemonSearchParameters pokemonSearchParameters = NetworkProtocol.NetworkMessage.PokemonSearchParameters.newBuilder().build();
                    setCurrentPokemonSearchParameter(pokemonSearchParameters);
                    loadingModal();
                    // The first Pokémon search sends an empty query, page 0 and default
                    // parameters; the item and wishlist tabs do the same for their own requests.
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHousePokemonSearchMessage("", 0, pokemonSearchParameters, sorters));
                }
            }
        });

        itemButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_item"), DialogColors.INSTANCE.getINFO(), 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        itemButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (itemButton.isChecked()) {
                    sorters.clear();
                    showCategory(TradeHouseCategory.ITEM_BUY);
                    // The item parameters are reset to defaults and stored, so later paging and
                    // sorting start from an unfiltered search.
                    currentItemSearchParameters = NetworkProtocol.NetworkMessage.ItemSearchParameter.newBuilder().build();
                    loadingModal();
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseItemSearchMessage("", 0, currentItemSearchParameters, sorters));
                }
            }
        });

        wishlistButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_wishlist"), DialogColors.INSTANCE.getINFO(), 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        wishlistButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (wishlistButton.isChecked()) {
                    sorters.clear();
                    showCategory(TradeHouseCategory.WISHLIST_BROWSE);
                    loadingModal();
                    // The shared page counter is reset so paging in the wishlist browser starts
                    // again from the first page.
                    currentPageNumber.set(0);
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistViewAllRequestMessage(0));
                }
            }
        });

        accountButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_account"), DialogColors.INSTANCE.getINFO(), 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        accountButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The account tab sends no request here and does not clear the sorters; any data
                // loading is left to showCategory.
                if (accountButton.isChecked()) {
                    showCategory(TradeHouseCategory.ACCOUNT_SUMMARY);
                }
            }
        });

        buttonGroup.add(pokemonButton, itemButton, wishlistButton, accountButton);
        // Checking the Pokémon tab after it joins the group fires its listener, so building the
        // bar already shows that category and sends the first search.
        pokemonButton.setChecked(true);

        VisTable root = new VisTable();
        root.add().height(4).row();
        root.add(pokemonButton).growX();
        root.add(itemButton).growX();
        root.add(wishlistButton).growX();
        root.add(accountButton).growX();

        // Tab-key switching between the category buttons is allowed only while no loading modal is
        // open, so a pending request cannot be overtaken by another tab.
        UIUtils.applyKeyPressListenerOnButtonBar(containerWindows, new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return loadingModal == null;
            }
        }, new Predicate<Integer>() {
            @Override
            public boolean test(Integer integer) {
                return integer.intValue() == Input.Keys.TAB;
            }
        }, buttonGroup);

        return root;
    }

    private void styleWindow() {
        containerWindows.padTop(40);
        containerWindows.setBackground(V2UI.getBackgroundForDialogsWithTint());
        containerWindows.centerWindow();
        containerWindows.setModal(true);
        containerWindows.closeOnEscape();
    }

    /**
     * Only the window reference is released; the buttons and listeners still reference this
     * dialog.
     */
    public void dispose() {
        containerWindows = null;
    }

}
