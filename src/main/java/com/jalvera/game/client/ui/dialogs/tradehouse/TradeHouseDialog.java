/*
 * Builds and drives the trade house window: four top tabs (Pokemon, items, wishlist, account),
 * each with its own sub tabs, a shared paginated content area and a navigation bar. User actions
 * send TCP requests built by the message factory and first show a loading modal that disables the
 * tab buttons. Server replies come back through the public update and show methods, which remove
 * the modal, cache lists and redraw the shared `content` table. `currentCategory` decides which
 * view a reply may draw into, `currentPageNumber` is shared by the pagination bars, and search
 * parameters, sorters and wishlist filters persist across page changes. `createWindow` must run
 * first, because the stage, player and window it stores are used by almost every other method.
 */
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
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.ui.dialogs.LoadingModal;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.pokemon.PokemonSummaryViewDialog;
import com.jalvera.game.client.ui.dialogs.trade.PokemonHoverDialogBuilder;
import com.jalvera.game.client.util.DialogUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function8;
import org.joda.time.Duration;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.region.PBORegion;
import java.util.Collections;
import java.util.Locale;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.jalvera.common.data.ItemType;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.jalvera.common.tradehouse.WishlistActionType;
import com.jalvera.game.client.util.Predicate;
import com.jalvera.game.client.util.Supplier;

/**
 * One instance owns one window and all of its state. Replies are pushed in through the public
 * methods, so each of those checks `currentCategory` before drawing. A late reply for a tab the
 * user has already left is then dropped instead of overwriting the visible view.
 */
public class TradeHouseDialog {

    /**
     * Page size for both wishlist history lists. It is sent with the first page when an account
     * sub tab is chosen and with every later page requested from the two history pagination bars.
     */
    public static final int WISHLIST_HISTORY_ITEMS_PER_PAGE = 25;

    private static final String ALL_CATEGORY = "All";

    /**
     * Buying a listed Pokemon or taking one back from the market is sent only while the party has
     * fewer than this many members. With six members a system chat message is shown instead and no
     * request goes out.
     */
    private static final int MAX_PARTY_SIZE = 6;

    /**
     * These services are looked up once, when the class is first initialised, and shared by every
     * instance. Code that loads this class must run after the client module and its injector are
     * ready.
     */
    private static final ChatDialog CHAT_DIALOG = ClientModule.getInstance(ChatDialog.class);
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    /**
     * The items table comes from the main asset loader during static initialisation. Item names
     * used in the buy confirmation text are read from it.
     */
    private static final ItemDataWrapper ITEM_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader().get("assets/data/items.csv", ItemDataWrapper.class);

    /**
     * Shared by the Pokemon price field. That field adds its own `> 0` test, so text the integer
     * check accepts can still be rejected.
     */
    private static final Validators.IntegerValidator INTEGER_VALIDATOR = new Validators.IntegerValidator();
    /**
     * Groups thousands and drops decimals, using the default locale's grouping symbol. For
     * example, 1234567 becomes "1,234,567" in an English locale. Used for wishlist prices, refunds
     * and totals.
     */
    private static final DecimalFormat MONEY_FORMATTER = new DecimalFormat("#,###");

    /**
     * Select box entry that pairs a protocol sort order with a locale key. `toString` returns the
     * translated text, so a scene2d select box shows the localised label while apply code reads
     * `type` directly.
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

    /**
     * A LinkedHashMap keeps insertion order, so ascending is listed before descending in the order
     * select box. The filter forms also use this map to turn a stored sorter's order back into the
     * matching entry for preselection.
     */
    private static final Map<NetworkProtocol.NetworkMessage.TradeHouseSortOrder, OrderBy> ORDER_BY_MAP = new LinkedHashMap<>();

    static {
        // Exactly one entry per sort order. `ORDER_BY_MAP.get` returns null for any other protocol
        // value, and passing that to `setSelected` leaves the select box on its current entry.
        ORDER_BY_MAP.put(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.ASC, new OrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.ASC, "asc_text"));
        ORDER_BY_MAP.put(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.DESC, new OrderBy(NetworkProtocol.NetworkMessage.TradeHouseSortOrder.DESC, "desc_text"));
    }

    /**
     * Layout sizes for the account history tables. The history builders below write the same
     * values as literals: 760 for the table, 340 for the scroll area and 600 for the summary box.
     */
    private static final float ACCOUNT_CONTAINER_WIDTH = 780f;

    private static final float ACCOUNT_SUMMARY_WIDTH = 600f;

    private static final float ACCOUNT_TABLE_WIDTH = 760f;

    private static final int ACCOUNT_SUMMARY_MIN_ROWS = 6;

    private static final float ACCOUNT_HEADER_PADDING = 8f;

    private static final float ACCOUNT_ROW_PADDING = 6f;

    private static final float ACCOUNT_SCROLL_HEIGHT = 340f;

    private static final float ACCOUNT_SEPARATOR_HEIGHT = 8f;

    /**
     * Column widths of the buy and sell history rows. Header cells must use the same widths as row
     * cells or the columns drift apart.
     */
    private static final float COL_ICON_WIDTH = 40f;
    private static final float COL_ITEM_WIDTH = 180f;
    private static final float COL_QTY_WIDTH = 70f;
    private static final float COL_DATE_WIDTH = 110f;
    private static final float COL_PRICE_WIDTH = 90f;
    private static final float COL_USER_WIDTH = 120f;
    private static final float COL_STATUS_WIDTH = 120f;
    private static final float COL_ACTION_WIDTH = 120f;

    /**
     * Column widths of the wishlist history rows, which are narrower than the buy/sell widths
     * because that table has one more column.
     */
    private static final float WISHLIST_ITEM_WIDTH = 150f;
    private static final float WISHLIST_DATE_WIDTH = 90f;
    private static final float WISHLIST_STATUS_WIDTH = 100f;
    private static final float WISHLIST_ACTION_WIDTH = 80f;

    /**
     * Non-null exactly while a request is waiting for its reply. The Enter handler, the Tab key
     * bar helper and the account summary tab all check it to ignore input during that time.
     */
    private VisWindow loadingModal;

    /**
     * Set by `createWindow`. Confirmation dialogs, sub dialogs and the loading modal are all added
     * to it.
     */
    private Stage stage;

    /**
     * Source of money, party and bag contents, read both when cards are built and again when
     * confirmations are answered.
     */
    private OurPlayer ourPlayer;

    /**
     * Created in `buildStyles`. `statLabelStyle` is used by the Pokemon registration form and
     * `searchFieldStyle` by its price field and the filter forms.
     */
    private VisTextField.VisTextFieldStyle searchFieldStyle;
    private Label.LabelStyle statLabelStyle;

    /**
     * Height of the content area for the market and own listing views. It is also the height of
     * the card grid's scroll pane.
     */
    private final int CONTENT_TABLE_HEIGHT = 440;

    /**
     * Recreated every time a market search bar is built, so it always points at the field
     * currently on screen. `refreshBuyView()` reads it without a null check, so a market view must
     * have been built before that method is called.
     */
    private VisTextField searchField;
    /**
     * Created once and moved into every rebuilt navigation bar. Its change listener is therefore
     * attached only once.
     */
    private CheckBox proModeCheckBox;
    /**
     * After a Pokemon or item navigation bar is built, the buy and register fields point at the
     * same bar. Either paging handler then updates that one bar.
     */
    private PaginationBar buyPaginationBar;
    private PaginationBar registerPaginationBar;
    private PaginationBar wishlistPaginationBar;
    private PaginationBar myWishlistHistoryPaginationBar;
    private PaginationBar fulfilledWishlistHistoryPaginationBar;

    /**
     * The account sub tab buttons are created lazily on the first account visit and then reused.
     * The disable and enable helpers check for null because of this.
     */
    private TextButton accountButton;
    private TextButton accountSummaryButton;
    private TextButton accountMyWishlistsButton;
    private TextButton accountFulfilledWishlistsButton;
    private TextButton accountBuyHistoryButton;
    private TextButton accountSellHistoryButton;

    // Wishlist UI components
    private TextButton wishlistButton;
    /**
     * Wishlist search bar widgets, replaced each time the wishlist tab is built.
     * `updateWishlistSearchBarState` changes them only when all three exist.
     */
    private TextButton wishlistFilterButton;
    private VisTextField wishlistSearchField;
    private TextButton wishlistSearchButton;

    // Wishlist search filters (persisted between page changes)
    private String wishlistSearchTerm = "";
    /**
     * A null bound means "no limit". `sendWishlistSearchRequest` treats a non-null value in any of
     * these as an active filter.
     */
    private Integer wishlistMinPrice = null;
    private Integer wishlistMaxPrice = null;
    private Integer wishlistMinQuantity = null;
    private Integer wishlistMaxQuantity = null;
    private String wishlistOwnerFilter = null;
    private boolean wishlistOnlyFulfillable = false;
    private String wishlistItemCategory = null;  // null = "All" (no filter)
    /**
     * Restored by the filter dialog's reset callback. It is sent with view-all, view-mine and
     * search requests made by `sendWishlistSearchRequest`.
     */
    private NetworkProtocolV2.NetworkMessageV2.WishlistSortBy wishlistSortBy = NetworkProtocolV2.NetworkMessageV2.WishlistSortBy.WISHLIST_PRICE_DESC;
    /**
     * Zero-based page numbers, and total page counts that come from server replies. They are reset
     * when a view is rebuilt and stay 1, or 0 for wishlists, until the first paging reply arrives.
     */
    private int currentWishlistPage = 0;
    private int wishlistTotalPages = 0;
    private int buyTotalPages = 0;
    private int registerTotalPages = 0;

    // Pagination state for historical wishlist lookups
    private int myWishlistHistoryCurrentPage = 0;
    /**
     * Kept separately for the two history tabs, so switching between them restores each bar's own
     * page and total.
     */
    private int myWishlistHistoryTotalPages = 0;
    private int fulfilledWishlistHistoryCurrentPage = 0;
    private int fulfilledWishlistHistoryTotalPages = 0;

    // Player-specific wishlist limits and config
    private int wishlistMaxSlots;
    /**
     * Pushed in by `setWishlistConfig` and `setCosts`, and zero until those are called.
     * `taxPercent` is used in the registration warning text, and the per-item budget is passed to
     * the create-wishlist dialog.
     */
    private int wishlistMaxSlotsDonator;
    private int wishlistExpiryDays;
    private int wishlistExpiryDaysDonator;
    private int wishlistMaxBudgetPerItem;
    private int taxPercent;

    /**
     * Middle row of the window. `showCategory` and the sub tab listeners clear it and add a
     * freshly built view root.
     */
    private VisTable contentTable = new VisTable();

    private TextButton itemButton;
    private TextButton pokemonButton;
    private TextButton pokemonBuySubButton;
    private TextButton pokemonListSubButton;
    private TextButton itemBuySubButton;
    private TextButton itemListSubButton;

    /**
     * A single inner table shared by every view. Each view root embeds this same instance, and
     * every reply handler clears and refills it. Adding it to a new root moves it out of the
     * previous one, because a scene2d actor has only one parent.
     */
    private VisTable content = new VisTable();
    /**
     * Bottom row of the window, holding sub tabs and pagination. It is cleared and rebuilt for
     * each top tab.
     */
    private final VisTable navigationTable = new VisTable();
    /**
     * Holds whichever wishlist history bar matches the current account sub tab, or an empty spacer
     * for the others.
     */
    private final VisTable accountPaginationContainer = new VisTable();

    /**
     * Zero-based page shared by the market, own listing and wishlist views. Each tab, sub tab,
     * search or filter change resets it to 0. Paging replies read it instead of the page index the
     * server sends.
     */
    private final AtomicInteger currentPageNumber = new AtomicInteger(0);

    /**
     * The last lists received for each view, kept so toggling Pro Mode can redraw the cards with
     * no network request.
     */
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> cachedRegisteredPokemonList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> cachedRegisteredItemList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> cachedBuyItemList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> cachedBuyPokemonList;
    /**
     * Last buy/sell history reply. It is valid while `isHistoryCacheValid` is true, and both
     * history sub tabs draw from it.
     */
    private NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage cachedHistoryMessage;

    /**
     * Current filters for the Pokemon and item searches. A new top tab or a switch to the browse
     * sub tab replaces them with empty parameters.
     */
    private NetworkProtocol.NetworkMessage.PokemonSearchParameters currentPokemonSearchParameter;
    private NetworkProtocol.NetworkMessage.ItemSearchParameter currentItemSearchParameters;
    /**
     * Sort rules sent with every market search. The filter forms fill it with at most one sorter,
     * and each top tab button clears it.
     */
    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters = new ArrayList<>(1);

    /**
     * Starts as Pokemon browse, which matches the Pokemon tab that `getCategoryButtonTable` checks
     * first.
     */
    private TradeHouseCategory currentCategory = TradeHouseCategory.POKEMON_BUY;
    /**
     * Windows opened from this dialog. Each one removes itself on close, and the main window's
     * closing action removes any that are still on the stage.
     */
    private final List<Actor> subDialogs = new ArrayList<>(2);

    private final VisTextField.VisTextFieldStyle textFieldStyle = V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE();
    private PBOWindow containerWindows;

    /**
     * Selects the larger "pro" card sizes. It is loaded from and saved to the preferences
     * singleton under the player's database id.
     */
    private boolean isProMode = false;

    /**
     * Singleton storage for per-player preferences. Only the Pro Mode flag is read and written
     * here.
     */
    private final TradeHousePreferencesManager preferencesManager = TradeHousePreferencesManager.getInstance();

    // Flag to track if history cache needs refresh
    private boolean isHistoryCacheValid = false;

    // Store the wishlist that is pending a history refresh before dialog can open
    private ClientWishlistData pendingHistoryWishlist = null;

    /**
     * Builds the window and stores the stage and player. Styles are built before any view so
     * labels and fields have fonts. The window exists before `buildMainView`, because the tab bar
     * registers a key listener on it.
     */
    void createWindow(Stage stage, MapManager mapManager, OurPlayer ourPlayer) {
        this.stage = stage;
        this.ourPlayer = ourPlayer;

        // Load Pro Mode preference from singleton (user-specific)
        this.isProMode = preferencesManager.isProModeEnabled(String.valueOf(ourPlayer.getDatabaseId()));

        // Must come before `buildMainView`, because the Pokemon tab may be shown during that call
        // and its forms use these styles.
        buildStyles();

        // The window gets the map manager; the popup sub windows are created without one.
        containerWindows = new PBOWindow(mapManager);
        styleWindow();
        // Title label in the header font and header colour; the two numbers are offsets passed to
        // the window helper.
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
        // On close, every sub-dialog opened from this window and a pending loading modal are
        // removed from the stage as well, and the Pro Mode choice is stored for this player's
        // database id.
        containerWindows.addClosingAction(() -> {
            for (Actor subDialog : subDialogs) {
                subDialog.remove();
            }
            removeLoadingModal();

            // Save Pro Mode preference to singleton (user-specific)
            preferencesManager.setProModeEnabled(String.valueOf(ourPlayer.getDatabaseId()), isProMode);
        });

        // Adds the tab bar, content and navigation rows. If checking the Pokemon tab fires its
        // change listener, as scene2d buttons do for programmatic checks by default, the market
        // view is shown and its first search is sent during this call.
        buildMainView();

        // Packing first lays out all cells. The fixed size set at the end of this method then
        // overrides the packed size.
        containerWindows.pack();

        containerWindows.setMovable(true);

        // Enter key starts a search when a search field has keyboard focus
        containerWindows.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Enter is ignored while a request is pending, so a second search cannot be
                // started before the first reply arrives.
                if (keycode == Input.Keys.ENTER && loadingModal == null) {
                    // Check for Wishlist Browse search field first
                    if (currentCategory == TradeHouseCategory.WISHLIST_BROWSE &&
                            wishlistSearchField != null &&
                            stage != null &&
                            stage.getKeyboardFocus() == wishlistSearchField) {
                        // Same steps as the wishlist Search button: trim the text, return to page
                        // 0 and send the request with the current filters.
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
                        // A new market search always starts on the first page, since the result
                        // count may change. Returning true consumes the key so it is not handled
                        // again.
                        currentPageNumber.set(0);
                        refreshBuyView(searchField.getText(), 0);
                        return true;
                    }
                }
                // Keys this window does not handle go to the base listener, which does not consume
                // them.
                return super.keyDown(event, keycode);
            }
        });

        // Final fixed size of 840 by 720, set after packing.
        containerWindows.setSize(840, 720);
    }

    /**
     * Both styles are fields because the registration and filter forms, built later, reuse them.
     */
    private void buildStyles() {
        statLabelStyle = new Label.LabelStyle();
        statLabelStyle.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12);
        statLabelStyle.fontColor = DialogColors.INSTANCE.getTEXT_PRIMARY();

        searchFieldStyle = V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE();
    }

    /**
     * The rows are a 30-pixel tab bar, the content area and an 80-pixel navigation bar, all 780
     * wide and aligned to the top.
     */
    private void buildMainView() {
        VisTable categoryButtonTable = getCategoryButtonTable();

        containerWindows.add(categoryButtonTable).expand().height(30).top().width(780).row();
        containerWindows.add(contentTable).expand().top().row();
        containerWindows.add(navigationTable).expand().top().width(780).height(80).padTop(7).padBottom(10);
    }

    /**
     * Resets the shared tables and the page for a top tab, then builds that tab's root. Pokemon
     * and item tabs also rebuild their navigation bar here; account and wishlist roots rebuild
     * theirs while being built. No search is sent here; the top tab listeners send their own first
     * request.
     */
    private void showCategory(TradeHouseCategory category) {
        this.currentCategory = category;

        clearContentTable();
        navigationTable.clear();

        // Every top tab starts on the first page. Paging replies later fill in the real total.
        currentPageNumber.set(0);

        // Own listing views use the register root, which has no search bar, and market views use
        // the market root. Either way the total starts at 1 until the server sends paging details.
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
            // Building the account root also builds its navigation bar. Any request for that tab
            // comes from the sub tab listener that runs when the matching button becomes checked.
            contentTable.add(getAccountContentTable()).expand().fill().top();

        } else if (category.isWishlist()) {
            // Wishlist view does not update the navigation table
            contentTable.add(getWishlistContentTable()).expand().fill().top();
        }
    }

    /**
     * `contentTable` is recreated only if it is null. `content` is cleared so old cards or history
     * rows do not appear under the new view.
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
     * The empty 32-pixel row takes the place of the market search bar, so the card grid sits at
     * the same height in both views.
     */
    private VisTable getRegisterContentTable() {
        VisTable root = new VisTable();

        content.clear();

        // Spacer row matching the search bar height of the market view.
        root.add().expandX().center().height(32).row();
        root.add(content).top().width(780).height(CONTENT_TABLE_HEIGHT).row();

        return root;
    }

    /**
     * Builds a new search bar, which replaces `searchField`, then adds the shared `content` table
     * under it.
     */
    private VisTable getMarketContentTable() {
        VisTable root = new VisTable();

        VisTable sortTable = new VisTable();
        VisTable searchBarTable = getMarketSearchBarTable(sortTable);

        // The search bar's height and width match the register view's spacer row.
        root.add(searchBarTable).expandY().top().height(32).width(780).center().row();
        root.add(content).top().width(780).height(CONTENT_TABLE_HEIGHT).row();

        return root;
    }

    /**
     * Caches the list so a Pro Mode toggle can redraw it, then fills the grid with own item
     * listing cards.
     */
    void updateContentWithItemRegistered(List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> itemList) {
        cachedRegisteredItemList = itemList;
        updateContentTable(itemList, this::getRegisteredItemActor, CONTENT_TABLE_HEIGHT);
    }

    /**
     * Same flow as the item variant, for own Pokemon listing cards.
     */
    void updateContentWithPokemonRegistered(List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> pokemonList) {
        cachedRegisteredPokemonList = pokemonList;
        updateContentTable(pokemonList, this::getRegisteredPokemonActor, CONTENT_TABLE_HEIGHT);
    }

    /**
     * Market item listings are cached as the buy list and drawn as buy cards.
     */
    void updateContentWithItemForSell(List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> itemList) {
        cachedBuyItemList = itemList;
        updateContentTable(itemList, this::getItemActorForBuying, CONTENT_TABLE_HEIGHT);
    }

    void updateContentWithPokemonForSell(List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> pokemonList) {
        cachedBuyPokemonList = pokemonList;
        updateContentTable(pokemonList, this::getPokemonActorForBuying, CONTENT_TABLE_HEIGHT);
    }

    /**
     * Replaces the shared `content` with a vertically scrolling grid holding one card per element,
     * in list order. The card size depends on Pro Mode and on whether the current category is a
     * Pokemon one; every other category uses the item card height.
     */
    private <T> void updateContentTable(List<T> data, Function<T, Actor> actorFunction, int height) {
        if (content == null) content = new VisTable();

        // Clearing first drops the previous cards, so repeated replies or Pro Mode toggles never
        // stack grids.
        content.clear();

        VisTable root = new VisTable();

        // Calculate card dimensions based on Pro Mode
        final float cardWidth;
        final float cardHeight;
        // Card size follows Pro Mode. For example, with Pro Mode on in an item view the grid cells
        // use the pro card width and the pro item card height.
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
        // Cell width and height are truncated to whole pixels for the grid.
        RectangularGridGroup gridGroup = new RectangularGridGroup((int) cardWidth, (int) cardHeight, 5);

        VisScrollPane scrollPane = V2UI.INSTANCE.getScrollPane(gridGroup);
        // Horizontal scrolling is off, so cards wrap into rows and only vertical scrolling
        // remains.
        scrollPane.setScrollingDisabled(true, false);

        // An empty list leaves an empty grid inside the scroll pane.
        for (T d : data) {
            gridGroup.addActor(actorFunction.apply(d));
        }

        root.add(scrollPane).height(height).width(780);

        content.add(root);
    }

    /**
     * Card for one of the player's own item listings. The remove action asks for confirmation
     * first. The re-add action is offered only when the listing has expired, meaning the time from
     * now to its expiry is negative.
     */
    private Actor getRegisteredItemActor(final NetworkProtocol.NetworkMessage.NetworkTradeHouseItem item) {
        // Item from server registered
        ITEM_DATA_WRAPPER.getItem(item.getItemId());

        // For example, a listing that expired an hour ago yields a negative duration, so the
        // re-add callback below is passed to the card.
        DurationParser expiryDuration = this.getExpiry(item.getTradeHouseEntity());

        return TradeHouseCardFactory.createItemListCard(
            item,
            new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                @Override
                public kotlin.Unit invoke() {
                    // Only the Yes answer sends the request. The loading modal goes up first so
                    // the tabs stay disabled until the server replies.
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
                    loadingModal();

                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseReAddEntityMessage(item.getTradeHouseEntity().getId()));

                    return kotlin.Unit.INSTANCE;
                }
            } : null,
            isProMode
        );
    }

    /**
     * Market card for an item listing. The item data is looked up once so the confirmation text
     * can name the item. The player's money at build time is passed to the card.
     */
    private Actor getItemActorForBuying(final NetworkProtocol.NetworkMessage.NetworkTradeHouseItem item) {
        final ItemData itemData = ITEM_DATA_WRAPPER.getItem(item.getItemId());
        return TradeHouseCardFactory.createItemBuyCard(
                item,
                ourPlayer.getMoney(),
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        final PBOYesNoDialog pboYesNoDialog;
                        // The question contains quantity, item name and price, in that order,
                        // matching the locale string's placeholders.
                        pboYesNoDialog = new PBOYesNoDialog(
                                LOCALE_SERVICE.get("buy"),
                                LOCALE_SERVICE.get("buy_item_ques", item.getTradeHouseEntity().getQuantity(),
                                        itemData.getReadableName(), item.getTradeHouseEntity().getPrice()),
                                new PBOYesNoDialog.OnlyYesTask() {
                                    @Override
                                    public void yes() {
                                        // Only Yes sends the buy request, behind the loading
                                        // modal.
                                        loadingModal();
                                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseBuyRequestMessage(item.getTradeHouseEntity().getId()));
                                    }
                                }
                        );
                        stage.addActor(pboYesNoDialog);
                        return Unit.INSTANCE;
                    }
                },
                null,
                isProMode
        );
    }

    /**
     * Card for one of the player's own Pokemon listings, with remove, re-add for expired listings,
     * and a callback that opens a summary view.
     */
    private Actor getRegisteredPokemonActor(final NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon pokemon) {
        final DurationParser expiryDuration = getExpiry(pokemon.getTradeHouseEntity());
        return TradeHouseCardFactory.createPokemonListCard(
                pokemon,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        final PBOYesNoDialog pboYesNoDialog;
                        pboYesNoDialog = new PBOYesNoDialog(
                                LOCALE_SERVICE.get("remove"),
                                LOCALE_SERVICE.get("remove_pokemon_ques"),
                                new PBOYesNoDialog.OnlyYesTask() {
                                    @Override
                                    public void yes() {
                                        // The party check runs when Yes is clicked, not when the
                                        // card is built, so it sees the party as it is then.
                                        if (ourPlayer.getParty().size() < MAX_PARTY_SIZE) {
                                            loadingModal();
                                            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseRemoveEntityRequestMessage(pokemon.getTradeHouseEntity().getId()));
                                        } else {
                                            CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("party_full_cant_remove_text"));
                                        }
                                    }
                                }
                        );
                        stage.addActor(pboYesNoDialog);
                        return Unit.INSTANCE;
                    }
                },
                expiryDuration.negative() ?
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                loadingModal();
                                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseReAddEntityMessage(pokemon.getTradeHouseEntity().getId()));
                                return Unit.INSTANCE;
                            }
                        }
                        :
                        null,
                new Function1<Actor, Unit>() {
                    // The callback receives the card actor and places the summary dialog next to
                    // it. The dialog is modal and closes on Escape, on its close button or on a
                    // click outside.
                    @Override
                    public Unit invoke(Actor actor) {
                        final PokemonHoverDialogBuilder pokemonHoverDialog = new PokemonHoverDialogBuilder();
                        final PokemonSummaryViewDialog viewDialog = pokemonHoverDialog.forTradeHouse(pokemon);
                        viewDialog.enableCloseButton();
                        viewDialog.closeOnEscape();
                        viewDialog.setModal(true);
                        viewDialog.closeDialogWhenClickedOutside();
                        stage.addActor(viewDialog);
                        DialogUtilsKt.positionBasedOnTarget(viewDialog, actor);
                        return Unit.INSTANCE;
                    }
                },
                isProMode
        );
    }

    /**
     * Market card for a Pokemon listing. The translated name is computed once per card for the
     * confirmation text.
     */
    private Actor getPokemonActorForBuying(final NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon pokemon) {
        final String pokemonName = PokemonUIUtils.getTranslatedName(pokemon.getPokedexNumber());
        return TradeHouseCardFactory.createPokemonBuyCard(
                pokemon,
                ourPlayer.getMoney(),
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        final PBOYesNoDialog pboYesNoDialog;
                        pboYesNoDialog = new PBOYesNoDialog(
                                LOCALE_SERVICE.get("buy"),
                                LOCALE_SERVICE.get("buy_pokemon_ques", pokemonName, pokemon.getTradeHouseEntity().getPrice()),
                                new PBOYesNoDialog.OnlyYesTask() {
                                    @Override
                                    public void yes() {
                                        // Money is checked before party space. For example, price
                                        // 5000 with 4000 money shows the money message even if the
                                        // party is also full; with 6000 money and six party
                                        // members the party-full message is shown.
                                        if (ourPlayer.getMoney() >= pokemon.getTradeHouseEntity().getPrice()) {
                                            if (ourPlayer.getParty().size() < MAX_PARTY_SIZE) {
                                                loadingModal();
                                                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseBuyRequestMessage(pokemon.getTradeHouseEntity().getId()));
                                            } else {
                                                CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("party_full_cant_buy_text"));
                                            }
                                        } else {
                                            CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("not_enough_money_violation"));
                                        }
                                    }
                                }
                        );
                        stage.addActor(pboYesNoDialog);
                        return Unit.INSTANCE;
                    }
                },
                new Function1<Actor, Unit>() {
                    @Override
                    public Unit invoke(Actor actor) {
                        final PokemonHoverDialogBuilder pokemonHoverDialog = new PokemonHoverDialogBuilder();
                        final PokemonSummaryViewDialog viewDialog = pokemonHoverDialog.forTradeHouse(pokemon);
                        viewDialog.enableCloseButton();
                        viewDialog.closeOnEscape();
                        viewDialog.setModal(true);
                        viewDialog.closeDialogWhenClickedOutside();
                        stage.addActor(viewDialog);
                        DialogUtilsKt.positionBasedOnTarget(viewDialog, actor);
                        return Unit.INSTANCE;
                    }
                },
                isProMode
        );
    }

    /**
     * A Joda `Duration` from now to the expiry instant, wrapped for the cards. It is negative once
     * the expiry is in the past; for example, an expiry 30 minutes ahead gives +30 minutes.
     */
    private DurationParser getExpiry(final NetworkProtocol.NetworkMessage.TradeHouseEntity entity) {
        return DurationParser.from(new Duration(DateTimeProvider.getLocalDateTimeNow(), DateTimeProvider.fromMillis(entity.getExpiryMillis())).toDuration());
    }

    /**
     * Removes any earlier modal first, so only one is tracked and shown at a time. Then it adds a
     * fully transparent overlay (alpha 0 tint) to the stage and disables the tab buttons. `stage`
     * must already be set.
     */
    void loadingModal() {
        removeLoadingModal();
        loadingModal = LoadingModal.create(new TextureRegionDrawable(V2UI.INSTANCE.getWHITE_PIXEL()).tint(new Color(0.0f, 0.0f, 0.0f, 0.0f)));
        stage.addActor(loadingModal);
        disableAllTabs();
    }

    /**
     * Does nothing when no modal is shown. The tabs are re-enabled only when a modal was actually
     * removed, so calling this twice is harmless.
     */
    void removeLoadingModal() {
        if (loadingModal != null) {
            loadingModal.remove();
            loadingModal = null;
            enableAllTabs();
        }
    }

    /**
     * Covers the four top tabs and the five account sub tabs. The Pokemon, item and wishlist sub
     * tab buttons are not touched here. Buttons not yet created are skipped.
     */
    private void disableAllTabs() {
        if (pokemonButton != null) {
            pokemonButton.setDisabled(true);
        }
        if (itemButton != null) {
            itemButton.setDisabled(true);
        }
        if (wishlistButton != null) {
            wishlistButton.setDisabled(true);
        }
        if (accountButton != null) {
            accountButton.setDisabled(true);
        }
        if (accountSummaryButton != null) {
            accountSummaryButton.setDisabled(true);
        }
        if (accountBuyHistoryButton != null) {
            accountBuyHistoryButton.setDisabled(true);
        }
        if (accountSellHistoryButton != null) {
            accountSellHistoryButton.setDisabled(true);
        }
        if (accountMyWishlistsButton != null) {
            accountMyWishlistsButton.setDisabled(true);
        }
        if (accountFulfilledWishlistsButton != null) {
            accountFulfilledWishlistsButton.setDisabled(true);
        }
    }

    /**
     * Mirror of `disableAllTabs` for the same nine buttons.
     */
    private void enableAllTabs() {
        if (pokemonButton != null) {
            pokemonButton.setDisabled(false);
        }
        if (itemButton != null) {
            itemButton.setDisabled(false);
        }
        if (wishlistButton != null) {
            wishlistButton.setDisabled(false);
        }
        if (accountButton != null) {
            accountButton.setDisabled(false);
        }
        if (accountSummaryButton != null) {
            accountSummaryButton.setDisabled(false);
        }
        if (accountBuyHistoryButton != null) {
            accountBuyHistoryButton.setDisabled(false);
        }
        if (accountSellHistoryButton != null) {
            accountSellHistoryButton.setDisabled(false);
        }
        if (accountMyWishlistsButton != null) {
            accountMyWishlistsButton.setDisabled(false);
        }
        if (accountFulfilledWishlistsButton != null) {
            accountFulfilledWishlistsButton.setDisabled(false);
        }
    }

    /**
     * The navigation bar is built first, since its sub tab listener may switch `currentCategory`
     * before any reply arrives. The content size is the same 780 by 440 used by the other views.
     */
    private VisTable getAccountContentTable() {
        final VisTable root = new VisTable();
        updateNavigationTableForAccount();
        root.add(content).top().width(780.0F).height(440.0F).row();
        return root;
    }

    /**
     * The search bar is built before the navigation bar, so the sub tab listeners that run while
     * the bar is built find the search widgets when they call `updateWishlistSearchBarState`.
     */
    private VisTable getWishlistContentTable() {
        final VisTable root = new VisTable();
        final VisTable searchBarTable = getWishlistSearchBarTable();
        updateNavigationTableForWishlist();
        root.add(searchBarTable).expandY().top().height(32.0f).width(780.0F).center().row();
        root.add(content).top().width(780.0F).height(440.0F).row();
        return root;
    }

    /**
     * Rebuilds the wishlist search bar and keeps the stored search term. In "my wishlists" the
     * field and both buttons are disabled and greyed, and no listeners are attached to them.
     */
    private VisTable getWishlistSearchBarTable() {
        final VisTable root = new VisTable();
        final boolean isMyWishlists = currentCategory == TradeHouseCategory.WISHLIST_MY;

        wishlistSearchField = new VisTextField("", textFieldStyle);
        wishlistSearchField.setMessageText(LOCALE_SERVICE.get("wishlist_search_placeholder"));
        wishlistSearchField.clearText();
        // Restores the previous term so a rebuilt bar shows the active search.
        wishlistSearchField.setText(wishlistSearchTerm);
        wishlistSearchField.setDisabled(isMyWishlists);
        wishlistSearchButton = V2UI.createV2UITextButton(LocaleService.COMMON.get("search"),
                isMyWishlists ? DialogColors.INSTANCE.getTEXT_SECONDARY() : Color.WHITE,
                14, "assets/ui/font/Tauri-Regular.ttf");
        wishlistSearchButton.setDisabled(isMyWishlists);

        // Listeners are attached only when the bar is built in browse mode.
        if (!isMyWishlists) {
            wishlistSearchButton.addListener(new ChangeListener() {
                @Override
                public void changed(final ChangeEvent event, final Actor actor) {
                    // A new term always restarts at page 0.
                    wishlistSearchTerm = wishlistSearchField.getText().trim();
                    currentWishlistPage = 0;
                    currentPageNumber.set(0);
                    sendWishlistSearchRequest(0);
                }
            });
        }

        // The filter button follows the same enabled and colour rule as the search button.
        wishlistFilterButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("filter"),
                isMyWishlists ? DialogColors.INSTANCE.getTEXT_SECONDARY() : Color.WHITE,
                14, "assets/ui/font/Tauri-Regular.ttf");
        wishlistFilterButton.setDisabled(isMyWishlists);

        if (!isMyWishlists) {
            wishlistFilterButton.addListener(new ChangeListener() {
                @Override
                public void changed(final ChangeEvent event, final Actor actor) {
                    showWishlistFilterDialog();
                }
            });
        }

        root.add(wishlistSearchField).height(28.0f).width(600.0f).expandX();
        root.add(wishlistSearchButton).height(30.0f).width(90.0f).expandX();
        root.add(wishlistFilterButton).height(30.0f).width(90.0f).expandX();
        return root;
    }

    /**
     * Opens the filter dialog with the current values so it starts prefilled. Apply stores the new
     * values and Reset restores the defaults. Both then request page 0.
     */
    private void showWishlistFilterDialog() {
        final WishlistFilterDialog filterDialog = new WishlistFilterDialog(
                wishlistMinPrice,
                wishlistMaxPrice,
                wishlistMinQuantity,
                wishlistMaxQuantity,
                wishlistOwnerFilter,
                wishlistOnlyFulfillable,
                wishlistItemCategory,
                wishlistSortBy,
                new Function8<Integer, Integer, Integer, Integer, String, Boolean, String, NetworkProtocolV2.NetworkMessageV2.WishlistSortBy, Unit>() {
                    @Override
                    public Unit invoke(
                            final Integer minPrice,
                            final Integer maxPrice,
                            final Integer minQuantity,
                            final Integer maxQuantity,
                            final String owner,
                            final Boolean onlyFulfillable,
                            final String itemCategory,
                            final NetworkProtocolV2.NetworkMessageV2.WishlistSortBy sortBy
                    ) {
                        wishlistMinPrice = minPrice;
                        wishlistMaxPrice = maxPrice;
                        wishlistMinQuantity = minQuantity;
                        wishlistMaxQuantity = maxQuantity;
                        // Blank text becomes null, so it does not count as a filter. For example,
                        // an owner of "  " is stored as null and a view-all request may be sent
                        // instead of a search.
                        wishlistOwnerFilter = owner != null && !owner.trim().isEmpty() ? owner : null;
                        // The Boolean is unboxed here, so the dialog must pass a non-null value.
                        wishlistOnlyFulfillable = onlyFulfillable;
                        wishlistItemCategory = itemCategory != null && !itemCategory.trim().isEmpty() ? itemCategory : null;
                        wishlistSortBy = sortBy;
                        currentWishlistPage = 0;
                        currentPageNumber.set(0);
                        sendWishlistSearchRequest(0);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        wishlistMinPrice = null;
                        wishlistMaxPrice = null;
                        wishlistMinQuantity = null;
                        wishlistMaxQuantity = null;
                        wishlistOwnerFilter = null;
                        wishlistOnlyFulfillable = false;
                        wishlistItemCategory = null;
                        wishlistSortBy = NetworkProtocolV2.NetworkMessageV2.WishlistSortBy.WISHLIST_PRICE_DESC;
                        wishlistSearchTerm = "";
                        // The search field exists here because the filter button lives on the same
                        // search bar.
                        wishlistSearchField.setText("");
                        currentWishlistPage = 0;
                        currentPageNumber.set(0);
                        sendWishlistSearchRequest(0);
                        return Unit.INSTANCE;
                    }
                }
        );

        // The dialog is added straight to the stage, not to `subDialogs`.
        stage.addActor(filterDialog);
    }

    /**
     * Updates the enabled/disabled state and color of the wishlist search bar based on the current tab.
     * Disables the search field and buttons and clears the search term when viewing "my wishlists".
     */
    private void updateWishlistSearchBarState() {
        // All three widgets exist only after a wishlist search bar has been built.
        if (wishlistSearchField != null && wishlistFilterButton != null && wishlistSearchButton != null) {
            final boolean isMyWishlists = currentCategory == TradeHouseCategory.WISHLIST_MY;

            wishlistSearchField.setDisabled(isMyWishlists);
            // Entering "my wishlists" clears the term, so returning to browse starts without a
            // text search.
            if (isMyWishlists) {
                wishlistSearchField.setText("");
                wishlistSearchTerm = "";
            }

            wishlistSearchButton.setDisabled(isMyWishlists);
            wishlistSearchButton.setColor(isMyWishlists ? DialogColors.INSTANCE.getTEXT_SECONDARY() : Color.WHITE);

            wishlistFilterButton.setDisabled(isMyWishlists);
            wishlistFilterButton.setColor(isMyWishlists ? DialogColors.INSTANCE.getTEXT_SECONDARY() : Color.WHITE);
        }
    }

    /**
     * Create the wishlist tab's navigation table
     */
    private void updateNavigationTableForWishlist() {
        // The sub tab buttons and the pagination bar are new objects on every call. The bar starts
        // from `currentPageNumber` and `wishlistTotalPages` until a reply updates it.
        navigationTable.clear();
        V2UI.INSTANCE.add2PixelSeparator(navigationTable, false);
        VisTable container = new VisTable();
        VisTable buttonTable = new VisTable();
        container.add(buttonTable).width(780f);
        // A maximum of one checked button makes the two sub tabs act as radio buttons.
        ButtonGroup<TextButton> subTabGroup = new ButtonGroup<>();
        subTabGroup.setMaxCheckCount(1);
        final TextButton browseWishlistsButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_wishlist_browse"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        browseWishlistsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // The isChecked test skips the event sent when the button is unchecked. The
                // category test keeps the listener from acting while a non-wishlist tab is shown.
                if (browseWishlistsButton.isChecked() && currentCategory.isWishlist()) {
                    currentCategory = TradeHouseCategory.WISHLIST_BROWSE;
                    currentPageNumber.set(0);
                    // The total is reset to 0 until the reply sets it. This request carries only
                    // the page, not the sort order or filters.
                    wishlistTotalPages = 0;
                    updateWishlistSearchBarState();
                    loadingModal();
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistViewAllRequestMessage(0));
                }
            }
        });
        final TextButton myWishlistsButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_wishlist_my"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        myWishlistsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                if (myWishlistsButton.isChecked() && currentCategory.isWishlist()) {
                    currentCategory = TradeHouseCategory.WISHLIST_MY;
                    currentPageNumber.set(0);
                    wishlistTotalPages = 0;
                    updateWishlistSearchBarState();
                    loadingModal();
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistViewMineRequestMessage(0));
                }
            }
        });
        subTabGroup.add(browseWishlistsButton, myWishlistsButton);
        // Checking a new button fires its listener if it sends change events on programmatic
        // checks, as scene2d buttons do by default. That listener requests the first page of the
        // selected sub tab.
        if (currentCategory == TradeHouseCategory.WISHLIST_BROWSE) {
            browseWishlistsButton.setChecked(true);
        } else {
            myWishlistsButton.setChecked(true);
        }
        // The create button works in both sub tabs.
        final TextButton createWishlistButton = V2UI.createV2UITextButton("+ " + LOCALE_SERVICE.get("create_wishlist"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");
        createWishlistButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                openCreateWishlistDialog();
            }
        });
        // Paging stores the page in both counters, then requests it with the current search term,
        // filters and sort order.
        wishlistPaginationBar = new PaginationBar(currentPageNumber.get(), wishlistTotalPages, (nextPage) -> {
            currentPageNumber.set(nextPage);
            currentWishlistPage = nextPage;
            refreshWishlistView(nextPage);
            return Unit.INSTANCE;
        });
        buttonTable.add(browseWishlistsButton).width(140f).padRight(5f);
        buttonTable.add(myWishlistsButton).width(110f).padRight(10f);
        buttonTable.add(createWishlistButton).width(150f);
        container.row();
        container.add(wishlistPaginationBar).center();
        navigationTable.add(container);
    }

    /**
     * Paging goes through the same method as search, so filters apply to every page.
     */
    private void refreshWishlistView(final int pageNumber) {
        sendWishlistSearchRequest(pageNumber);
    }

    /**
     * Sends the request for the given page of the current wishlist sub tab. Outside wishlist tabs
     * it returns before showing a modal.
     */
    private void sendWishlistSearchRequest(int pageNumber) {
        if (!currentCategory.isWishlist()) {
            return;
        }
        loadingModal();
        currentWishlistPage = pageNumber;
        if (currentCategory == TradeHouseCategory.WISHLIST_BROWSE) {
            // For example, an empty term with only "only fulfillable" set still counts as a
            // filter, so the search message is sent.
            boolean hasSearch = !wishlistSearchTerm.isEmpty();
            boolean hasFilters = wishlistMinPrice != null || wishlistMaxPrice != null || wishlistMinQuantity != null || wishlistMaxQuantity != null || wishlistOwnerFilter != null || wishlistOnlyFulfillable || (wishlistItemCategory != null && !wishlistItemCategory.isEmpty());
            // Browse with no term and no filters uses the simpler view-all request, which carries
            // only the page and the sort order.
            if (hasSearch || hasFilters) {
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistSearchMessage(wishlistSearchTerm, wishlistMinPrice, wishlistMaxPrice, wishlistMinQuantity, wishlistMaxQuantity, wishlistOwnerFilter, wishlistOnlyFulfillable, wishlistItemCategory, wishlistSortBy, pageNumber));
            } else {
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistViewAllRequestMessage(pageNumber, wishlistSortBy));
            }
        } else if (currentCategory == TradeHouseCategory.WISHLIST_MY) {
            // "My wishlists" ignores the term and filters and sends only the page and the sort
            // order.
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistViewMineRequestMessage(pageNumber, wishlistSortBy));
        }
    }

    /**
     * Create the Pokemon tab's navigation table
     */
    private void updateNavigationTableForPokemon() {
        navigationTable.clear();
        V2UI.INSTANCE.add2PixelSeparator(navigationTable, false);
        VisTable container = new VisTable();
        VisTable buttonTable = new VisTable();
        container.add(buttonTable).width(780f);
        ButtonGroup<TextButton> subTabGroup = new ButtonGroup<>();
        subTabGroup.setMaxCheckCount(1);
        // Recreated on each rebuild. The register button's listener below refers to the current
        // list button.
        pokemonBuySubButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_browse_pokemon"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        pokemonBuySubButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Returns early when browse is already active. `showCategory` sets the category
                // before building this bar, so the programmatic check that follows sends nothing.
                if (pokemonBuySubButton.isChecked() && currentCategory.isPokemon()) {
                    if (currentCategory == TradeHouseCategory.POKEMON_BUY) {
                        return;
                    }
                    currentCategory = TradeHouseCategory.POKEMON_BUY;
                    currentPageNumber.set(0);
                    buyTotalPages = 1;
                    clearContentTable();
                    contentTable.add(getMarketContentTable()).expand().fill().top();
                    if (buyPaginationBar != null) {
                        buyPaginationBar.updatePageInfo(0, buyTotalPages);
                    }
                    // Switching back to browse resets the Pokemon filters; `sorters` keeps its
                    // contents.
                    NetworkProtocol.NetworkMessage.PokemonSearchParameters pokemonSearchParameters = NetworkProtocol.NetworkMessage.PokemonSearchParameters.newBuilder().build();
                    setCurrentPokemonSearchParameter(pokemonSearchParameters);
                    loadingModal();
                    // `searchField` was just recreated by `getMarketContentTable`, so its text is
                    // empty here.
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHousePokemonSearchMessage(searchField != null ? searchField.getText() : "", 0, pokemonSearchParameters, sorters));
                }
            }
        });
        pokemonListSubButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_my_pokemon"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        pokemonListSubButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Mirrors the browse listener for the player's own Pokemon listings. Own listings
                // are loaded without search text or filters.
                if (pokemonListSubButton.isChecked() && currentCategory.isPokemon()) {
                    if (currentCategory == TradeHouseCategory.POKEMON_LIST) {
                        return;
                    }
                    currentCategory = TradeHouseCategory.POKEMON_LIST;
                    currentPageNumber.set(0);
                    // The own listing total starts at 1 until the paging reply arrives.
                    registerTotalPages = 1;
                    clearContentTable();
                    contentTable.add(getRegisterContentTable()).expand().fill().top();
                    if (registerPaginationBar != null) {
                        registerPaginationBar.updatePageInfo(0, registerTotalPages);
                    }
                    loadingModal();
                    // 发送请求获取玩家自己的宝可梦数据
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseOurPokemonViewMessage(0));
                }
            }
        });
        subTabGroup.add(pokemonBuySubButton, pokemonListSubButton);
        if (currentCategory == TradeHouseCategory.POKEMON_LIST) {
            pokemonListSubButton.setChecked(true);
        } else {
            pokemonBuySubButton.setChecked(true);
        }
        // Opens the registration window from either sub tab.
        final TextButton registerPokemonButton = V2UI.createV2UITextButton("+ " + LOCALE_SERVICE.get("register"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");
        registerPokemonButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Switching to the list sub tab first runs its listener, which sets
                // `currentCategory` to `POKEMON_LIST` and loads own listings. `getRegisterWindow`
                // reads that category, so this order selects the Pokemon form.
                if (currentCategory != TradeHouseCategory.POKEMON_LIST) {
                    pokemonListSubButton.setChecked(true);
                }
                VisWindow registerWindow = getRegisterWindow();
                // The button's own stage is used, which is the stage it was clicked on.
                registerPokemonButton.getStage().addActor(registerWindow);
                subDialogs.add(registerWindow);
            }
        });
        // One bar serves both sub tabs. The callback checks `currentCategory` at click time, so
        // the same bar pages whichever sub tab is active.
        PaginationBar paginationBar = new PaginationBar(currentPageNumber.get(), currentCategory == TradeHouseCategory.POKEMON_LIST ? registerTotalPages : buyTotalPages, (nextPage) -> {
            currentPageNumber.set(nextPage);
            if (currentCategory == TradeHouseCategory.POKEMON_LIST) {
                refreshRegisterView(nextPage);
            } else {
                refreshBuyView(searchField != null ? searchField.getText() : "", nextPage);
            }
            return Unit.INSTANCE;
        });
        // Both fields point at this bar, so either paging reply updates it.
        buyPaginationBar = paginationBar;
        registerPaginationBar = paginationBar;
        buttonTable.add(pokemonBuySubButton).width(140f).padRight(5f);
        buttonTable.add(pokemonListSubButton).width(140f).padRight(10f);
        buttonTable.add(registerPokemonButton).width(150f);
        // The Pro Mode toggle goes at the far right, after an expanding empty cell.
        if (currentCategory == TradeHouseCategory.POKEMON_BUY || currentCategory == TradeHouseCategory.POKEMON_LIST) {
            buttonTable.add().expandX();
            addProModeToggle(buttonTable);
        }
        container.row();
        container.add(paginationBar).center();
        navigationTable.add(container);
    }

    /**
     * Create the item tab's navigation table
     */
    private void updateNavigationTableForItem() {
        // Same structure as the Pokemon navigation, with item requests and the item registration
        // form.
        navigationTable.clear();
        V2UI.INSTANCE.add2PixelSeparator(navigationTable, false);
        VisTable container = new VisTable();
        VisTable buttonTable = new VisTable();
        container.add(buttonTable).width(780f);
        ButtonGroup<TextButton> subTabGroup = new ButtonGroup<>();
        subTabGroup.setMaxCheckCount(1);
        itemBuySubButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_browse_item"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        itemBuySubButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Returns early when the item browse view is already active, for the same reason
                // as in the Pokemon bar.
                if (itemBuySubButton.isChecked() && currentCategory.isItem()) {
                    if (currentCategory == TradeHouseCategory.ITEM_BUY) {
                        return;
                    }
                    currentCategory = TradeHouseCategory.ITEM_BUY;
                    currentPageNumber.set(0);
                    buyTotalPages = 1;
                    clearContentTable();
                    contentTable.add(getMarketContentTable()).expand().fill().top();
                    if (buyPaginationBar != null) {
                        buyPaginationBar.updatePageInfo(0, buyTotalPages);
                    }
                    // Item filters reset to empty when returning to browse; `sorters` is kept.
                    currentItemSearchParameters = NetworkProtocol.NetworkMessage.ItemSearchParameter.newBuilder().build();
                    loadingModal();
                    // Uses the freshly rebuilt, empty search field, so page 0 is requested without
                    // text.
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseItemSearchMessage(searchField != null ? searchField.getText() : "", 0, currentItemSearchParameters, sorters));
                }
            }
        });
        itemListSubButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_my_item"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        itemListSubButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Loads page 0 of the player's own item listings.
                if (itemListSubButton.isChecked() && currentCategory.isItem()) {
                    if (currentCategory == TradeHouseCategory.ITEM_LIST) {
                        return;
                    }
                    currentCategory = TradeHouseCategory.ITEM_LIST;
                    currentPageNumber.set(0);
                    registerTotalPages = 1;
                    clearContentTable();
                    contentTable.add(getRegisterContentTable()).expand().fill().top();
                    if (registerPaginationBar != null) {
                        registerPaginationBar.updatePageInfo(0, registerTotalPages);
                    }
                    loadingModal();
                    // 发送请求获取玩家自己的道具数据
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseItemOurItemViewMessage(0));
                }
            }
        });
        subTabGroup.add(itemBuySubButton, itemListSubButton);
        if (currentCategory == TradeHouseCategory.ITEM_LIST) {
            itemListSubButton.setChecked(true);
        } else {
            itemBuySubButton.setChecked(true);
        }
        // Switches to own listings first, so `getRegisterWindow` sees `ITEM_LIST` and builds the
        // item form.
        final TextButton registerItemButton = V2UI.createV2UITextButton("+ " + LOCALE_SERVICE.get("register"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");
        registerItemButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                if (currentCategory != TradeHouseCategory.ITEM_LIST) {
                    itemListSubButton.setChecked(true);
                }
                VisWindow registerWindow = getRegisterWindow();
                registerItemButton.getStage().addActor(registerWindow);
                subDialogs.add(registerWindow);
            }
        });
        // As in the Pokemon bar, the callback picks own listings or search by the category at
        // click time.
        PaginationBar paginationBar = new PaginationBar(currentPageNumber.get(), currentCategory == TradeHouseCategory.ITEM_LIST ? registerTotalPages : buyTotalPages, (nextPage) -> {
            currentPageNumber.set(nextPage);
            if (currentCategory == TradeHouseCategory.ITEM_LIST) {
                refreshRegisterView(nextPage);
            } else {
                refreshBuyView(searchField != null ? searchField.getText() : "", nextPage);
            }
            return Unit.INSTANCE;
        });
        buyPaginationBar = paginationBar;
        registerPaginationBar = paginationBar;
        buttonTable.add(itemBuySubButton).width(140f).padRight(5f);
        buttonTable.add(itemListSubButton).width(140f).padRight(10f);
        buttonTable.add(registerItemButton).width(150f);
        if (currentCategory == TradeHouseCategory.ITEM_BUY || currentCategory == TradeHouseCategory.ITEM_LIST) {
            buttonTable.add().expandX();
            addProModeToggle(buttonTable);
        }
        container.row();
        container.add(paginationBar).center();
        navigationTable.add(container);
    }

    /**
     * Creates the checkbox once and reuses it. Toggling it redraws the current view from cached
     * data, with no request. The checkbox is shown and added only for the four market and own
     * listing categories; adding it to a new table moves it out of the old one.
     */
    private void addProModeToggle(VisTable sortTable) {
        if (proModeCheckBox == null) {
            proModeCheckBox = new CheckBox(" " + LOCALE_SERVICE.get("pro_mode"), V2UI.INSTANCE.checkBoxStyle());
            proModeCheckBox.setChecked(isProMode);
            proModeCheckBox.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                // For example, in `ITEM_LIST` with a cached list the item cards are rebuilt at the
                // new size. If no reply has arrived yet, the cache is null and nothing is redrawn.
                isProMode = proModeCheckBox.isChecked();
                
                // Auto-refresh with cached data when PRO mode changes
                if (currentCategory == TradeHouseCategory.POKEMON_BUY) {
                    if (cachedBuyPokemonList != null) {
                        updateContentWithPokemonForSell(cachedBuyPokemonList);
                    }
                } else if (currentCategory == TradeHouseCategory.ITEM_BUY) {
                    if (cachedBuyItemList != null) {
                        updateContentWithItemForSell(cachedBuyItemList);
                    }
                } else if (currentCategory == TradeHouseCategory.POKEMON_LIST) {
                    if (cachedRegisteredPokemonList != null) {
                        updateContentWithPokemonRegistered(cachedRegisteredPokemonList);
                    }
                } else if (currentCategory == TradeHouseCategory.ITEM_LIST) {
                    if (cachedRegisteredItemList != null) {
                        updateContentWithItemRegistered(cachedRegisteredItemList);
                    }
                }
                }
            });
        }
        boolean visible = currentCategory == TradeHouseCategory.POKEMON_BUY || currentCategory == TradeHouseCategory.ITEM_BUY
                || currentCategory == TradeHouseCategory.POKEMON_LIST || currentCategory == TradeHouseCategory.ITEM_LIST;
        proModeCheckBox.setVisible(visible);
        // The parameter is the navigation button row passed by the callers.
        if (visible) sortTable.add(proModeCheckBox).padLeft(10);
    }

    /**
     * Puts the right history pagination bar in the shared container, with its stored page and
     * total. Other account sub tabs get a 40-pixel empty cell so the layout height stays the same.
     */
    private void updateAccountPaginationBar() {
        accountPaginationContainer.clear();
        
        // The null checks cover calls made before the history bars are created later in
        // `updateNavigationTableForAccount`.
        if (currentCategory == TradeHouseCategory.ACCOUNT_MY_WISHLISTS) {
            if (myWishlistHistoryPaginationBar != null) {
                myWishlistHistoryPaginationBar.updatePageInfo(myWishlistHistoryCurrentPage, myWishlistHistoryTotalPages);
            }
            accountPaginationContainer.add(myWishlistHistoryPaginationBar).center();
        } else if (currentCategory == TradeHouseCategory.ACCOUNT_FULFILLED_WISHLISTS) {
            if (fulfilledWishlistHistoryPaginationBar != null) {
                fulfilledWishlistHistoryPaginationBar.updatePageInfo(fulfilledWishlistHistoryCurrentPage, fulfilledWishlistHistoryTotalPages);
            }
            accountPaginationContainer.add(fulfilledWishlistHistoryPaginationBar).center();
        } else {
            // For non-wishlist tabs, add empty space to maintain layout consistency
            accountPaginationContainer.add().height(40);
        }
    }

    /**
     * Rebuilds the account navigation: a row of sub tabs and, below it, the pagination container.
     * Sub tab buttons and history bars are created once and reused; only the ButtonGroup and
     * tables are new. Checking the button for `currentCategory` runs its listener only if that
     * button was not already checked.
     */
    private void updateNavigationTableForAccount() {
        navigationTable.clear();
        V2UI.INSTANCE.add2PixelSeparator(navigationTable, false);
        VisTable rowTable = new VisTable();
        VisTable sortTable = new VisTable();
        rowTable.add(sortTable).expandX().center();
        
        // A new group on each rebuild keeps the five reused sub tab buttons mutually exclusive.
        ButtonGroup<TextButton> buttonGroup = new ButtonGroup<>();
        buttonGroup.setMaxCheckCount(1);
        
        // Summary button
        if (accountSummaryButton == null) {
            accountSummaryButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_account_summary"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
            accountSummaryButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    // Only the summary tab refuses to switch while a request is pending.
                    if (accountSummaryButton.isChecked()) {
                        // Don't allow tab switching if loading modal is in progress
                        if (loadingModal != null) {
                            accountSummaryButton.setChecked(false); // Prevent the button from being checked
                            return;
                        }
                        // The summary does not use the loading modal. The reply is drawn by
                        // `updateContentWithTradeHouseAccountDetails`.
                        currentCategory = TradeHouseCategory.ACCOUNT_SUMMARY;
                        updateAccountPaginationBar();
                        refreshAccountView();
                    }
                }
            });
        }
        
        // Buy History button
        if (accountBuyHistoryButton == null) {
            accountBuyHistoryButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_buy_history"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
            accountBuyHistoryButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if (accountBuyHistoryButton.isChecked()) {
                        // Buy and sell history share one reply. For example, opening buy history
                        // sends one request, and switching to sell history right after draws from
                        // the cached reply.
                        currentCategory = TradeHouseCategory.ACCOUNT_BUY_HISTORY;
                        updateAccountPaginationBar();
                        // Check if we have valid cached history data
                        if (isHistoryCacheValid && cachedHistoryMessage != null) {
                            // The cache is dropped by `refreshBuyView()` and
                            // `refreshRegisterView()`.
                            updateContentWithTradeHouseHistory(cachedHistoryMessage);
                        } else {
                            loadingModal();
                            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseHistoryDetailsMessage());
                        }
                    }
                }
            });
        }
        
        // Sell History button
        if (accountSellHistoryButton == null) {
            accountSellHistoryButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_sell_history"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
            accountSellHistoryButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if (accountSellHistoryButton.isChecked()) {
                        currentCategory = TradeHouseCategory.ACCOUNT_SELL_HISTORY;
                        updateAccountPaginationBar();
                        // Check if we have valid cached history data
                        if (isHistoryCacheValid && cachedHistoryMessage != null) {
                            updateContentWithTradeHouseHistory(cachedHistoryMessage);
                        } else {
                            loadingModal();
                            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseHistoryDetailsMessage());
                        }
                    }
                }
            });
        }
        
        // My Active Wishlists button
        if (accountMyWishlistsButton == null) {
            accountMyWishlistsButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_my_wishlists"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
            accountMyWishlistsButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if (accountMyWishlistsButton.isChecked()) {
                        // Every visit restarts at page 0, using the `WISHLIST_MY_HISTORY` action
                        // and the fixed page size.
                        currentCategory = TradeHouseCategory.ACCOUNT_MY_WISHLISTS;
                        myWishlistHistoryCurrentPage = 0;
                        updateAccountPaginationBar();
                        
                        // Request wishlist history from server
                        NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage comprehensiveHistoryRequest = NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage.newBuilder()
                            .setPage(0)
                            .setItemsPerPage(WISHLIST_HISTORY_ITEMS_PER_PAGE)
                            .build();
                        
                        NetworkProtocolV2.NetworkMessageV2 wishlistRequest = NetworkProtocolV2.NetworkMessageV2.newBuilder()
                            .setType(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
                            .setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
                                .setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_MY_HISTORY)
                                .setComprehensiveHistoryRequest(comprehensiveHistoryRequest)
                                .build())
                            .build();
                        // The modal is shown right after sending. The reply is drawn by
                        // `updateContentWithBuyerWishlistHistory`.
                        NETWORK_SERVICE.sendTcp(wishlistRequest);
                        loadingModal();
                    }
                }
            });
        }
        
        // Fulfilled Wishlists button
        if (accountFulfilledWishlistsButton == null) {
            accountFulfilledWishlistsButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_fulfilled_wishlists"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
            accountFulfilledWishlistsButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if (accountFulfilledWishlistsButton.isChecked()) {
                        currentCategory = TradeHouseCategory.ACCOUNT_FULFILLED_WISHLISTS;
                        fulfilledWishlistHistoryCurrentPage = 0;
                        updateAccountPaginationBar();
                        
                        // Request fulfilled wishlist history from server
                        NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage fulfilledRequest = NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage.newBuilder()
                            .setPage(0)
                            .setItemsPerPage(WISHLIST_HISTORY_ITEMS_PER_PAGE)
                            .build();
                        
                        NetworkProtocolV2.NetworkMessageV2 fulfilledRequestMessage = NetworkProtocolV2.NetworkMessageV2.newBuilder()
                            .setType(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
                            .setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
                                .setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_FULFILLED_HISTORY)
                                .setComprehensiveHistoryRequest(fulfilledRequest)
                                .build())
                            .build();
                        
                        NETWORK_SERVICE.sendTcp(fulfilledRequestMessage);
                        loadingModal();
                    }
                }
            });
        }
        
        // Adding to a new group keeps one sub tab checked at a time.
        buttonGroup.add(accountSummaryButton, accountBuyHistoryButton, accountSellHistoryButton, accountMyWishlistsButton, accountFulfilledWishlistsButton);
        
        // Set the button state based on current category
        if (currentCategory == TradeHouseCategory.ACCOUNT_BUY_HISTORY) {
            // Restores the checked sub tab from `currentCategory`; any other category falls back
            // to the summary tab.
            accountBuyHistoryButton.setChecked(true);
        } else if (currentCategory == TradeHouseCategory.ACCOUNT_SELL_HISTORY) {
            accountSellHistoryButton.setChecked(true);
        } else if (currentCategory == TradeHouseCategory.ACCOUNT_MY_WISHLISTS) {
            accountMyWishlistsButton.setChecked(true);
        } else if (currentCategory == TradeHouseCategory.ACCOUNT_FULFILLED_WISHLISTS) {
            accountFulfilledWishlistsButton.setChecked(true);
        } else {
            accountSummaryButton.setChecked(true);
        }
        
        sortTable.add(accountSummaryButton).width(140).padRight(5);
        sortTable.add(accountBuyHistoryButton).width(120).padRight(5);
        sortTable.add(accountSellHistoryButton).width(120).padRight(5);
        sortTable.add(accountMyWishlistsButton).width(130).padRight(5);
        sortTable.add(accountFulfilledWishlistsButton).width(150);
        
        rowTable.row();

        if (myWishlistHistoryPaginationBar == null) {
            // The page is recorded here, but the bar's shown page and total are replaced when the
            // reply reaches `updateWishlistHistoryPagination`.
            myWishlistHistoryPaginationBar = new PaginationBar(myWishlistHistoryCurrentPage, myWishlistHistoryTotalPages, (p) -> {
                myWishlistHistoryCurrentPage = p;
                
                // Send request to server for new page
                NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage comprehensiveHistoryRequest = NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage.newBuilder()
                    .setPage(p)
                    .setItemsPerPage(WISHLIST_HISTORY_ITEMS_PER_PAGE)
                    .build();
                
                NetworkProtocolV2.NetworkMessageV2 wishlistRequest = NetworkProtocolV2.NetworkMessageV2.newBuilder()
                    .setType(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
                    .setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
                        .setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_MY_HISTORY)
                        .setComprehensiveHistoryRequest(comprehensiveHistoryRequest)
                        .build())
                    .build();
                NETWORK_SERVICE.sendTcp(wishlistRequest);
                loadingModal();
                return Unit.INSTANCE;
            });
        }

        // Same as the "my wishlists" bar, using the fulfilled-history action.
        if (fulfilledWishlistHistoryPaginationBar == null) {
            fulfilledWishlistHistoryPaginationBar = new PaginationBar(fulfilledWishlistHistoryCurrentPage, fulfilledWishlistHistoryTotalPages, (p) -> {
                fulfilledWishlistHistoryCurrentPage = p;
                
                // Send request to server for new page
                NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage comprehensiveHistoryRequest = NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage.newBuilder()
                    .setPage(p)
                    .setItemsPerPage(WISHLIST_HISTORY_ITEMS_PER_PAGE)
                    .build();
                
                NetworkProtocolV2.NetworkMessageV2 wishlistRequest = NetworkProtocolV2.NetworkMessageV2.newBuilder()
                    .setType(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
                    .setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
                        .setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_FULFILLED_HISTORY)
                        .setComprehensiveHistoryRequest(comprehensiveHistoryRequest)
                        .build())
                    .build();
                NETWORK_SERVICE.sendTcp(wishlistRequest);
                loadingModal();
                return Unit.INSTANCE;
            });
        }

        rowTable.add(accountPaginationContainer).center().row();
        navigationTable.add(rowTable);
        
        // Refresh the pagination area now that the bars exist
        updateAccountPaginationBar();
    }

    /**
     * Builds a new search field, which replaces `searchField`, plus Search and Filter buttons.
     * Search restarts at page 0 with the current filters and sorters. The parameter is not read
     * here.
     */
    private VisTable getMarketSearchBarTable(VisTable sortTable) {
        VisTable searchBarTable = new VisTable();
        // Search section
        searchField = new VisTextField("", textFieldStyle);
        // Placeholder text shown while the field is empty.
        searchField.setMessageText(LOCALE_SERVICE.get("search_placeholder"));
        searchField.clearText();
        TextButton searchButton = V2UI.createV2UITextButton(LocaleService.COMMON.get("search"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf");
        searchButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // A new search always starts from the first page.
                currentPageNumber.set(0);
                refreshBuyView(searchField.getText(), 0);
            }
        });
        // Filters button
        TextButton filterButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("filter"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf");
        filterButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
               // `getFilterWindow` builds the item or Pokemon filter dialog according to the
               // current category.
               final VisWindow filterWindow = getFilterWindow();
               filterButton.getStage().addActor(filterWindow);
               subDialogs.add(filterWindow);
            }
        });
        searchBarTable.add(searchField).height(28).width(600).expandX();
        searchBarTable.add(searchButton).height(30).width(90).expandX();
        searchBarTable.add(filterButton).height(30).width(90).expandX();
        return searchBarTable;
    }

    /**
     * Select box entry for one party Pokemon. `toString` gives the shown name, and `databaseId` is
     * sent in the register request.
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
            return this.name;
        }
    }

    /**
     * The item form uses the popup nine-patch style with a title, close button and a fixed 560 by
     * 420 cell. The Pokemon form uses a tooltip background and is packed, centred and modal, with
     * no visible title. Both remove themselves from `subDialogs` when closed.
     */
    private VisWindow getRegisterWindow() {
        if (currentCategory == TradeHouseCategory.ITEM_LIST) {
            PBOWindow window = new PBOWindow();
            VisTable registerTable = getRegisterTable(window);
            window.add(registerTable).height(560).width(420).expand().top();
            DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(window);
            window.addCloseButtonAndTitleOnTintedStyleDialog(V2UI.getLabel(LOCALE_SERVICE
                    .get("register_text"), 16, "assets/ui/font/toxigenesis.ttf",
                    DialogColors.INSTANCE.getTITLE()));
            window.addClosingAction(() -> subDialogs.remove(window));
            return window;
        } else {
            PBOWindow window = new PBOWindow();
            window.getTitleLabel().setVisible(false);
            window.padTop(20);
            window.setBackground(UIUtils.getNinePatch("tooltip_blue"));
            window.pad(10);
            VisTable registerTable = getRegisterTable(window);
            window.add(registerTable).expand().top();
            window.pack();
            window.centerWindow();
            window.setModal(true);
            window.addClosingAction(() -> subDialogs.remove(window));
            return window;
        }
    }

    /**
     * Item forms come from the extension helper and get the tax percent and this dialog. Pokemon
     * forms are built into a new table.
     */
    public VisTable getRegisterTable(PBOWindow window) {
        VisTable root = new VisTable();
        if (currentCategory == TradeHouseCategory.ITEM_LIST) {
            return TradeHouseDialogExtensions.createItemRegistrationContent(window, ourPlayer, taxPercent, this);
        } else {
            buildRootForPokemonRegistration(window, root);
            return root;
        }
    }

    /**
     * Form that lists the current party in party order with the first entry selected, plus a price
     * field and a tax warning. Register checks the party size and the price, then sends the
     * request. The window fades out after Register whatever the outcome, and after Cancel.
     */
    private void buildRootForPokemonRegistration(PBOWindow window, VisTable root) {
        SelectBox<PokemonInParty> pokemonSelector = new V2UI.SelectBoxBuilder<PokemonInParty>().build();
        List<PokemonInParty> list = new ArrayList<PokemonInParty>();
        for (OurPokemon x : ourPlayer.getParty()) {
            String translatedName = x.getTranslatedName();
            long databaseId1 = x.getDatabaseId();
            PokemonInParty inParty = new PokemonInParty(translatedName, databaseId1);
            list.add(inParty);
        }
        // Copied into a libGDX `Array`, which is the type select boxes accept.
        PokemonInParty[] pokemonInParty = list.toArray(new PokemonInParty[0]);
        Array<PokemonInParty> pokemonInPartyArray = new Array<>(pokemonInParty);
        pokemonSelector.setItems(pokemonInPartyArray);

        VisTable selectTable = new VisTable();
        selectTable.add(new VisLabel("Pokemon", statLabelStyle)).width(50);
        selectTable.add().width(20);
        selectTable.add(pokemonSelector).width(100);
        // Index 0 is the first party member. With an empty party there is nothing to select.
        pokemonSelector.setSelectedIndex(0);

        // Filled with `taxPercent`, which stays 0 until `setCosts` has been called.
        VisLabel warningLabel = new VisLabel(LOCALE_SERVICE.get("place_warning", taxPercent), statLabelStyle);
        warningLabel.setWrap(true);
        warningLabel.setColor(DialogColors.INSTANCE.getWARNING());


        VisTable buttonTable = new VisTable();
        TextButton register = V2UI.createV2UITextButton(LOCALE_SERVICE.get("place_text"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");

        TextButton close = V2UI.createV2UITextButton(LOCALE_SERVICE.get("cancel_text"), DialogColors.INSTANCE.getTEXT_SECONDARY(), 14, "assets/ui/font/Tauri-Regular.ttf");

        VisTable priceTableContainer = new VisTable();
        VisValidatableTextField priceField = new VisValidatableTextField("", searchFieldStyle);
        // Integer check first, so `parseInt` only sees text the validator accepted. For example,
        // "0", "-5" and "abc" fail and "1500" passes.
        priceField.addValidator(input -> INTEGER_VALIDATOR.validateInput(input) && Integer.parseInt(input) > 0);
        priceTableContainer.add(new VisLabel(LOCALE_SERVICE.get("price_text"), statLabelStyle)).width(50);
        priceTableContainer.add().width(20);
        priceTableContainer.add(priceField).width(100).height(32).padLeft(4);

        buttonTable.add(register, close);
        root.add(selectTable).expandY().row();
        root.add().height(10).row();
        root.add(priceTableContainer).expandY().row();
        root.add().height(60).row();
        root.add(warningLabel).expandX().left().width(180).row();
        root.add().height(20).row();
        root.add(buttonTable).expandY().bottom().row();

        pokemonSelector.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The warning depends only on `taxPercent`, so changing the selection shows the
                // same text again.
                warningLabel.setText(LOCALE_SERVICE.get("place_warning", taxPercent));
            }
        });

        register.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // At least two party members are needed. A party of one gets the error message and
                // no request.
                if (ourPlayer.getParty().size() > 1) {
                    // The validator's state is read at click time, so it matches the field's
                    // current text.
                    if (priceField.isInputValid()) {
                        PokemonInParty selected = pokemonSelector.getSelected();
                        // Trimming does not change text the integer check has already accepted.
                        int price = Integer.parseInt(priceField.getText().trim());
                        loadingModal();
                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY
                                .getTradeHousePokemonRegisterRequestMessage(selected.databaseId,
                                price));
                    } else {
                        // Invalid prices are reported in chat.
                        CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("register_price_invalid"));
                    }
                } else {
                    CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("register_1_poke_error"));
                }

                // Runs after success and after either error message.
                window.fadeOut();
            }
        });

        close.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                window.fadeOut();
            }
        });
    }

    /**
     * Builds the item or Pokemon filter dialog from the current parameters and sorters, and adds
     * it to `subDialogs` with a closing action that removes it again. Other categories give null.
     */
    private PBOWindow getFilterWindow() {
        // The one-element array lets the branches assign the window, which is then read after the
        // if chain.
        PBOWindow[] filterWindow = new PBOWindow[]{null};
        if (currentCategory.isItem()) {
            filterWindow[0] = new ItemFilterDialog(currentItemSearchParameters, sorters, new ItemFilterDialog.FilterApplyCallback() {
                @Override
                public void onApply(NetworkProtocol.NetworkMessage.ItemSearchParameter parameters, List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters) {
                    currentItemSearchParameters = parameters;
                    // The field list is cleared, then refilled from the callback's list.
                    TradeHouseDialog.this.sorters.clear();
                    TradeHouseDialog.this.sorters.addAll(sorters);
                    currentPageNumber.set(0);
                    // Also drops the history cache and resets to page 0 before searching.
                    refreshBuyView();
                }
            }, null);
        } else if (currentCategory.isPokemon()) {
            filterWindow[0] = new PokemonFilterDialog(currentPokemonSearchParameter, sorters, new PokemonFilterDialog.FilterApplyCallback() {
                @Override
                public void onApply(NetworkProtocol.NetworkMessage.PokemonSearchParameters parameters, List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters) {
                    currentPokemonSearchParameter = parameters;
                    TradeHouseDialog.this.sorters.clear();
                    TradeHouseDialog.this.sorters.addAll(sorters);
                    currentPageNumber.set(0);
                    refreshBuyView();
                }
            }, null);
        }
        if (filterWindow[0] != null) {
            PBOWindow finalFilterDialog = filterWindow[0];
            subDialogs.add(finalFilterDialog);
            filterWindow[0].addClosingAction(new Runnable() {
                @Override
                public void run() {
                    subDialogs.remove(finalFilterDialog);
                }
            });
        }
        return filterWindow[0];
    }

    // ================================== FILTER ==================================
    private VisTable getPokemonFilterTableOld(PBOWindow window) {
        // Filter form for Pokemon listings. Every select box starts with "All", the fields are
        // preselected from `currentPokemonSearchParameter` and `sorters`, and Apply rebuilds both
        // and searches again.
        VisTable table = new VisTable();
        table.pad(6);

        Array<String> selectBoxPokemonType1Items = new Array<>();
        selectBoxPokemonType1Items.add("All");
        Array<String> selectBoxPokemonType2Items = new Array<>();
        selectBoxPokemonType2Items.add("All");

        for (PokemonType pokemonType : PokemonType.values()) {
            String type = pokemonType.toString();

            // Title case. For example, a type whose `toString` is "GRASS" becomes "Grass".
            String convertedType = type.substring(0, 1).toUpperCase(Locale.ENGLISH) + type.substring(1).toLowerCase(Locale.ENGLISH);

            selectBoxPokemonType1Items.add(convertedType);
            selectBoxPokemonType2Items.add(convertedType);
        }

        VisSelectBox<String> pokemonType1Category = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        pokemonType1Category.setItems(selectBoxPokemonType1Items);

        VisSelectBox<String> pokemonType2Category = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        pokemonType2Category.setItems(selectBoxPokemonType2Items);

        CheckBox shinyBox = new CheckBox("", UIUtils.getCheckBoxStyle());
        // Checks both "has" and the value, so an unset field leaves the box unchecked.
        shinyBox.setChecked(currentPokemonSearchParameter.hasShiny() && currentPokemonSearchParameter.getShiny());

        CheckBox alphaBox = new CheckBox("", UIUtils.getCheckBoxStyle());
        alphaBox.setChecked(currentPokemonSearchParameter.hasAlpha() && currentPokemonSearchParameter.getAlpha());

        Array<String> selectBoxNatureItems = new Array<>();
        selectBoxNatureItems.add("All");

        // The natures are copied and sorted alphabetically before being listed.
        List<String> result = new ArrayList<>(NatureService.getNatures());

        Collections.sort(result);

        selectBoxNatureItems.addAll(result.toArray(new String[0]));

        Array<String> rarityItems = new Array<>();
        rarityItems.add("All");

        Array<String> regionItems = new Array<>();
        regionItems.add("All");

        for (PBORegion value : PBORegion.values()) {
            regionItems.add(value.getName());
        }

        for (Rarity value : Rarity.values()) {
            rarityItems.add(value.toString());
        }

        VisSelectBox<String> natureCategory = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        natureCategory.setItems(selectBoxNatureItems);

        VisSelectBox<String> rarityCategory = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        rarityCategory.setItems(rarityItems);

        VisSelectBox<String> regionCategory = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        regionCategory.setItems(regionItems);

        VisSelectBox<String> sortCategorySelectBox = new VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle());

        VisSelectBox<OrderBy> orderBySelectBox = new VisSelectBox<>(UIUtils.getDefaultMiniSelectBoxStyle());

        // Ascending then descending, following the map's insertion order.
        List<OrderBy> list = new ArrayList<>(ORDER_BY_MAP.values());

        sortCategorySelectBox.setItems("None", "Name", "Price", "Level", "Rarity", "Total IVs", "Date");

        OrderBy[] newItems = list.toArray(new OrderBy[0]);

        orderBySelectBox.setItems(newItems);

        if (currentPokemonSearchParameter.hasType1()) {
            // The stored type is an enum ordinal, matching what Apply writes with `ordinal()`.
            PokemonType pokemonType = PokemonType.values()[currentPokemonSearchParameter.getType1()];

            pokemonType1Category.setSelected(pokemonType.toString());
        } else {
            pokemonType1Category.setSelected("All");
        }

        if (currentPokemonSearchParameter.hasType2()) {
            PokemonType pokemonType = PokemonType.values()[currentPokemonSearchParameter.getType2()];

            pokemonType2Category.setSelected(pokemonType.toString());
        } else {
            pokemonType2Category.setSelected("All");
        }

        if (currentPokemonSearchParameter.hasNature()) {
            natureCategory.setSelected(currentPokemonSearchParameter.getNature());
        } else {
            natureCategory.setSelected("All");
        }

        // Rarity and region are stored as ids and turned back into display names through the
        // enums.
        if (currentPokemonSearchParameter.hasRarityId()) {
            rarityCategory.setSelected(Rarity.fromId(currentPokemonSearchParameter.getRarityId()).toString());
        } else {
            rarityCategory.setSelected("All");
        }

        if (currentPokemonSearchParameter.hasCaughtRegionId()) {
            regionCategory.setSelected(PBORegion.fromId(currentPokemonSearchParameter.getCaughtRegionId()).getName());
        } else {
            regionCategory.setSelected("All");
        }

        // Only the first sorter is reflected in the form.
        if (sorters.isEmpty()) {
            sortCategorySelectBox.setSelected("None");
            orderBySelectBox.setDisabled(true);
        } else {
            NetworkProtocol.NetworkMessage.TradeHouseEntitySorter sorter = sorters.get(0);

            switch (sorter.getType()) {
                case COST:
                    sortCategorySelectBox.setSelected("Price");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case LEVEL:
                    sortCategorySelectBox.setSelected("Level");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case NAME:
                    sortCategorySelectBox.setSelected("Name");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case RARITY:
                    sortCategorySelectBox.setSelected("Rarity");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case IV:
                    sortCategorySelectBox.setSelected("Total IVs");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                case DATE:
                    sortCategorySelectBox.setSelected("Date");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                    break;
                default:
                    break;
            }
        }

        // The order select box is disabled while the sort category is "None".
        sortCategorySelectBox.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                orderBySelectBox.setDisabled(sortCategorySelectBox.getSelected().equalsIgnoreCase("None"));
            }
        });

        VisLabel searchByText = UIUtils.getLabel(LOCALE_SERVICE.get("ability_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);

        VisTextField word = new VisTextField();
        word.setStyle(searchFieldStyle);
        // An unset ability shows an empty field.
        word.setText(currentPokemonSearchParameter.hasAbility() ? currentPokemonSearchParameter.getAbility() : "");
        word.setMessageText(LOCALE_SERVICE.get("enter_ability_text"));

        VisTable categoryTable = new VisTable();
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("type_1_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(pokemonType1Category)
                .expandX()
                .left()
                .padLeft(4)
                .padRight(5);
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("type_2_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(pokemonType2Category)
                .expandX()
                .left()
                .padLeft(4)
                .padRight(5)
                .row();
        categoryTable.add().height(8).row();
        categoryTable.add().height(10).row();
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("nature_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(natureCategory)
                .expandX()
                .left()
                .padLeft(4);
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("rarity_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(rarityCategory)
                .expandX()
                .left()
                .padLeft(4)
                .row();
        categoryTable.add().height(10).row();
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("region_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(regionCategory)
                .expandX()
                .left()
                .padLeft(4)
                .row();
        categoryTable.add().height(10).row();
        categoryTable.add(searchByText);
        categoryTable.add().width(8);
        categoryTable.add(word)
                .padLeft(3)
                .width(88)
                .height(17)
                .padRight(5);
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("only_shiny_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(shinyBox)
                .center();
        categoryTable.add().width(10);
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("only_alpha_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(alphaBox)
                .center();

        // Each IV spinner runs from 0 to 31 and starts from the matching stored minimum, or 0 when
        // there is none.
        IntSpinnerModel attackSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.ATK), 0, 31);
        IntSpinnerModel defenceSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.DEF), 0, 31);
        IntSpinnerModel specialAttackSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.SP_ATK), 0, 31);
        IntSpinnerModel specialDefenceSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.SP_DEF), 0, 31);
        IntSpinnerModel hpSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.BASE_HP), 0, 31);
        IntSpinnerModel speedSpinnerModel = new IntSpinnerModel(getInitialIVValue(StatType.SPEED), 0, 31);

        Spinner hpSpinner = new Spinner("", hpSpinnerModel);
        Spinner attackSpinner = new Spinner("", attackSpinnerModel);
        Spinner defenceSpinner = new Spinner("", defenceSpinnerModel);
        Spinner specialAttackSpinner = new Spinner("", specialAttackSpinnerModel);
        Spinner specialDefenceSpinner = new Spinner("", specialDefenceSpinnerModel);
        Spinner speedSpinner = new Spinner("", speedSpinnerModel);

        VisTable ivsTable = new VisTable();
        VisImage hpLabel = new VisImage(getRegion("party_ivs_base_hp_label"));
        VisImage attackLabel = new VisImage(getRegion("party_ivs_atk_label"));
        VisImage defenceLabel = new VisImage(getRegion("party_ivs_def_label"));
        VisImage specialAttackLabel = new VisImage(getRegion("party_ivs_sp_atk_label"));
        VisImage specialDefenceLabel = new VisImage(getRegion("party_ivs_sp_def_label"));
        VisImage speedLabel = new VisImage(getRegion("party_ivs_speed_label"));

        VisTable titleTable = new VisTable();

        titleTable.add(
                UIUtils.getLabel(LOCALE_SERVICE.get("search_by") + " ", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE),
                new VisImage(getRegion("party_ivs_icon_default"))
        ).row();

        ivsTable.add().height(10).row();
        ivsTable.add(
                hpLabel,
                hpSpinner.padRight(5),
                attackLabel,
                attackSpinner.padRight(5),
                defenceLabel,
                defenceSpinner.padRight(5)
        ).row();

        ivsTable.add().height(10).row();
        ivsTable.add(
                specialAttackLabel,
                specialAttackSpinner.padRight(5),
                specialDefenceLabel,
                specialDefenceSpinner.padRight(5),
                speedLabel,
                speedSpinner.padRight(5)
        );


        VisTable sortingTable = new VisTable();

        sortingTable.add(sortCategorySelectBox).width(80);
        sortingTable.add().width(8);
        sortingTable.add(orderBySelectBox);

        VisTable buttonTable = new VisTable();

        TextButton applyButton = V2UI.createV2UITextButton(
                LOCALE_SERVICE.get("apply_text"),
                DialogColors.INSTANCE.getSUCCESS(),
                14,
                "assets/ui/font/Tauri-Regular.ttf"
        );

        TextButton cancelButton = V2UI.createV2UITextButton(
                LOCALE_SERVICE.get("close_text"),
                DialogColors.INSTANCE.getTEXT_SECONDARY(),
                14,
                "assets/ui/font/Tauri-Regular.ttf"
        );

        buttonTable.add(applyButton).expandX().right();

        cancelButton.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                window.fadeOut();
            }
        });

        applyButton.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                // Apply replaces the sorters completely.
                sorters.clear();

                String sortCategory = sortCategorySelectBox.getSelected();
                // Read even when the category is "None". The order box always has two entries, so
                // a selection exists.
                NetworkProtocol.NetworkMessage.TradeHouseSortOrder order = orderBySelectBox.getSelected().type;

                if (!sortCategory.equalsIgnoreCase("None")) {
                    NetworkProtocol.NetworkMessage.TradeHouseSortingType type;

                    if (sortCategory.equalsIgnoreCase("Price")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.COST;
                    } else if (sortCategory.equalsIgnoreCase("Name")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.NAME;
                    } else if (sortCategory.equalsIgnoreCase("Date")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.DATE;
                    } else if (sortCategory.equalsIgnoreCase("Level")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.LEVEL;
                    } else if (sortCategory.equalsIgnoreCase("Rarity")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.RARITY;
                    } else {
                        // The remaining sort label, "Total IVs", maps to `IV`.
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.IV;
                    }

                    sorters.add(NetworkProtocol.NetworkMessage.TradeHouseEntitySorter.newBuilder()
                            .setType(type)
                            .setTradeHouseSortOrder(order)
                            .build());
                }

                // Built from a new builder, so fields left on "All" stay unset.
                NetworkProtocol.NetworkMessage.PokemonSearchParameters.Builder pokemonSearchParameters = NetworkProtocol.NetworkMessage.PokemonSearchParameters.newBuilder();

                String promisedType1 = pokemonType1Category.getSelected().trim();

                // Type names go back to enum ordinals through `PokemonType.getValueFromString`.
                if (!promisedType1.trim().equalsIgnoreCase("All".trim())) {
                    pokemonSearchParameters.setType1(PokemonType.getValueFromString(promisedType1).ordinal());
                }

                String promisedType2 = pokemonType2Category.getSelected().trim();

                if (!promisedType2.trim().equalsIgnoreCase("All".trim())) {
                    pokemonSearchParameters.setType2(PokemonType.getValueFromString(promisedType2).ordinal());
                }

                String promisedNature = natureCategory.getSelected().trim();

                if (!promisedNature.trim().equalsIgnoreCase("All".trim())) {
                    pokemonSearchParameters.setNature(promisedNature);
                }

                String promisedRarity = rarityCategory.getSelected().trim();

                if (!promisedRarity.equalsIgnoreCase("All".trim())) {
                    // "All" clears the rarity; any other name is turned into its id.
                    pokemonSearchParameters.setRarityId(Rarity.fromName(promisedRarity).getId());
                } else {
                    pokemonSearchParameters.clearRarityId();
                }

                String promisedRegion = regionCategory.getSelected().trim();

                if (!promisedRegion.equalsIgnoreCase("All".trim())) {
                    pokemonSearchParameters.setCaughtRegionId(PBORegion.fromName(promisedRegion).getId());
                } else {
                    pokemonSearchParameters.clearCaughtRegionId();
                }

                String promisedAbility = word.getText().trim();

                if (!promisedAbility.isEmpty()) {
                    pokemonSearchParameters.setAbility(promisedAbility);
                }

                // Only IVs above 0 become filters.
                setIvFilerValues(pokemonSearchParameters, attackSpinnerModel, StatType.ATK);
                setIvFilerValues(pokemonSearchParameters, defenceSpinnerModel, StatType.DEF);
                setIvFilerValues(pokemonSearchParameters, specialAttackSpinnerModel, StatType.SP_ATK);
                setIvFilerValues(pokemonSearchParameters, specialDefenceSpinnerModel, StatType.SP_DEF);
                setIvFilerValues(pokemonSearchParameters, speedSpinnerModel, StatType.SPEED);
                setIvFilerValues(pokemonSearchParameters, hpSpinnerModel, StatType.BASE_HP);

                // Shiny and alpha are always written, even when false.
                pokemonSearchParameters.setShiny(shinyBox.isChecked());
                pokemonSearchParameters.setAlpha(alphaBox.isChecked());

                // Stored so the next search and the next form both use it.
                currentPokemonSearchParameter = pokemonSearchParameters.build();

                // The window fades out before the search is sent.
                window.fadeOut();

                refreshBuyView();
            }
        });

        table.add(categoryTable).row();
        table.add().height(30).row();
        table.add(titleTable).expandX().center().row();
        table.add(ivsTable).row();
        table.add().height(10).row();
        table.add(UIUtils.getLabel(LOCALE_SERVICE.get("sort_by_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).row();
        table.add().height(10).row();
        table.add(sortingTable).expandY().top().row();
        table.add().height(20).row();
        table.add(buttonTable).expandY().bottom();
        table.pad(10);

        return table;
    }

    /**
     * Adds a minimum IV filter for one stat when the spinner is above 0. For example, attack 25
     * adds {type: ATK ordinal, min 25}, while 0 adds nothing.
     */
    private void setIvFilerValues(NetworkProtocol.NetworkMessage.PokemonSearchParameters.Builder pokemonSearchParameters,
                                  IntSpinnerModel model, StatType statType) {
        // 0 means "no minimum", so no filter entry is written for it.
        if (model.getValue() > 0) {
            pokemonSearchParameters.addIvFilters(NetworkProtocol.NetworkMessage.IVFilters.newBuilder()
                    .setType(statType.ordinal())
                    .setMinimumIVs(model.getValue())
                    .build());
        }
    }

    /**
     * Returns the first stored minimum for this stat, matched by enum ordinal, or 0 when none
     * exists.
     */
    private int getInitialIVValue(StatType statType) {
        for (NetworkProtocol.NetworkMessage.IVFilters ivFilters : currentPokemonSearchParameter.getIvFiltersList()) {
            if (ivFilters.getType() == statType.ordinal()) {
                return ivFilters.getMinimumIVs();
            }
        }
        return 0;
    }

    /**
     * Filter form for item listings, with a category and a sort; categories are stored as
     * `ItemType` ordinals. Apply rebuilds the sorters and parameters, fades the window, resets to
     * page 0 and searches.
     */
    private VisTable getItemFilterTable(PBOWindow window) {
        VisTable root = new VisTable();
        root.pad(4);

        // Category select box
        Array<String> categories = new Array<>();
        // "All" means no category filter.
        categories.add("All");

        List<String> result = new ArrayList<>();
        for (ItemType type : ItemType.values()) {
            result.add(type.getType());
        }

        String[] allItemTypes = result.toArray(new String[0]);
        categories.addAll(allItemTypes);
        VisSelectBox<String> itemCategorySelectBox = new VisSelectBox<>(UIUtils.getDefaultMiniSelectBoxStyle());
        itemCategorySelectBox.setItems(categories);

        // Sort category select box
        VisSelectBox<String> sortCategorySelectBox = new VisSelectBox<>(UIUtils.getDefaultMiniSelectBoxStyle());
        sortCategorySelectBox.setItems("None", "Name", "Price", "Date");

        // Get Order list
        List<OrderBy> list = new ArrayList<>(ORDER_BY_MAP.values());
        VisSelectBox<OrderBy> orderBySelectBox = new VisSelectBox<>(UIUtils.getDefaultMiniSelectBoxStyle());
        orderBySelectBox.setItems(list.toArray(new OrderBy[0]));

        // Set currently selected items if possible
        int currentCategory = currentItemSearchParameters.getCategory();
        // The category index is used only when the parameter has one; otherwise "All" is selected.
        if (currentItemSearchParameters.hasCategory()) {
            ItemType itemType = ItemType.values()[currentCategory];
            itemCategorySelectBox.setSelected(itemType.getType());
        } else {
            itemCategorySelectBox.setSelected("All");
        }

        if (sorters.isEmpty()) {
            sortCategorySelectBox.setSelected("None");
            orderBySelectBox.setDisabled(true);
        } else {
            NetworkProtocol.NetworkMessage.TradeHouseEntitySorter sorter = sorters.get(0);
            switch (sorter.getType()) {
                case COST -> {
                    sortCategorySelectBox.setSelected("Price");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                }
                // A `LEVEL` sorter has no entry in the item sort list, so it is removed from the
                // shared sorters.
                case LEVEL -> sorters.clear();
                case NAME -> {
                    sortCategorySelectBox.setSelected("Name");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                }
                case DATE -> {
                    sortCategorySelectBox.setSelected("Date");
                    orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getTradeHouseSortOrder()));
                    orderBySelectBox.setDisabled(false);
                }
                default -> {
                }
            }
        }

        sortCategorySelectBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                orderBySelectBox.setDisabled(sortCategorySelectBox.getSelected().equalsIgnoreCase("None"));
            }
        });

        VisTable categoryTable = new VisTable();
        categoryTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("category_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE));
        categoryTable.add().width(8);
        categoryTable.add(itemCategorySelectBox).expandX().left();

        VisTable sortingTable = new VisTable();
        sortingTable.add(sortCategorySelectBox).width(80);
        sortingTable.add().width(8);
        sortingTable.add(orderBySelectBox);

        VisTable buttonTable = new VisTable();
        TextButton apply = V2UI.createV2UITextButton(
                LOCALE_SERVICE.get("apply_text"),
                DialogColors.INSTANCE.getSUCCESS(),
                14,
                "assets/ui/font/Tauri-Regular.ttf"
        );
        TextButton close = V2UI.createV2UITextButton(
                LOCALE_SERVICE.get("close_text"),
                DialogColors.INSTANCE.getTEXT_SECONDARY(),
                14,
                "assets/ui/font/Tauri-Regular.ttf"
        );

        buttonTable.add(apply, close);
        buttonTable.bottom();

        close.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                window.fadeOut();
            }
        });

        // Apply replaces the sorters and item parameters, then searches from page 0.
        apply.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                sorters.clear();

                String selected = sortCategorySelectBox.getSelected();
                NetworkProtocol.NetworkMessage.TradeHouseSortOrder order = orderBySelectBox.getSelected().type;

                if (!selected.equalsIgnoreCase("None")) {
                    NetworkProtocol.NetworkMessage.TradeHouseSortingType type;
                    if (selected.equalsIgnoreCase("Price")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.COST;
                    } else if (selected.equalsIgnoreCase("Name")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.NAME;
                    } else {
                        // Any other selected label at this point is "Date".
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.DATE;
                    }

                    sorters.add(NetworkProtocol.NetworkMessage.TradeHouseEntitySorter.newBuilder()
                            .setType(type)
                            .setTradeHouseSortOrder(order)
                            .build());
                }

                // "All" gives empty parameters; any other category is stored by ordinal.
                String category = itemCategorySelectBox.getSelected().trim();
                if (category.trim().equalsIgnoreCase("All".trim())) {
                    currentItemSearchParameters = NetworkProtocol.NetworkMessage.ItemSearchParameter
                            .newBuilder()
                            .build();
                } else {
                    currentItemSearchParameters = NetworkProtocol.NetworkMessage.ItemSearchParameter
                            .newBuilder()
                            .setCategory(ItemType.getValueFromString(category).ordinal())
                            .build();
                }
                window.fadeOut();
                // The page is reset before `refreshBuyView`, which also sets it to 0.
                currentPageNumber.set(0);
                refreshBuyView();
            }
        });

        // Build the content
        root.add(categoryTable).row();
        root.add().height(30).row();
        root.add(UIUtils.getLabel(LOCALE_SERVICE.get("sort_by_text"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).row();
        root.add().height(10).row();
        root.add(sortingTable).expandY().top().row();
        root.add().height(70).row();
        root.add(buttonTable).expandY().bottom().padBottom(8);

        return root;
    }

    /**
     * Removes the modal, caches the reply and marks it valid even when the account tab is not
     * shown. A later history tab can then draw it without a request. Only the buy or sell history
     * sub tab draws rows; other account sub tabs get an empty table.
     */
    public void updateContentWithTradeHouseHistory(NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage message) {
        removeLoadingModal();
        cachedHistoryMessage = message;
        isHistoryCacheValid = true;

        // Only redraw when an account view is currently shown
        if (!currentCategory.isAccount()) {
            // Non-account views keep their content; the reply is only cached.
            return;
        }

        // The shared table is cleared before the new history is added.
        content.clear();
        VisTable historyContent = new VisTable();
        if (currentCategory == TradeHouseCategory.ACCOUNT_BUY_HISTORY) {
            historyContent = populateWithBuyHistory(message, new VisTable());
        } else if (currentCategory == TradeHouseCategory.ACCOUNT_SELL_HISTORY) {
            historyContent = populateWithSellHistory(message, new VisTable());
        }
        content.add(historyContent).expand().fill();
    }

    /**
     * Table of buy history rows: date, icon, item, price, quantity and seller. Below it is a
     * summary. A name with Pokemon data counts as one Pokemon; any other entry adds its quantity
     * to the item total. The total spent sums each entry's cost as sent, and the most expensive
     * entry keeps the first of equal costs.
     */
    private VisTable populateWithBuyHistory(NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage message,
                                            VisTable dataRoot) {
        // The passed table is cleared and returned filled.
        dataRoot.clear();

        VisTable historyTable = createAccountMainContainer();
        VisTable headerTable = createAccountTableHeader(
                LOCALE_SERVICE.get("date_header"),
                "",
                LOCALE_SERVICE.get("item_header"),
                LOCALE_SERVICE.get("price_text"),
                LOCALE_SERVICE.get("qty_text"),
                LOCALE_SERVICE.get("seller_header")
        );
        historyTable.add(headerTable).width(760).padBottom(4).row();

        VisTable contentTable = new VisTable();
        AtomicInteger pokemonBought = new AtomicInteger();
        AtomicInteger itemBought = new AtomicInteger();
        // Null until the first row. The summary row for it is added only when at least one entry
        // exists.
        NetworkProtocol.NetworkMessage.TradeHouseHistory mostExpensiveData = null;
        int totalMoneySpent = 0;

        // An empty history gives only the header, an empty scroll area and zero totals.
        for (NetworkProtocol.NetworkMessage.TradeHouseHistory tradeLogData : message.getBuyHistoryList()) {
            VisTable rowTable = new VisTable();
            rowTable.pad(6);

            VisLabel dateLabel = V2UI.getLabel(DateTimeProvider.formatToClientDate(tradeLogData.getDate()), 12,
                    "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            rowTable.add(dateLabel).width(110).left().padRight(8);

            // Icon column: pokemon icon, item icon or an empty cell
            if (PokemonUIUtils.hasDataForPokemonName(tradeLogData.getItemName())) {
                // Pokemon icons reflect the shiny and alpha flags of the entry.
                TextureRegionDrawable icon = PokemonUIUtils.getPokemonIcon(tradeLogData.getItemName(),
                        tradeLogData.getIsPokemonShiny(), tradeLogData.getIsPokemonAlpha());
                rowTable.add(new Container<>(new VisImage(icon))).width(40).padRight(4);
                pokemonBought.incrementAndGet();
            } else if (ItemUIUtils.hasDataForItemName(tradeLogData.getItemName())) {
                TextureAtlas.AtlasRegion icon = ItemUIUtils.getItemIcon(tradeLogData.getItemName());
                rowTable.add(new Container<>(new VisImage(icon))).width(40).padRight(4);
                // Items add their quantity. For example, an entry of x5 Potions adds 5, while a
                // Pokemon entry adds 1.
                itemBought.addAndGet(tradeLogData.getQuantity());
            } else {
                // Unknown names get an empty 40-pixel cell to keep the columns aligned, and still
                // count as items.
                rowTable.add().width(40).padRight(4);
                itemBought.addAndGet(tradeLogData.getQuantity());
            }

            VisLabel itemNameLabel = V2UI.getLabel(tradeLogData.getItemName(), 12, "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.INSTANCE.getVALUE());
            itemNameLabel.setEllipsis(true);
            rowTable.add(itemNameLabel).width(180).left().padRight(8);

            VisLabel priceLabel = V2UI.getLabel(tradeLogData.getItemCost() + " F", 12,
                    "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_PRIMARY());
            rowTable.add(priceLabel).width(90).right().padRight(8);

            VisLabel qtyLabel = V2UI.getLabel("x" + tradeLogData.getQuantity(), 12, "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.INSTANCE.getTEXT_SECONDARY());
            rowTable.add(qtyLabel).width(70).center().padRight(8);

            VisLabel sellerLabel = V2UI.getLabel(tradeLogData.getSeller(), 12, "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.INSTANCE.getUSER_NAME());
            rowTable.add(sellerLabel).width(120).center();

            contentTable.add(rowTable).width(760).padBottom(2).row();

            // For example, costs 500, 900 and 900 give a total of 2300; the first 900 entry stays
            // the most expensive because only a strictly greater cost replaces it.
            totalMoneySpent += tradeLogData.getItemCost();
            if (mostExpensiveData == null || tradeLogData.getItemCost() > mostExpensiveData.getItemCost()) {
                mostExpensiveData = tradeLogData;
            }
        }

        VisScrollPane scrollPane = createAccountScrollPane(contentTable);
        historyTable.add(scrollPane).width(760).height(340).row();
        historyTable.add().height(8).row();

        // Summary of the buy history
        VisTable summaryTable = createAccountSummaryBox();
        // Three fixed rows, plus the most expensive purchase when any exists.
        addSummaryRow(summaryTable, "total_pokemon_bought", String.valueOf(pokemonBought.get()),
                DialogColors.INSTANCE.getVALUE());
        addSummaryRow(summaryTable, "total_item_bought", String.valueOf(itemBought.get()),
                DialogColors.INSTANCE.getVALUE());
        addSummaryRow(summaryTable, "total_money_spent", totalMoneySpent + " F", DialogColors.INSTANCE.getWARNING());
        int summaryRows = 3;
        if (mostExpensiveData != null) {
            addSummaryRow(summaryTable, "most_expensive_item_buy",
                    mostExpensiveData.getItemName() + " (" + mostExpensiveData.getItemCost() + " F)",
                    DialogColors.INSTANCE.getHIGHLIGHT());
            summaryRows++;
        }
        historyTable.add(summaryTable).width(600).center();

        dataRoot.add(historyTable).expand().fill();
        return dataRoot;
    }

    /**
     * Mirror of the buy history, with a buyer column and an income total. The price colour and
     * summary keys differ.
     */
    private VisTable populateWithSellHistory(NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage msg, VisTable dataRoot) {
        dataRoot.clear();

        VisTable historyTable = createAccountMainContainer();

        VisTable headerTable = createAccountTableHeader(
            LOCALE_SERVICE.get("date_header"),
            "",
            LOCALE_SERVICE.get("item_header"),
            LOCALE_SERVICE.get("price_text"),
            LOCALE_SERVICE.get("qty_text"),
            LOCALE_SERVICE.get("buyer_header")
        );
        historyTable.add(headerTable).width(760).padBottom(4).row();

        VisTable contentTable = new VisTable();
        AtomicInteger totalPokemonSold = new AtomicInteger();
        AtomicInteger totalItemSold = new AtomicInteger();
        NetworkProtocol.NetworkMessage.TradeHouseHistory mostProfitableData = null;
        int totalIncome = 0;

        // Rows are drawn in the order the server sent them.
        for (NetworkProtocol.NetworkMessage.TradeHouseHistory log : msg.getSellHistoryList()) {
            VisTable rowTable = new VisTable();
            rowTable.pad(6);


            VisLabel dateLabel = V2UI.getLabel(DateTimeProvider.formatToClientDate(log.getDate()), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            rowTable.add(dateLabel).width(110).left().padRight(8);


            // Counting follows the buy history rule: one per Pokemon, the quantity for anything
            // else.
            if (PokemonUIUtils.hasDataForPokemonName(log.getItemName())) {
                TextureRegionDrawable pokemonIcon = PokemonUIUtils.getPokemonIcon(log.getItemName(), log.getIsPokemonShiny(), log.getIsPokemonAlpha());
                VisImage iconImage = new VisImage(pokemonIcon);
                rowTable.add(new Container<>(iconImage)).width(40).padRight(4);
                totalPokemonSold.incrementAndGet();
            }
            else if (ItemUIUtils.hasDataForItemName(log.getItemName())) {
                TextureAtlas.AtlasRegion itemIcon = ItemUIUtils.getItemIcon(log.getItemName());
                VisImage iconImage = new VisImage(itemIcon);
                rowTable.add(new Container<>(iconImage)).width(40).padRight(4);
                totalItemSold.addAndGet(log.getQuantity());
            }
            else {
                rowTable.add().width(40).padRight(4);
                totalItemSold.addAndGet(log.getQuantity());
            }


            VisLabel itemLabel = V2UI.getLabel(log.getItemName(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getVALUE());
            itemLabel.setEllipsis(true);
            rowTable.add(itemLabel).width(180).left().padRight(8);

            VisLabel priceLabel = V2UI.getLabel(log.getItemCost()+" F", 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getINFO_GREEN());
            rowTable.add(priceLabel).width(90).right().padRight(8);


            VisLabel quantityLabel = V2UI.getLabel("x"+log.getQuantity(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            rowTable.add(quantityLabel).width(70).center().padRight(8);

            VisLabel buyerLabel = V2UI.getLabel(log.getBuyer(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getUSER_NAME());
            rowTable.add(buyerLabel).width(120).center();

            contentTable.add(rowTable).width(760).padBottom(2).row();

            // Income sums each entry's cost as sent.
            totalIncome+=log.getItemCost();
            if(mostProfitableData == null || log.getItemCost() > mostProfitableData.getItemCost()) {
                mostProfitableData = log;
            }
        }

        VisScrollPane scrollPane = createAccountScrollPane(contentTable);
        historyTable.add(scrollPane).width(760).height(340).row();

        historyTable.add().height(8).row();

        VisTable summaryTable = createAccountSummaryBox();
        addSummaryRow(summaryTable, "total_pokemon_sold", String.valueOf(totalPokemonSold.get()), DialogColors.INSTANCE.getVALUE());
        addSummaryRow(summaryTable, "total_item_sold", String.valueOf(totalItemSold.get()), DialogColors.INSTANCE.getVALUE());
        addSummaryRow(summaryTable, "total_money_made", totalIncome + " F", DialogColors.INSTANCE.getSUCCESS());
        int summaryRows = 3;
        if (mostProfitableData != null) {
            addSummaryRow(summaryTable, "most_expensive_item", mostProfitableData.getItemName() + " (" + mostProfitableData.getItemCost() + " F)", DialogColors.INSTANCE.getHIGHLIGHT());
            summaryRows++;
        }

        historyTable.add(summaryTable).width(600).center();

        dataRoot.add(historyTable).expand().fill();


        return dataRoot;
    }

    /**
     * Wishlist history grouped by wishlist. Each group starts with a summary line taken from its
     * creation entry, showing the latest status, followed by one row per entry. `stats` is read
     * without a null check, so it must be non-null.
     */
    private VisTable populateWithMyWishlistHistoryAndStats(List<ClientWishlistLogData> logs, int currentPage, int totalPages, ClientWishlistBuyerStatistics stats) {
        VisTable dataRoot = new VisTable();

        VisTable historyTable = createAccountMainContainer();

        VisTable headerTable = createAccountTableHeader(
            LOCALE_SERVICE.get("date_header"),
            LOCALE_SERVICE.get("action_header"),
            "",
            LOCALE_SERVICE.get("item_header"),
            LOCALE_SERVICE.get("qty_text"),
            LOCALE_SERVICE.get("price_text"),
            LOCALE_SERVICE.get("status_header")
        );
        historyTable.add(headerTable).width(760).padBottom(4).row();

        VisTable contentTable = new VisTable();
        contentTable.top();

        // An empty page shows a message instead of rows, and the summary box is still shown.
        if (logs.isEmpty()) {
            VisLabel emptyLabel = V2UI.getLabel(LOCALE_SERVICE.get("no_wishlist_history"), 14, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            contentTable.add(emptyLabel).top().pad(20).top();
        }
        else {
            // Group log entries by wishlist, keeping their original order
            Map<Long, List<ClientWishlistLogData>> groupedLogs = new LinkedHashMap<>();
            // A LinkedHashMap keeps groups in the order their first entry appears.
            for (ClientWishlistLogData log : logs) {
                Long wishlistId = log.getWishlistId();
                List<ClientWishlistLogData> group = groupedLogs.get(wishlistId);
                if (group == null) {
                    group = new ArrayList<>();
                    groupedLogs.put(wishlistId, group);
                }
                group.add(log);
            }

            // Separators go between groups, not before the first.
            boolean firstGroup = true;
            for (List<ClientWishlistLogData> wishlistLogs : groupedLogs.values()) {
                if (!firstGroup) {
                    V2UI.INSTANCE.add2PixelSeparator(contentTable, false);
                }
                firstGroup = false;

                // The creation entry supplies the summary's quantity and total price.
                ClientWishlistLogData creationLog = null;
                for (ClientWishlistLogData l : wishlistLogs) {
                    if (l.getActionType() == WishlistActionType.CREATED) {
                        creationLog = l;
                        break;
                    }
                }
                // Without a creation entry, the first entry of the group is used instead.
                if (creationLog == null && !wishlistLogs.isEmpty()) {
                    creationLog = wishlistLogs.get(0);
                }

                if (creationLog != null) {
                    VisTable summaryRow = new VisTable();
                    summaryRow.pad(6);
                    summaryRow.setBackground(V2UI.getCardBackground());

                    // The status comes from the latest entry, so the summary reflects the current
                    // state.
                    WishlistActionType finalStatusEnum = getWishlistFinalStatusEnum(wishlistLogs);
                    String statusText = getWishlistStatusText(finalStatusEnum);
                    Color statusColor = getWishlistStatusColorByEnum(finalStatusEnum);

                    int quantity = creationLog.getQuantity();
                    int price = creationLog.getTotalPrice();

                    // The summary shows item name, quantity, formatted total price and status, in
                    // the header font and the status colour.
                    VisLabel summaryLabel = V2UI.getLabel(LOCALE_SERVICE.get("wishlist_summary", creationLog.getItemName(), quantity, MONEY_FORMATTER.format(price), statusText), 16, "assets/ui/font/toxigenesis.ttf", statusColor);
                    summaryRow.add(summaryLabel).left().expandX();

                    contentTable.add(summaryRow).width(760).padBottom(2).top().row();

                    V2UI.INSTANCE.add2PixelSeparator(contentTable, false);
                }

                // Every entry gets its own row, including the creation entry.
                for (ClientWishlistLogData log : wishlistLogs) {
                    VisTable rowTable = new VisTable();
                    rowTable.pad(6);

                    String dateStr = DateTimeProvider.formatToClientDate(log.getActionTimestamp());
                    VisLabel dateLabel = V2UI.getLabel(dateStr, 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
                    rowTable.add(dateLabel).width(90).left().padRight(8);

                    Color actionColor = getActionColor(log.getActionType());
                    String actionText = getActionText(log.getActionType());
                    VisLabel actionLabel = V2UI.getLabel(actionText, 12, "assets/ui/font/Tauri-Regular.ttf", actionColor);
                    rowTable.add(actionLabel).width(80).left().padRight(8);

                    // The icon is looked up by item id. A missing icon leaves an empty cell of the
                    // same width.
                    TextureAtlas.AtlasRegion itemIcon = ItemUIUtils.getItemIcon(log.getItemId());
                    if (itemIcon != null) {
                        Image iconImage = new Image(itemIcon);
                        rowTable.add(new Container<>(iconImage)).width(40).padRight(4);
                    } else {
                        rowTable.add().width(40).padRight(4);
                    }

                    VisLabel itemLabel = V2UI.getLabel(log.getItemName(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getVALUE());
                    itemLabel.setEllipsis(true);
                    rowTable.add(itemLabel).width(150).left().padRight(8);

                    VisLabel quantityLabel = V2UI.getLabel("x" + log.getQuantity(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
                    rowTable.add(quantityLabel).width(70).center().padRight(8);

                    String priceText = MONEY_FORMATTER.format(log.getTotalPrice()) + " F";
                    VisLabel priceLabel = V2UI.getLabel(priceText, 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getWARNING());
                    rowTable.add(priceLabel).width(90).right().padRight(8);

                    // The last column stays empty unless one of the cases below applies.
                    String detailText = "";
                    Color detailColor = DialogColors.INSTANCE.getTEXT_SECONDARY();

                    // A fulfilment with a seller shows the seller; otherwise a positive refund
                    // shows as "+amount F".
                    if (log.isFulfillment() && log.hasSeller()) {
                        detailText = log.getSellerName();
                        detailColor = DialogColors.INSTANCE.getTEXT_PRIMARY();
                    } else if (log.getRefundAmount() > 0) {
                        detailText = "+" + MONEY_FORMATTER.format(log.getRefundAmount()) + " F";
                        detailColor = DialogColors.INSTANCE.getSUCCESS();
                    }

                    VisLabel detailLabel = V2UI.getLabel(detailText, 12, "assets/ui/font/Tauri-Regular.ttf", detailColor);
                    rowTable.add(detailLabel).width(100).left();

                    contentTable.add(rowTable).width(760).padBottom(2).top().row();
                }
            }
        }

        // The same scroll pane setup as the other history tables.
        VisScrollPane scrollPane = createAccountScrollPane(contentTable);
        historyTable.add(scrollPane).width(760).height(340).row();

        historyTable.add().height(8).row();

        // Four rows from the server's statistics: created, fulfilled, cancelled and total spent.
        VisTable summaryTable = createAccountSummaryBox();
        addSummaryRow(summaryTable, "total_created", String.valueOf(stats.getTotalCreated()), DialogColors.INSTANCE.getVALUE());
        addSummaryRow(summaryTable, "total_fulfilled", String.valueOf(stats.getTotalFulfilled()), DialogColors.INSTANCE.getVALUE());
        addSummaryRow(summaryTable, "total_wishlists_cancelled", String.valueOf(stats.getTotalCancelled()), DialogColors.INSTANCE.getVALUE());
        addSummaryRow(summaryTable, "total_spent", MONEY_FORMATTER.format(stats.getTotalMoneySpent()) + " F", DialogColors.INSTANCE.getWARNING());

        historyTable.add(summaryTable).width(600).bottom().row();

        dataRoot.add(historyTable).expand().fill();

        return dataRoot;
    }

    /**
     * Wishlist fulfilments the player made as a seller. Rows show the unit price and the buyer
     * with the total price. `stats` may be null, which leaves the summary box with only its title.
     */
    private VisTable populateWithFulfilledWishlistHistory(List<ClientWishlistLogData> logs, int currentPage, int totalPages, ClientWishlistSellerStatistics stats) {
        VisTable dataRoot = new VisTable();

        VisTable historyTable = createAccountMainContainer();

        VisTable headerTable = createAccountTableHeader(
            LOCALE_SERVICE.get("date_header"),
            "",
            LOCALE_SERVICE.get("item_header"),
            LOCALE_SERVICE.get("price_text"),
            LOCALE_SERVICE.get("qty_text"),
            LOCALE_SERVICE.get("buyer_header")
        );
        historyTable.add(headerTable).width(760).padBottom(4).row();

        VisTable contentTable = new VisTable();

        // An empty list shows a centred message in place of rows.
        if (logs.isEmpty()) {
            VisLabel emptyLabel = V2UI.getLabel(LOCALE_SERVICE.get("no_fulfilled_wishlists"), 14, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            contentTable.add(emptyLabel).top().pad(20).center();
        }
        else {
            for (ClientWishlistLogData log : logs) {
                VisTable rowTable = new VisTable();
                rowTable.pad(6);

                String dateStr = DateTimeProvider.formatToClientDate(log.getActionTimestamp());
                VisLabel dateLabel = V2UI.getLabel(dateStr, 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
                rowTable.add(dateLabel).width(110).left().padRight(8);

                TextureAtlas.AtlasRegion itemIcon = ItemUIUtils.getItemIcon(log.getItemId());
                if (itemIcon != null) {
                    Image iconImage = new Image(itemIcon);
                    rowTable.add(new Container<>(iconImage)).width(40).padRight(4);
                } else {
                    rowTable.add().width(40).padRight(4);
                }

                VisLabel itemLabel = V2UI.getLabel(log.getItemName(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getVALUE());
                itemLabel.setEllipsis(true);
                rowTable.add(itemLabel).width(180).left().padRight(8);

                // The unit price is in the price column, and the total is shown with the buyer.
                String priceText = log.getPricePerUnit() + " F";
                VisLabel priceLabel = V2UI.getLabel(priceText, 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getINFO_GREEN());
                rowTable.add(priceLabel).width(90).right().padRight(8);

                VisLabel quantityLabel = V2UI.getLabel("x" + log.getQuantity(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
                rowTable.add(quantityLabel).width(70).center().padRight(8);

                // For example, buyer "Ana" paying 1200 in total shows "Ana (1200 F)". Long text is
                // cut off with an ellipsis.
                String buyerText = log.getBuyerName() + " (" + log.getTotalPrice() + " F)";
                VisLabel buyerLabel = V2UI.getLabel(buyerText, 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getUSER_NAME());
                buyerLabel.setEllipsis(true);
                rowTable.add(buyerLabel).width(216).center();

                contentTable.add(rowTable).width(760).top().padBottom(2).row();
            }
        }

        VisScrollPane scrollPane = createAccountScrollPane(contentTable);
        historyTable.add(scrollPane).width(760).height(340).row();

        historyTable.add().height(8).row();

        VisTable summaryTable = createAccountSummaryBox();

        // The most profitable sale row is added only when the statistics include one.
        if (stats != null) {
            addSummaryRow(summaryTable, "total_fulfilled", String.valueOf(stats.getTotalFulfilled()), DialogColors.INSTANCE.getVALUE());
            addSummaryRow(summaryTable, "items_sold", String.valueOf(stats.getTotalItemsSold()), DialogColors.INSTANCE.getVALUE());
            addSummaryRow(summaryTable, "total_earned", MONEY_FORMATTER.format(stats.getTotalMoneyEarned()) + " F", DialogColors.INSTANCE.getSUCCESS());
            if (stats.hasMostProfitableSale()) {
                addSummaryRow(summaryTable, "most_profitable_sale", stats.getMostProfitableItemName() + " (" + stats.getMostProfitableItemPrice() + " F)", DialogColors.INSTANCE.getHIGHLIGHT());
            }
        }

        historyTable.add(summaryTable).width(600).center().row();

        dataRoot.add(historyTable).expand().fill();

        return dataRoot;
    }

    /**
     * Colour of a single history entry. Types not listed, such as deleted after fulfilled, use the
     * secondary text colour.
     */
    private Color getActionColor(WishlistActionType actionType) {
        switch (actionType) {
            case CREATED:
                return DialogColors.INSTANCE.getINFO();
            case FULFILLED:
            case PARTIALLY_FULFILLED:
                return DialogColors.INSTANCE.getSUCCESS();
            case CANCELLED:
            case EXPIRED:
                return DialogColors.INSTANCE.getWARNING();
            default:
                return DialogColors.INSTANCE.getTEXT_SECONDARY();
        }
    }

    /**
     * Localised text of a single history entry. Unknown types fall back to the enum name.
     */
    private String getActionText(WishlistActionType actionType) {
        switch (actionType) {
            case CREATED:
                return LOCALE_SERVICE.get("action_created");
            case FULFILLED:
                return LOCALE_SERVICE.get("action_fulfilled");
            case PARTIALLY_FULFILLED:
                return LOCALE_SERVICE.get("action_partially_fulfilled");
            case CANCELLED:
                return LOCALE_SERVICE.get("action_cancelled");
            case EXPIRED:
                return LOCALE_SERVICE.get("action_expired");
            case DELETED_AFTER_FULFILLED:
                return LOCALE_SERVICE.get("action_deleted_after_fulfilled");
            default:
                return actionType.name();
        }
    }

    /**
     * Status of a wishlist from its entries. The entry with the strictly latest timestamp wins, so
     * ties keep the earlier one. Deleted after fulfilled counts as fulfilled. Returns null when
     * there are no entries or every timestamp is 0 or less.
     */
    private WishlistActionType getWishlistFinalStatusEnum(List<ClientWishlistLogData> wishlistLogs) {
        WishlistActionType finalAction = null;
        // Starting at 0 means timestamps of 0 or less never count as the latest.
        long latestTimestamp = 0;

        for (ClientWishlistLogData log : wishlistLogs) {
            // For example, created at 100, partially fulfilled at 200 and deleted after fulfilled
            // at 300 give `DELETED_AFTER_FULFILLED`, reported as `FULFILLED`.
            if (log.getActionTimestamp() > latestTimestamp) {
                latestTimestamp = log.getActionTimestamp();
                finalAction = log.getActionType();
            }
        }

        if (finalAction != null) {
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

    /**
     * Latest status of the entries as localised text.
     */
    private String getWishlistFinalStatus(List<ClientWishlistLogData> wishlistLogs) {
        WishlistActionType status = getWishlistFinalStatusEnum(wishlistLogs);
        return getWishlistStatusText(status);
    }

    /**
     * Localised status text. Null and unlisted states show "unknown".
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
     * Status colour: active is info, fulfilled is success, partial is highlight, cancelled and
     * expired are warning, and anything else is secondary.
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
     * Colour chosen by comparing localised status text. The checks run in order and unmatched text
     * gets the secondary colour.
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
        if (status.equals(LOCALE_SERVICE.get("status_cancelled")) || status.equals(LOCALE_SERVICE.get("status_expired"))) {
            return DialogColors.INSTANCE.getWARNING();
        }

        return DialogColors.INSTANCE.getTEXT_SECONDARY();
    }

    /**
     * The modal is removed even when the reply is ignored. Outside the account tab nothing is
     * drawn.
     */
    public void updateContentWithBuyerWishlistHistory(List<ClientWishlistLogData> logs, int currentPage, int totalPages,
                                                      ClientWishlistBuyerStatistics statistics) {
        removeLoadingModal();
        if (!currentCategory.isAccount()) {
            return;
        }

        content.clear();

        // The pagination is updated before drawing, so the bar matches the page shown.
        updateWishlistHistoryPagination(true, currentPage, totalPages);

        VisTable historyContent = populateWithMyWishlistHistoryAndStats(logs, currentPage, totalPages, statistics);
        content.add(historyContent).expand().fill();
    }

    /**
     * Seller-side counterpart of `updateContentWithBuyerWishlistHistory`.
     */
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
     * Stores the server's page and total for one history list, so `updateAccountPaginationBar` can
     * restore them on a sub tab switch. Bars not created yet are skipped.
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
     * Account summary: placed counts, slots, weekly counter, optional membership end and collected
     * money. A withdraw button appears only when the balance is positive.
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
        // The two ints are added before the string is joined. For example, 3 items and 2 Pokemon
        // with 10 maximum slots show "5/10".
        addSummaryRow(summaryTable, "slots_used_text", message.getCurrentlyPlacedItem() + message.getCurrentlyPlacedPokemon() + "/" + message.getMaxSlots(), DialogColors.INSTANCE.getINFO());
        addSummaryRow(summaryTable, "weekly_counter_text", message.getWeeklyCounter() + "/" + message.getMaxWeekly(), DialogColors.INSTANCE.getINFO());

        if (message.hasMembershipEndDate()) {
            addSummaryRow(summaryTable, "membership_text", DateTimeProvider.formatToClientDate(message.getMembershipEndDate()), DialogColors.INSTANCE.getHIGHLIGHT());
        }

        addSummaryRow(summaryTable, "collected_money", message.getAccountBalance() + " F", DialogColors.INSTANCE.getSUCCESS());
        summaryContainer.add(summaryTable).width(600).center().row();

        // A balance of 0 shows no withdraw button.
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

    /**
     * Sends the account details request without a loading modal; the reply goes to
     * `updateContentWithTradeHouseAccountDetails`.
     */
    public void refreshAccountView() {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseAccountDetailsMessage());
    }

    /**
     * Sends the request for registration cost details; nothing is shown here.
     */
    public void requestRegisterCostDetails() {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseRegisterCostDetailsMessage());
    }

    /**
     * Used by both registration forms' warnings the next time they are built.
     */
    public void setCosts(int taxPercent) {
        this.taxPercent = taxPercent;
    }

    /**
     * Stored for later dialogs. The per-item budget is passed to the create-wishlist dialog when
     * it opens.
     */
    public void setWishlistConfig(int wishlistExpiryDays, int wishlistExpiryDaysDonator, int wishlistMaxBudgetPerItem,
                                  int wishlistMaxSlots, int wishlistMaxSlotsDonator) {
        this.wishlistExpiryDays = wishlistExpiryDays;
        this.wishlistExpiryDaysDonator = wishlistExpiryDaysDonator;
        this.wishlistMaxBudgetPerItem = wishlistMaxBudgetPerItem;
        this.wishlistMaxSlots = wishlistMaxSlots;
        this.wishlistMaxSlotsDonator = wishlistMaxSlotsDonator;
    }

    /**
     * Header row for the history tables. More than six headers selects the wishlist widths. An
     * empty header at index 1 or 2 becomes a 40-pixel icon gap. For example, buy history gets date
     * 110, gap, item 180, price 90, quantity 70 and seller 120; wishlist history gets date 90,
     * action 80, gap, item 150, quantity 70, price 90 and status 100.
     */
    private VisTable createAccountTableHeader(String... headers) {
        VisTable headerTable = new VisTable();
        headerTable.setBackground(V2UI.getCardBackground());
        headerTable.pad(8);

        for (int i = 0; i < headers.length; i++) {
            VisLabel headerLabel = V2UI.getLabel(headers[i], 14, "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.INSTANCE.getHEADER());

            // Only the wishlist history passes seven headers.
            boolean isWishlistFormat = headers.length > 6;

            // Widths and alignment by column index must match the row builders.
            switch (i) {
                case 0:
                    float dateWidth = isWishlistFormat ? 90 : 110;
                    headerTable.add(headerLabel).width(dateWidth).left().padRight(8);
                    break;
                case 1:
                    // Buy and sell headers pass "" here for their icon column.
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
                // Column 3 holds the item in the wishlist format and the price in the others.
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

    /**
     * Card-backed table with a title spanning both columns. `addSummaryRow` then adds label/value
     * pairs.
     */
    private VisTable createAccountSummaryBox() {
        VisTable summaryTable = new VisTable();
        summaryTable.setBackground(V2UI.getCardBackground());
        summaryTable.pad(8);

        VisLabel summaryTitle = V2UI.getLabel(LOCALE_SERVICE.get("summary_header"), 14, "assets/ui/font/toxigenesis.ttf",
                DialogColors.INSTANCE.getHEADER());
        // The colspan of 2 matches the label and value columns of each row.
        summaryTable.add(summaryTitle).colspan(2).center().padBottom(4).row();

        return summaryTable;
    }

    /**
     * One summary row: a translated label on the left, the value right-aligned in the given
     * colour, and a 2-pixel spacer row.
     */
    private void addSummaryRow(VisTable summaryTable, String labelKey, String value, Color valueColor) {
        summaryTable.add(V2UI.getLabel(LOCALE_SERVICE.get(labelKey), 12, "assets/ui/font/Tauri-Regular.ttf",
                DialogColors.INSTANCE.getTEXT_SECONDARY())).left().padRight(15);

        summaryTable.add(V2UI.getLabel(value, 12, "assets/ui/font/Tauri-Regular.ttf",
                valueColor)).right().row();

        // The spacer gives each pair its own gap.
        summaryTable.add().height(2).row();
    }

    /**
     * Vertical scrolling only, with bars always visible and no overscroll bounce.
     */
    private VisScrollPane createAccountScrollPane(VisTable contentTable) {
        VisScrollPane scrollPane = V2UI.INSTANCE.getScrollPane(contentTable);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        return scrollPane;
    }

    /**
     * Outer table for the account views, with 16 pixels of top padding.
     */
    private VisTable createAccountMainContainer() {
        VisTable historyTable = new VisTable();
        historyTable.padTop(16);
        return historyTable;
    }

    /**
     * Top tab bar. Each of the Pokemon, item and wishlist tabs clears the sorters, shows its
     * category and requests page 0. The account tab only shows its category. The Pokemon tab is
     * checked first.
     */
    private VisTable getCategoryButtonTable() {
        ButtonGroup<TextButton> buttonGroup = new ButtonGroup<>();
        buttonGroup.setMaxCheckCount(1);
        pokemonButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_pokemon"), DialogColors.INSTANCE.getINFO(), 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        pokemonButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The isChecked test skips the event sent when the group unchecks this tab.
                if (pokemonButton.isChecked()) {
                    sorters.clear();
                    showCategory(TradeHouseCategory.POKEMON_BUY);
                    // A new top tab starts with empty filters.
                    NetworkProtocol.NetworkMessage.PokemonSearchParameters pokemonSearchParameters = NetworkProtocol.NetworkMessage.PokemonSearchParameters.newBuilder().build();
                    setCurrentPokemonSearchParameter(pokemonSearchParameters);
                    loadingModal();
                    // The search text is "", because the search field was just rebuilt.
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
                    // Item filters are reset the same way.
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
                // Shows the browse sub tab and requests page 0 of all wishlists.
                if (wishlistButton.isChecked()) {
                    sorters.clear();
                    showCategory(TradeHouseCategory.WISHLIST_BROWSE);
                    loadingModal();
                    currentPageNumber.set(0);
                    // View-all with only the page, as the browse sub tab listener also sends.
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistViewAllRequestMessage(0));
                }
            }
        });

        accountButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_account"), DialogColors.INSTANCE.getINFO(), 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        accountButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // No request here; the account sub tab listener sends it.
                if (accountButton.isChecked()) {
                    showCategory(TradeHouseCategory.ACCOUNT_SUMMARY);
                }
            }
        });

        // One checked tab at a time.
        buttonGroup.add(pokemonButton, itemButton, wishlistButton, accountButton);
        // Makes the Pokemon market the first view when the window is built.
        pokemonButton.setChecked(true);

        VisTable root = new VisTable();
        root.add().height(4).row();
        root.add(pokemonButton).growX();
        root.add(itemButton).growX();
        root.add(wishlistButton).growX();
        root.add(accountButton).growX();

        // The supplier is true only while no loading modal is present, and the predicate accepts
        // only the Tab key code.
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

    /**
     * Modal, centred and closable with Escape, with 40 pixels of top padding for the title.
     */
    private void styleWindow() {
        containerWindows.padTop(40);
        containerWindows.setBackground(V2UI.getBackgroundForDialogsWithTint());
        containerWindows.centerWindow();
        containerWindows.setModal(true);
        containerWindows.closeOnEscape();
    }

    /**
     * Only drops the window reference; `getContainerWindows` returns null afterwards.
     */
    public void dispose() {
        containerWindows = null;
    }

    // Helper method to create TextureRegionDrawable from string name
    private TextureRegionDrawable getRegion(String name) {
        // Atlas region lookup used for the IV icons in the Pokemon filter form.
        return UIUtils.getTextureRegion(name);
    }

    /**
     * The window that callers add to the stage or show.
     */
    public PBOWindow getContainerWindows() {
        return containerWindows;
    }

    /**
     * Each constant belongs to exactly one of four groups (Pokemon, item, wishlist, account).
     * `isBuy` and `isList` cut across the Pokemon and item groups.
     */
    public enum TradeHouseCategory {
        POKEMON_BUY, ITEM_BUY, WISHLIST_MY, WISHLIST_BROWSE,
        POKEMON_LIST, ITEM_LIST,
        ACCOUNT_BUY_HISTORY, ACCOUNT_SELL_HISTORY, ACCOUNT_MY_WISHLISTS,
        ACCOUNT_FULFILLED_WISHLISTS, ACCOUNT_SUMMARY;

        /**
         * These predicates decide which reply handlers may draw and which request a shared method
         * sends.
         */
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

    /**
     * Filters for the next Pokemon search and for the Pokemon filter form.
     */
    public void setCurrentPokemonSearchParameter(NetworkProtocol.NetworkMessage.PokemonSearchParameters currentPokemonSearchParameter) {
        this.currentPokemonSearchParameter = currentPokemonSearchParameter;
    }

    /**
     * Stores the total and updates the shared bar. The current page comes from
     * `currentPageNumber`, set when the page was requested; the index argument is not applied.
     */
    public void handlePagingDetailsForBuy(int nextPageIndex, int totalPages) {
        // For example, clicking to page index 2 then receiving a total of 5 shows page 2 of 5.
        this.buyTotalPages = totalPages;
        // Don't overwrite currentPageNumber here
        if (buyPaginationBar != null) {
            // Update the pagination bar with current page and total pages
            buyPaginationBar.updatePageInfo(currentPageNumber.get(), totalPages);
        }
    }

    /**
     * Same flow as the buy variant, for own listings.
     */
    public void handlePagingDetailsForRegister(int nextPageIndex, int totalPages) {
        this.registerTotalPages = totalPages;
        // Don't overwrite currentPageNumber here
        if (registerPaginationBar != null) {
            // Update the pagination bar with current page and total pages
            registerPaginationBar.updatePageInfo(currentPageNumber.get(), totalPages);
        }
    }

    /**
     * Drops the history cache so the next history tab fetches fresh data, then searches page 0
     * with the field's text. A market search bar must have been built, because `searchField` is
     * read without a null check.
     */
    public void refreshBuyView() {
        this.isHistoryCacheValid = false; // Invalida il cache
        this.cachedHistoryMessage = null; // Pulisce i dati precedenti
        currentPageNumber.set(0); // Always start from the first page
        refreshBuyView(searchField.getText(), currentPageNumber.get());
    }

    /**
     * Item categories send the item search, and every other category sends the Pokemon search.
     * Both use the stored parameters and sorters, behind the loading modal.
     */
    private void refreshBuyView(String text, int pageNumber) {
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

    /**
     * Drops the history cache, like `refreshBuyView()`, then reloads page 0 of own listings.
     */
    public void refreshRegisterView() {
        this.isHistoryCacheValid = false; // Invalida il cache
        this.cachedHistoryMessage = null; // Pulisce i dati precedenti
        currentPageNumber.set(0); // Always start from the first page
        refreshRegisterView(0);
    }

    /**
     * Outside wishlist tabs, `sendWishlistSearchRequest` sends nothing.
     */
    public void refreshWishlistView() {
        currentPageNumber.set(0);
        sendWishlistSearchRequest(0);
    }

    /**
     * Item categories load own items, and every other category loads own Pokemon.
     */
    private void refreshRegisterView(int
                                             pageNumber) {
        if (currentCategory.isItem()) {
            loadingModal(); // Show loading modal
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseItemOurItemViewMessage(pageNumber));
        } else {
            loadingModal(); // Show loading modal
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseOurPokemonViewMessage(pageNumber));
        }
    }

    /**
     * The wishlist whose history was last requested from an owner card, or null.
     */
    public ClientWishlistData getPendingHistoryWishlist() {
        return pendingHistoryWishlist;
    }

    /**
     * Cleared by callers once the pending wishlist has been handled.
     */
    public void clearPendingHistoryWishlist() {
        pendingHistoryWishlist = null;
    }

    /**
     * Owner view of the player's wishlists. Ignored outside wishlist tabs. The page and total are
     * stored and the bar is updated before the empty check, so an empty page still shows correct
     * paging.
     */
    public void showMyWishlists(List<ClientWishlistData> wishlists, int totalPages, int currentPage) {
        // A reply that arrives after leaving the wishlist tab leaves the current view untouched.
        if (!currentCategory.isWishlist()) return;

        content.clear();
        wishlistTotalPages = totalPages;
        currentPageNumber.set(currentPage);

        // Update pagination bar
        if (wishlistPaginationBar != null) {
            wishlistPaginationBar.updatePageInfo(currentPage, totalPages);
        }

        // An empty page shows the owner's empty view.
        if (wishlists.isEmpty()) {
            showEmptyWishlistView();
            return;
        }

        VisTable mainContainer = new VisTable();

        // Create a rectangular grid group with wider cards for owner view
        RectangularGridGroup gridGroup = new RectangularGridGroup(750, 160, 10);

        // Add wishlist cards to the grid
        for (ClientWishlistData wishlist : wishlists) {
            // Owner cards get the cancel and history actions.
            Actor wishlistActor = createWishlistActor(wishlist, true, true);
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

    /**
     * Browse view of other players' wishlists with smaller cards; paging and empty handling are
     * the same as the owner view.
     */
    public void showBrowseWishlists(List<ClientWishlistData> wishlists, int totalPages, int currentPage) {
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
            // Browse cards get the sell action, not cancel or history.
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

    /**
     * Builds one wishlist card. The bag count of the wished item is read now and passed to the
     * card. The cancel action is given only to owners, the sell action only to non-owners, and the
     * history action only to owners whose wishlist has some fulfilled quantity.
     */
    private Actor createWishlistActor(ClientWishlistData wishlist, boolean isOwner, boolean fullWidth) {
        // The count is read when the card is built; `showSellToWishlistDialog` reads it again at
        // click time.
        int playerInventoryQuantity = ourPlayer.getBag().getItemQuantity(wishlist.getItemId());

        return WishlistUIFactory.createWishlistCard(
            wishlist,
            isOwner,
            isOwner ? () -> {
                // Cancelling asks for confirmation, and only Yes sends the request.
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
                // Records which wishlist the history reply belongs to before requesting it. For
                // example, an owner card with fulfilled quantity 0 has no history action at all.
                pendingHistoryWishlist = wishlist;
                loadingModal();
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistHistoryRequestMessage(wishlist.getId()));
                return Unit.INSTANCE;
            } : null,
            playerInventoryQuantity,
            fullWidth
        );
    }

    /**
     * Empty view for the owner's list.
     */
    private void showEmptyWishlistView() {
        content.clear();
        VisTable emptyTable = WishlistUIFactory.createEmptyWishlistView(true);
        content.add(emptyTable).expand().center();
    }

    /**
     * Empty view for browsing.
     */
    private void showEmptyWishlistBrowseView() {
        content.clear();
        VisTable emptyTable = WishlistUIFactory.createEmptyWishlistView(false);
        content.add(emptyTable).expand().center();
    }

    /**
     * Passes the per-item budget from the wishlist config, which is 0 until `setWishlistConfig`
     * has been called.
     */
    private void openCreateWishlistDialog() {
        new WishlistCreateDialog(
            this,
            ourPlayer,
            wishlistMaxBudgetPerItem,
            null,
            stage
        );
    }

    /**
     * Reads the bag again when the action is clicked. A count of 0 gives a chat message and no
     * dialog.
     */
    private void showSellToWishlistDialog(ClientWishlistData wishlist) {
        // For example, holding 4 of the wished item passes 4 to the fulfilment dialog.
        int playerInventoryQuantity = ourPlayer.getBag().getItemQuantity(wishlist.getItemId());
        if (playerInventoryQuantity <= 0) {
            CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE.get("wishlist_no_items_to_sell"));
            return;
        }

        // The dialog reports the chosen quantity, which is sent for this wishlist's id.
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

    /**
     * Shows the loading modal, then sends the fulfilment request for the given wishlist and
     * quantity.
     */
    private void sendWishlistFulfillmentRequest(long wishlistId, int quantity) {
        loadingModal();
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistFulfillRequestMessage(wishlistId, quantity));
    }
}
