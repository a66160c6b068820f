package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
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
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.util.V2UI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

public class TradeHouseDialog {
    
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    
    private final AtomicInteger currentPageNumber;
    
    private final VisTable navigationTable;
    private final VisTable accountPaginationContainer;
    private TradeHouseCategory currentCategory; // Currently selected category
    private final List<Actor> subDialogs;
    private final VisTextField.VisTextFieldStyle textFieldStyle;
    private boolean isProMode = false;
    private CheckBox proModeCheckBox;
    private VisWindow loadingModal;
    //account tab
    private TextButton accountSummaryButton;
    private TextButton accountBuyHistoryButton;
    private TextButton accountSellHistoryButton;
    private TextButton accountMyWishlistsButton;
    private TextButton accountFulfilledWishlistsButton;
    private PaginationBar myWishlistHistoryPaginationBar;
    private PaginationBar fulfilledWishlistHistoryPaginationBar;
    private int myWishlistHistoryCurrentPage = 0;
    private int myWishlistHistoryTotalPages;
    private int fulfilledWishlistHistoryCurrentPage = 0;
    private int fulfilledWishlistHistoryTotalPages;
    //search
    private VisTextField searchField;
    //Cached data reused when re-rendering without a new request
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> cachedBuyItemList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> cachedBuyPokemonList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHouseItem> cachedRegisteredItemList;
    private List<NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon> cachedRegisteredPokemonList;
    private NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage cachedHistoryMessage;
    private boolean isHistoryCacheValid = false;
    
    private void addProModeToggle(VisTable sortTable) {
        if (proModeCheckBox == null) {
            proModeCheckBox = new CheckBox(" " + LOCALE_SERVICE.get("pro_mode"), V2UI.INSTANCE.checkBoxStyle());
            proModeCheckBox.setChecked(isProMode);
            proModeCheckBox.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                // Re-renders from the cached list of the current category only; if that list was
                // never received nothing is redrawn until the next server response.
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
        // The checkbox is created once and kept across rebuilds; it is only added to sortTable for
        // the four listing categories, and hidden otherwise.
        boolean visible = currentCategory == TradeHouseCategory.POKEMON_BUY || currentCategory == TradeHouseCategory.ITEM_BUY
                || currentCategory == TradeHouseCategory.POKEMON_LIST || currentCategory == TradeHouseCategory.ITEM_LIST;
        proModeCheckBox.setVisible(visible);
        if (visible) sortTable.add(proModeCheckBox).padLeft(10);
    }
    
    private void updateAccountPaginationBar() {
        // Clearing first keeps exactly one child in the container; without it each tab switch
        // would append another bar.
        accountPaginationContainer.clear();
        
        if (currentCategory == TradeHouseCategory.ACCOUNT_MY_WISHLISTS) {
            if (myWishlistHistoryPaginationBar != null) {
                myWishlistHistoryPaginationBar.updatePageInfo(myWishlistHistoryCurrentPage, myWishlistHistoryTotalPages);
            }
            // If the wishlist bar has not been created yet, null is added to the container; this
            // runs before the bars exist when the wishlist listeners fire during the first
            // updateNavigationTableForAccount call, which is why that method calls
            // updateAccountPaginationBar again at its end.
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
    private void updateNavigationTableForAccount() {
        navigationTable.clear();
        V2UI.INSTANCE.add2PixelSeparator(navigationTable, false);
        VisTable rowTable = new VisTable();
        VisTable sortTable = new VisTable();
        rowTable.add(sortTable).expandX().center();
        
        ButtonGroup<TextButton> buttonGroup = new ButtonGroup<>();
        // Limits the group to one checked tab so checking one unchecks the others.
        buttonGroup.setMaxCheckCount(1);
        
        // Summary button
        if (accountSummaryButton == null) {
            accountSummaryButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("tab_account_summary"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf", true, false);
            accountSummaryButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if (accountSummaryButton.isChecked()) {
                        // Don't allow tab switching if loading modal is in progress
                        if (loadingModal != null) {
                            accountSummaryButton.setChecked(false); // Prevent the button from being checked
                            return;
                        }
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
                        currentCategory = TradeHouseCategory.ACCOUNT_BUY_HISTORY;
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
                        currentCategory = TradeHouseCategory.ACCOUNT_MY_WISHLISTS;
                        // Switching to this tab always restarts at page 0, matching the setPage(0)
                        // request below; the pagination bar is refreshed with page 0 before the
                        // response updates the total.
                        myWishlistHistoryCurrentPage = 0;
                        updateAccountPaginationBar();
                        
                        // Request wishlist history from server
                        NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage comprehensiveHistoryRequest = NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage.newBuilder()
                            .setPage(0)
                            .setItemsPerPage(25)
                            .build();
                        
                        NetworkProtocolV2.NetworkMessageV2 wishlistRequest = NetworkProtocolV2.NetworkMessageV2.newBuilder()
                            .setType(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
                            .setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
                                .setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_MY_HISTORY)
                                .setComprehensiveHistoryRequest(comprehensiveHistoryRequest)
                                .build())
                            .build();
                        NETWORK_SERVICE.sendTcp(wishlistRequest);
                        // The request is sent before the modal opens; the Summary tab handler
                        // refuses to switch while loadingModal is non-null, so the modal
                        // presumably closes when the response arrives and tab switches during the
                        // wait are blocked for this tab.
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
                            .setItemsPerPage(25)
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
        
        // Buttons are added to a fresh ButtonGroup on every rebuild while the buttons themselves
        // are reused, so listeners are attached only once, inside the null checks above.
        buttonGroup.add(accountSummaryButton, accountBuyHistoryButton, accountSellHistoryButton, accountMyWishlistsButton, accountFulfilledWishlistsButton);
        
        // Set the button state based on current category
        if (currentCategory == TradeHouseCategory.ACCOUNT_BUY_HISTORY) {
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
            // The bar is created once with the page and total known at that moment; later values
            // are pushed through updatePageInfo in updateAccountPaginationBar.
            myWishlistHistoryPaginationBar = new PaginationBar(myWishlistHistoryCurrentPage, myWishlistHistoryTotalPages, (p) -> {
                // Stores the requested page before the response arrives, so a later
                // updateAccountPaginationBar shows this page even if the server has not replied
                // yet.
                myWishlistHistoryCurrentPage = p;
                
                // Send request to server for new page
                NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage comprehensiveHistoryRequest = NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage.newBuilder()
                    .setPage(p)
                    .setItemsPerPage(25)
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
                // The callback is a Kotlin function type, so it must return Unit.
                return Unit.INSTANCE;
            });
        }

        if (fulfilledWishlistHistoryPaginationBar == null) {
            fulfilledWishlistHistoryPaginationBar = new PaginationBar(fulfilledWishlistHistoryCurrentPage, fulfilledWishlistHistoryTotalPages, (p) -> {
                fulfilledWishlistHistoryCurrentPage = p;
                
                // Send request to server for new page
                NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage comprehensiveHistoryRequest = NetworkProtocolV2.NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage.newBuilder()
                    .setPage(p)
                    .setItemsPerPage(25)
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
    
    private VisTable getMarketSearchBarTable(VisTable sortTable) {
        VisTable searchBarTable = new VisTable();
        // Search section
        searchField = new VisTextField("", textFieldStyle);
        searchField.setMessageText(LOCALE_SERVICE.get("search_placeholder"));
        searchField.clearText();
        TextButton searchButton = V2UI.createV2UITextButton(LocaleService.COMMON.get("search"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf");
        searchButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // A new search always restarts at the first page, so the shared page counter is
                // reset together with the request.
                currentPageNumber.set(0);
                refreshBuyView(searchField.getText(), 0);
            }
        });
        // Filters button
        TextButton filterButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("filter"), Color.WHITE, 14, "assets/ui/font/Tauri-Regular.ttf");
        filterButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
               // A new filter window is created on every click and tracked in subDialogs so it can
               // be closed along with the dialog.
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

}
