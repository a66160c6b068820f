package com.jalvera.game.client.ui.dialogs.tradehouse;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.kotcrab.vis.ui.util.Validators;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.components.PaginationBar;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.util.DurationParser;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.Function;
import com.jalvera.game.client.util.V2UI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TradeHouseDialog {

    public static final int WISHLIST_HISTORY_ITEMS_PER_PAGE = 25;

    private static final String ALL_CATEGORY = "All";

    private static final int MAX_PARTY_SIZE = 6;

    private static final ChatDialog CHAT_DIALOG = ClientModule.getInstance(ChatDialog.class);
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    private static final ItemDataWrapper ITEM_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader().get("assets/data/items.csv", ItemDataWrapper.class);

    private static final Validators.IntegerValidator INTEGER_VALIDATOR = new Validators.IntegerValidator();
    /**
     * Pattern "#,###" groups thousands, for example 1234567 becomes "1,234,567" with no decimals.
     */
    private static final DecimalFormat MONEY_FORMATTER = new DecimalFormat("#,###");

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

    /**
     * A LinkedHashMap keeps insertion order, so ascending always comes before descending wherever
     * the map is listed.
     */
    private static final Map<NetworkProtocol.NetworkMessage.TradeHouseSortOrder, OrderBy> ORDER_BY_MAP = new LinkedHashMap<>();

    static {
        ORDER_BY_MAP.put(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.ASC, new OrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.ASC, "asc_text"));
        ORDER_BY_MAP.put(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.DESC, new OrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.DESC, "desc_text"));
    }

    private static final float ACCOUNT_CONTAINER_WIDTH = 780f;

    private static final float ACCOUNT_SUMMARY_WIDTH = 600f;

    private static final float ACCOUNT_TABLE_WIDTH = 760f;

    private static final int ACCOUNT_SUMMARY_MIN_ROWS = 6;

    private static final float ACCOUNT_HEADER_PADDING = 8f;

    private static final float ACCOUNT_ROW_PADDING = 6f;

    private static final float ACCOUNT_SCROLL_HEIGHT = 340f;

    private static final float ACCOUNT_SEPARATOR_HEIGHT = 8f;

    private static final float COL_ICON_WIDTH = 40f;
    private static final float COL_ITEM_WIDTH = 180f;
    private static final float COL_QTY_WIDTH = 70f;
    private static final float COL_DATE_WIDTH = 110f;
    private static final float COL_PRICE_WIDTH = 90f;
    private static final float COL_USER_WIDTH = 120f;
    private static final float COL_STATUS_WIDTH = 120f;
    private static final float COL_ACTION_WIDTH = 120f;

    private static final float WISHLIST_ITEM_WIDTH = 150f;
    private static final float WISHLIST_DATE_WIDTH = 90f;
    private static final float WISHLIST_STATUS_WIDTH = 100f;
    private static final float WISHLIST_ACTION_WIDTH = 80f;

    private VisWindow loadingModal;

    private Stage stage;

    private OurPlayer ourPlayer;

    private VisTextField.VisTextFieldStyle searchFieldStyle;
    private Label.LabelStyle statLabelStyle;

    private final int CONTENT_TABLE_HEIGHT = 440;

    private VisTextField searchField;
    private CheckBox proModeCheckBox;
    private PaginationBar buyPaginationBar;
    private PaginationBar registerPaginationBar;
    private PaginationBar wishlistPaginationBar;
    private PaginationBar myWishlistHistoryPaginationBar;
    private PaginationBar fulfilledWishlistHistoryPaginationBar;

    private TextButton accountButton;
    private TextButton accountSummaryButton;
    private TextButton accountMyWishlistsButton;
    private TextButton accountFulfilledWishlistsButton;
    private TextButton accountBuyHistoryButton;
    private TextButton accountSellHistoryButton;

    // Wishlist UI components
    private TextButton wishlistButton;
    private TextButton wishlistFilterButton;
    private VisTextField wishlistSearchField;
    private TextButton wishlistSearchButton;

    // Wishlist search filters (persisted between page changes)
    private String wishlistSearchTerm = "";
    private Integer wishlistMinPrice = null;
    private Integer wishlistMaxPrice = null;
    private Integer wishlistMinQuantity = null;
    private Integer wishlistMaxQuantity = null;
    private String wishlistOwnerFilter = null;
    private boolean wishlistOnlyFulfillable = false;
    private String wishlistItemCategory = null;  // null = "All" (no filter)
    private NetworkProtocolV2.NetworkMessageV2.WishlistSortBy wishlistSortBy = NetworkProtocolV2.NetworkMessageV2.WishlistSortBy.WISHLIST_PRICE_DESC;
    private int currentWishlistPage = 0;
    private int wishlistTotalPages = 0;
    private int buyTotalPages = 0;
    private int registerTotalPages = 0;

    // Pagination state for historical wishlist lookups
    private int myWishlistHistoryCurrentPage = 0;
    private int myWishlistHistoryTotalPages = 0;
    private int fulfilledWishlistHistoryCurrentPage = 0;
    private int fulfilledWishlistHistoryTotalPages = 0;

    // Player-specific wishlist limits and config
    private int wishlistMaxSlots;
    private int wishlistMaxSlotsDonator;
    private int wishlistExpiryDays;
    private int wishlistExpiryDaysDonator;
    private int wishlistMaxBudgetPerItem;
    private int taxPercent;

    private VisTable contentTable = new VisTable();

    private TextButton itemButton;
    private TextButton pokemonButton;
    private TextButton pokemonBuySubButton;
    private TextButton pokemonListSubButton;
    private TextButton itemBuySubButton;
    private TextButton itemListSubButton;

    private VisTable content = new VisTable();
    private final VisTable navigationTable = new VisTable();
    private final VisTable accountPaginationContainer = new VisTable();

    /**
     * An AtomicInteger is used so page-change callbacks can update the shared page number without
     * reassigning the field.
     */
    private final AtomicInteger currentPageNumber = new AtomicInteger(0);

    private List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> cachedRegisteredPokemonList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> cachedRegisteredItemList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> cachedBuyItemList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> cachedBuyPokemonList;
    private NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage cachedHistoryMessage;

    private NetworkProtocol.NetworkMessage.PokemonSearchParameters currentPokemonSearchParameter;
    private NetworkProtocol.NetworkMessage.ItemSearchParameter currentItemSearchParameters;
    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters = new ArrayList<>(1);

    private TradeHouseCategory currentCategory = TradeHouseCategory.POKEMON_BUY;
    private final List<Actor> subDialogs = new ArrayList<>(2);

    private final VisTextField.VisTextFieldStyle textFieldStyle = V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE();
    private PBOWindow containerWindows;

    private boolean isProMode = false;

    private final TradeHousePreferencesManager preferencesManager = TradeHousePreferencesManager.getInstance();

    // Flag to track if history cache needs refresh
    private boolean isHistoryCacheValid = false;

    // Store the wishlist that is pending a history refresh before dialog can open
    private ClientWishlistData pendingHistoryWishlist = null;

    void createWindow(Stage stage, MapManager mapManager, OurPlayer ourPlayer) {
        this.stage = stage;
        this.ourPlayer = ourPlayer;

        // Load Pro Mode preference from singleton (user-specific)
        this.isProMode = preferencesManager.isProModeEnabled(String.valueOf(ourPlayer.getDatabaseId()));

        // Styles must exist before any view is built, because the builders read the label and text
        // field styles.
        buildStyles();

        containerWindows = new PBOWindow(mapManager);
        styleWindow();
        containerWindows.addCenteredTitleWithCloseButtonCommon(
            V2UI.getLabel(LOCALE_SERVICE.get("trade_house"),
                16,
                "assets/ui/font/toxigenesis.ttf",
                DialogColors.INSTANCE.getHEADER()
            ),
            -8,
            4
        );

        containerWindows.updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());
        // On close, every sub-dialog opened from this window is removed from the stage as well,
        // and the Pro Mode choice is stored for this player's database id.
        containerWindows.addClosingAction(() -> {
            for (Actor subDialog : subDialogs) {
                subDialog.remove();
            }

            // Save Pro Mode preference to singleton (user-specific)
            preferencesManager.setProModeEnabled(String.valueOf(ourPlayer.getDatabaseId()), isProMode);
        });

        buildMainView();

        // Packing first lets the table lay out its children; the fixed size set afterwards then
        // overrides the packed size.
        containerWindows.pack();

        containerWindows.setMovable(true);

        // Enter key starts a search when a search field has keyboard focus
        containerWindows.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Enter is ignored while a loading modal is showing, so no second search request
                // goes out before the first reply arrives.
                if (keycode == Input.Keys.ENTER && loadingModal == null) {
                    // Check for Wishlist Browse search field first
                    if (currentCategory == TradeHouseCategory.WISHLIST_BROWSE &&
                            wishlistSearchField != null &&
                            stage != null &&
                            stage.getKeyboardFocus() == wishlistSearchField) {
                        // The trimmed term is kept in the field so later page changes reuse the
                        // same filter; a new search always restarts at the first page.
                        wishlistSearchTerm = wishlistSearchField.getText().trim();
                        currentWishlistPage = 0;
                        currentPageNumber.set(0);
                        sendWishlistSearchRequest(0);
                        return true;
                    }

                    // Check for Trade House Buy search field
                    if (searchField != null &&
                            stage != null &&
                            stage.getKeyboardFocus() == searchField) {
                        // A new market search always restarts at the first page, since the old
                        // page number may not exist in the new results.
                        currentPageNumber.set(0);
                        refreshBuyView(searchField.getText(), 0);
                        return true;
                    }
                }
                // Keys other than an Enter that starts a search fall through to the default
                // handling, so other listeners still see them.
                return super.keyDown(event, keycode);
            }
        });

        // The size is set last so the packed layout does not replace it.
        containerWindows.setSize(840, 720);
    }

    private void buildStyles() {
        statLabelStyle = new Label.LabelStyle();
        statLabelStyle.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12);
        statLabelStyle.fontColor = DialogColors.INSTANCE.getTEXT_PRIMARY();

        searchFieldStyle = V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE();
    }

    private void buildMainView() {
        VisTable categoryButtonTable = getCategoryButtonTable();

        containerWindows.add(categoryButtonTable).expand().height(30).top().width(780).row();
        containerWindows.add(contentTable).expand().top().row();
        containerWindows.add(navigationTable).expand().top().width(780).height(80).padTop(7).padBottom(10);
    }

    /**
     * Switching category rebuilds the content and navigation tables and resets paging to the first
     * page.
     */
    private void showCategory(TradeHouseCategory category) {
        this.currentCategory = category;

        clearContentTable();
        navigationTable.clear();

        currentPageNumber.set(0);

        // Buy and sell views start with one known page each; the real totals come from later
        // server replies.
        if (category.isPokemon()) {
            if (category == TradeHouseCategory.POKEMON_BUY) {
                // Buy view starts with one page
                buyTotalPages = 1;
                contentTable.add(getMarketContentTable()).expand().fill().top();

            } else {
                // Sell view starts with one page
                registerTotalPages = 1;
                contentTable.add(getRegisterContentTable()).expand().fill().top();
            }
            updateNavigationTableForPokemon();

        } else if (category.isItem()) {
            if (category == TradeHouseCategory.ITEM_BUY) {
                // Buy view starts with one page
                buyTotalPages = 1;
                contentTable.add(getMarketContentTable()).expand().fill().top();
            } else {
                // Sell view starts with one page
                registerTotalPages = 1;
                contentTable.add(getRegisterContentTable()).expand().fill().top();
            }

            updateNavigationTableForItem();

        } else if (category.isAccount()) {
            contentTable.add(getAccountContentTable()).expand().fill().top();

        } else if (category.isWishlist()) {
            // Wishlist view does not update the navigation table
            contentTable.add(getWishlistContentTable()).expand().fill().top();
        }
    }

    /**
     * The content table is cleared in place when it exists, so the layout cell holding it in the
     * window stays valid; a new table is made only when the field is null.
     */
    private void clearContentTable() {
        if (contentTable != null) {
            contentTable.clear();
        } else {
            contentTable = new VisTable();
        }

        if (content != null) {
            content.clear();
        }
    }

    /**
     * The empty first row is 32 high, the same height as the market search bar, so the grid sits
     * at the same height in both views.
     */
    private VisTable getRegisterContentTable() {
        VisTable root = new VisTable();

        content.clear();

        root.add().expandX().center().height(32).row();
        root.add(content).top().width(780).height(CONTENT_TABLE_HEIGHT).row();

        return root;
    }

    /**
     * The sort table is passed into the search bar builder, which fills it; it is not added to the
     * root here.
     */
    private VisTable getMarketContentTable() {
        VisTable root = new VisTable();

        VisTable sortTable = new VisTable();
        VisTable searchBarTable = getMarketSearchBarTable(sortTable);

        root.add(searchBarTable).expandY().top().height(32).width(780).center().row();
        root.add(content).top().width(780).height(CONTENT_TABLE_HEIGHT).row();

        return root;
    }

    /**
     * Each update keeps the last received list, so the grid can be rebuilt without a new request.
     */
    void updateContentWithItemRegistered(List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> itemList) {
        cachedRegisteredItemList = itemList;
        updateContentTable(itemList, this::getRegisteredItemActor, CONTENT_TABLE_HEIGHT);
    }

    void updateContentWithPokemonRegistered(List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> pokemonList) {
        cachedRegisteredPokemonList = pokemonList;
        updateContentTable(pokemonList, this::getRegisteredPokemonActor, CONTENT_TABLE_HEIGHT);
    }

    void updateContentWithItemForSell(List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> itemList) {
        cachedBuyItemList = itemList;
        updateContentTable(itemList, this::getItemActorForBuying, CONTENT_TABLE_HEIGHT);
    }

    void updateContentWithPokemonForSell(List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> pokemonList) {
        cachedBuyPokemonList = pokemonList;
        updateContentTable(pokemonList, this::getPokemonActorForBuying, CONTENT_TABLE_HEIGHT);
    }

    /**
     * This rebuilds the shared content grid from the data, one actor per element in list order. An
     * empty list gives an empty scroll pane. Card size depends on Pro Mode and on whether the
     * current category is a Pokémon category, so currentCategory must already be set before the
     * server data arrives.
     */
    private <T> void updateContentTable(List<T> data, Function<T, Actor> actorFunction, int height) {
        if (content == null) content = new VisTable();

        content.clear();

        VisTable root = new VisTable();

        // Calculate card dimensions based on Pro Mode
        final float cardWidth;
        final float cardHeight;
        if (isProMode) {
            cardWidth = TradeHouseCardFactory.getProCardWidth();
            cardHeight = currentCategory.isPokemon()
                ? TradeHouseCardFactory.getProPokemonCardHeight()
                : TradeHouseCardFactory.getProItemCardHeight();
        } else {
            cardWidth = TradeHouseCardFactory.getCardWidth();
            cardHeight = currentCategory.isPokemon()
                ? TradeHouseCardFactory.getPokemonCardHeight()
                : TradeHouseCardFactory.getItemCardHeight();
        }
        // Card sizes are cut to ints for the grid, which uses 5 as its last argument.
        RectangularGridGroup gridGroup = new RectangularGridGroup((int) cardWidth, (int) cardHeight, 5);

        VisScrollPane scrollPane = V2UI.INSTANCE.getScrollPane(gridGroup);
        // Only vertical scrolling is allowed, so cards wrap inside the 780-wide pane and never
        // scroll sideways.
        scrollPane.setScrollingDisabled(true, false);

        for (T d : data) {
            gridGroup.addActor(actorFunction.apply(d));
        }

        root.add(scrollPane).height(height).width(780);

        content.add(root);
    }

    /**
     * This builds a card for one of the player's own listed items. The remove action asks for
     * confirmation first, then shows the loading modal and sends a remove request by entity id.
     */
    private Actor getRegisteredItemActor(final NetworkProtocol.NetworkMessage.NetworkTradeHouseItem item) {
        // Item from server registered
        ITEM_DATA_WRAPPER.getItem(item.getItemId());

        DurationParser expiryDuration = this.getExpiry(item.getTradeHouseEntity());

        return TradeHouseCardFactory.createItemListCard(
            item,
            new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                @Override
                public kotlin.Unit invoke() {
                    PBOYesNoDialog pboYesNoDialog = new PBOYesNoDialog(
                        LOCALE_SERVICE.get("remove"),
                        LOCALE_SERVICE.get("remove_item_ques"),
                        new PBOYesNoDialog.OnlyYesTask() {
                            @Override
                            public void yes() {
                                loadingModal();

                                NETWORK_SERVICE.sendTcp(
                                    MESSAGE_FACTORY.getTradeHouseRemoveEntityRequestMessage(
                                        item.getTradeHouseEntity().getId()
                                    )
                                );
                            }
                        }
                    );

                    stage.addActor(pboYesNoDialog);

                    return kotlin.Unit.INSTANCE;
                }
            },
            expiryDuration.negative() ? new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                @Override
                public kotlin.Unit invoke() {
                    // The loading modal is shown before sending, so Enter-key searches are blocked
                    // until the reply arrives.
                    loadingModal();

                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseReAddEntityMessage(item.getTradeHouseEntity().getId()));

                    return kotlin.Unit.INSTANCE;
                }
            } : null,
            isProMode
        );
    }

}
