package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.components.PaginationBar;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.util.V2UI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

/**
 * Trade house dialog: builds the per-tab navigation row (sub-tab buttons, register/create button,
 * pagination bar) and sends the matching trade house request over TCP whenever a sub-tab or page
 * is chosen.
 */
public class TradeHouseDialog {

    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");

    private VisTextField searchField;
    private TextButton pokemonBuySubButton;
    private TextButton pokemonListSubButton;
    private TextButton itemBuySubButton;
    private TextButton itemListSubButton;

    private PaginationBar buyPaginationBar;
    private PaginationBar registerPaginationBar;
    private PaginationBar wishlistPaginationBar;
    private VisWindow loadingModal;

    private String wishlistSearchTerm;
    private Integer wishlistMinPrice;
    private Integer wishlistMaxPrice;
    private Integer wishlistMinQuantity;
    private Integer wishlistMaxQuantity;
    private String wishlistOwnerFilter;
    private boolean wishlistOnlyFulfillable;
    private String wishlistItemCategory;
    private NetworkProtocolV2.NetworkMessageV2.WishlistSortBy wishlistSortBy;

    private int currentWishlistPage;

    private NetworkProtocol.NetworkMessage.ItemSearchParameter currentItemSearchParameters;
    private int wishlistTotalPages;
    private int buyTotalPages;
    private int registerTotalPages;
    private VisTable contentTable;
    private final VisTable navigationTable;

    /**
     * Shared page cursor for every tab; each sub-tab switch resets it to 0 before the first
     * request, so a page index from one view never leaks into another.
     */
    private final AtomicInteger currentPageNumber;
    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters;

    private TradeHouseCategory currentCategory;
    private final List<Actor> subDialogs;

    /**
     * Create the wishlist tab's navigation table
     */
    private void updateNavigationTableForWishlist() {
        navigationTable.clear();
        V2UI.INSTANCE.add2PixelSeparator(navigationTable, false);
        VisTable container = new VisTable();
        VisTable buttonTable = new VisTable();
        container.add(buttonTable).width(780f);
        ButtonGroup<TextButton> subTabGroup = new ButtonGroup<>();
        subTabGroup.setMaxCheckCount(1);
        final TextButton browseWishlistsButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_wishlist_browse"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        browseWishlistsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // The isChecked guard skips the change event fired on the button being unchecked
                // by the group; the isWishlist guard ignores events while another tab owns the
                // dialog.
                if (browseWishlistsButton.isChecked() && currentCategory.isWishlist()) {
                    currentCategory = TradeHouseCategory.WISHLIST_BROWSE;
                    currentPageNumber.set(0);
                    // Page count 0 until the server replies; the first request always asks for
                    // page 0 without the sort order, unlike later page requests.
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
        // Pre-checking a button after it joins the group fires its ChangeListener; the listener
        // only re-sends a request because currentCategory is a wishlist category, so the tab
        // reloads on every rebuild.
        if (currentCategory == TradeHouseCategory.WISHLIST_BROWSE) {
            browseWishlistsButton.setChecked(true);
        } else {
            myWishlistsButton.setChecked(true);
        }
        final TextButton createWishlistButton = V2UI.createV2UITextButton("+ " + LOCALE_SERVICE.get("create_wishlist"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");
        createWishlistButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                openCreateWishlistDialog();
            }
        });
        // Built with the page count as it is now; wishlistTotalPages is a plain field read once
        // here, so later replies must update the bar itself to change its range.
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

    private void refreshWishlistView(final int pageNumber) {
        sendWishlistSearchRequest(pageNumber);
    }

    /**
     * Sends nothing outside the wishlist tabs. In browse mode, any search text or filter switches
     * to the search message; otherwise the plain view-all listing is asked for with the current
     * sort.
     */
    private void sendWishlistSearchRequest(int pageNumber) {
        if (!currentCategory.isWishlist()) {
            return;
        }
        loadingModal();
        currentWishlistPage = pageNumber;
        if (currentCategory == TradeHouseCategory.WISHLIST_BROWSE) {
            // wishlistSearchTerm must be non-null here or this throws; an empty term with no
            // filters falls through to view-all.
            boolean hasSearch = !wishlistSearchTerm.isEmpty();
            // An item category counts as a filter only when non-empty, so "" behaves like null;
            // wishlistOnlyFulfillable counts only when true.
            boolean hasFilters = wishlistMinPrice != null || wishlistMaxPrice != null || wishlistMinQuantity != null || wishlistMaxQuantity != null || wishlistOwnerFilter != null || wishlistOnlyFulfillable || (wishlistItemCategory != null && !wishlistItemCategory.isEmpty());
            if (hasSearch || hasFilters) {
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistSearchMessage(wishlistSearchTerm, wishlistMinPrice, wishlistMaxPrice, wishlistMinQuantity, wishlistMaxQuantity, wishlistOwnerFilter, wishlistOnlyFulfillable, wishlistItemCategory, wishlistSortBy, pageNumber));
            } else {
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseWishlistViewAllRequestMessage(pageNumber, wishlistSortBy));
            }
        } else if (currentCategory == TradeHouseCategory.WISHLIST_MY) {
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
        pokemonBuySubButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_browse_pokemon"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        pokemonBuySubButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Returning when already in POKEMON_BUY keeps a rebuild's pre-check from clearing
                // the content and firing a duplicate search.
                if (pokemonBuySubButton.isChecked() && currentCategory.isPokemon()) {
                    if (currentCategory == TradeHouseCategory.POKEMON_BUY) {
                        return;
                    }
                    currentCategory = TradeHouseCategory.POKEMON_BUY;
                    currentPageNumber.set(0);
                    // Starts at 1 page so the bar shows a valid range before the first search
                    // reply arrives.
                    buyTotalPages = 1;
                    clearContentTable();
                    contentTable.add(getMarketContentTable()).expand().fill().top();
                    if (buyPaginationBar != null) {
                        buyPaginationBar.updatePageInfo(0, buyTotalPages);
                    }
                    // An empty parameter set drops any filters left from an earlier visit to this
                    // tab.
                    NetworkProtocol.NetworkMessage.PokemonSearchParameters pokemonSearchParameters = NetworkProtocol.NetworkMessage.PokemonSearchParameters.newBuilder().build();
                    setCurrentPokemonSearchParameter(pokemonSearchParameters);
                    loadingModal();
                    // searchField may not exist yet when the tab is first built; an empty string
                    // is sent as the term then.
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHousePokemonSearchMessage(searchField != null ? searchField.getText() : "", 0, pokemonSearchParameters, sorters));
                }
            }
        });
        pokemonListSubButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_my_pokemon"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        pokemonListSubButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                if (pokemonListSubButton.isChecked() && currentCategory.isPokemon()) {
                    if (currentCategory == TradeHouseCategory.POKEMON_LIST) {
                        return;
                    }
                    currentCategory = TradeHouseCategory.POKEMON_LIST;
                    currentPageNumber.set(0);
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
        // Only POKEMON_LIST selects the list button; any other pokemon category, including the
        // first visit, defaults to browsing.
        if (currentCategory == TradeHouseCategory.POKEMON_LIST) {
            pokemonListSubButton.setChecked(true);
        } else {
            pokemonBuySubButton.setChecked(true);
        }
        final TextButton registerPokemonButton = V2UI.createV2UITextButton("+ " + LOCALE_SERVICE.get("register"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");
        registerPokemonButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Switching to the list sub-tab first makes its listener load the player's own
                // pokemon behind the register window.
                if (currentCategory != TradeHouseCategory.POKEMON_LIST) {
                    pokemonListSubButton.setChecked(true);
                }
                VisWindow registerWindow = getRegisterWindow();
                registerPokemonButton.getStage().addActor(registerWindow);
                // Tracked in subDialogs so the window can be closed along with the dialog.
                subDialogs.add(registerWindow);
            }
        });
        // One bar serves both sub-tabs; the callback reads currentCategory at click time, so a
        // page change always hits whichever sub-tab is active then.
        PaginationBar paginationBar = new PaginationBar(currentPageNumber.get(), currentCategory == TradeHouseCategory.POKEMON_LIST ? registerTotalPages : buyTotalPages, (nextPage) -> {
            currentPageNumber.set(nextPage);
            if (currentCategory == TradeHouseCategory.POKEMON_LIST) {
                refreshRegisterView(nextPage);
            } else {
                refreshBuyView(searchField != null ? searchField.getText() : "", nextPage);
            }
            return Unit.INSTANCE;
        });
        // Both fields point to the same bar, so updatePageInfo through either reference changes
        // the one visible bar.
        buyPaginationBar = paginationBar;
        registerPaginationBar = paginationBar;
        buttonTable.add(pokemonBuySubButton).width(140f).padRight(5f);
        buttonTable.add(pokemonListSubButton).width(140f).padRight(10f);
        buttonTable.add(registerPokemonButton).width(150f);
        // The spacer pushes the pro-mode toggle to the right edge; it is added only for the buy
        // and list sub-tabs.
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
                if (itemBuySubButton.isChecked() && currentCategory.isItem()) {
                    // Returning when already in ITEM_BUY keeps a rebuild's pre-check from clearing
                    // the content and firing a duplicate search.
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
                    // Filters reset to an empty set on entry; this object is kept in a field,
                    // unlike the pokemon tab, which stores its parameters through a setter.
                    currentItemSearchParameters = NetworkProtocol.NetworkMessage.ItemSearchParameter.newBuilder().build();
                    loadingModal();
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeHouseItemSearchMessage(searchField != null ? searchField.getText() : "", 0, currentItemSearchParameters, sorters));
                }
            }
        });
        itemListSubButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_my_item"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
        itemListSubButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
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
        // Only ITEM_LIST selects the list button; any other item category defaults to browsing.
        if (currentCategory == TradeHouseCategory.ITEM_LIST) {
            itemListSubButton.setChecked(true);
        } else {
            itemBuySubButton.setChecked(true);
        }
        final TextButton registerItemButton = V2UI.createV2UITextButton("+ " + LOCALE_SERVICE.get("register"), DialogColors.INSTANCE.getSUCCESS(), 14, "assets/ui/font/Tauri-Regular.ttf");
        registerItemButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Switching to the list sub-tab first makes its listener load the player's own
                // items behind the register window.
                if (currentCategory != TradeHouseCategory.ITEM_LIST) {
                    itemListSubButton.setChecked(true);
                }
                VisWindow registerWindow = getRegisterWindow();
                registerItemButton.getStage().addActor(registerWindow);
                subDialogs.add(registerWindow);
            }
        });
        // Same shared-bar scheme as the pokemon tab: the active sub-tab is resolved when a page is
        // clicked, not when the bar is built.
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

}
