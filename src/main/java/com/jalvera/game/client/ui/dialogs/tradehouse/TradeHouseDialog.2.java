package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LoadingModal;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.pokemon.PokemonSummaryViewDialog;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.ui.dialogs.trade.PokemonHoverDialogBuilder;
import com.jalvera.game.client.util.DialogUtilsKt;
import com.jalvera.game.client.util.DurationParser;
import com.jalvera.game.client.util.V2UI;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function8;

import org.joda.time.Duration;

public class TradeHouseDialog {

    private static final ChatDialog CHAT_DIALOG = ClientModule.getInstance(ChatDialog.class);
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    private static final ItemDataWrapper ITEM_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader().get("assets/data/items.csv", ItemDataWrapper.class);

    private TextButton accountButton;
    private TextButton accountBuyHistoryButton;
    private TextButton accountFulfilledWishlistsButton;
    private TextButton accountMyWishlistsButton;
    private TextButton accountSellHistoryButton;
    private TextButton accountSummaryButton;
    private TextButton itemButton;
    private TextButton pokemonButton;
    private TextButton wishlistButton;
    private TextButton wishlistFilterButton;
    private TextButton wishlistSearchButton;
    private VisTextField wishlistSearchField;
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
    private VisWindow loadingModal;
    private VisTable content;

    private Stage stage;
    private OurPlayer ourPlayer;
    private final AtomicInteger currentPageNumber;
    private TradeHouseCategory currentCategory;
    private final VisTextField.VisTextFieldStyle textFieldStyle;
    private boolean isProMode;

    /**
     * Builds a buy card for an item listing; confirming shows a yes/no dialog with the quantity,
     * item name and price.
     */
    private Actor getItemActorForBuying(final NetworkProtocol.NetworkMessage.NetworkTradeHouseItem item) {
        final ItemData itemData = ITEM_DATA_WRAPPER.getItem(item.getItemId());
        // The buy card gets the player's money at build time, so its display does not follow later
        // changes in the balance.
        return TradeHouseCardFactory.createItemBuyCard(
                item,
                ourPlayer.getMoney(),
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        final PBOYesNoDialog pboYesNoDialog;
                        pboYesNoDialog = new PBOYesNoDialog(
                                LOCALE_SERVICE.get("buy"),
                                LOCALE_SERVICE.get("buy_item_ques", item.getTradeHouseEntity().getQuantity(),
                                        itemData.getReadableName(), item.getTradeHouseEntity().getPrice()),
                                new PBOYesNoDialog.OnlyYesTask() {
                                    @Override
                                    public void yes() {
                                        loadingModal();
                                        // Buying an item sends only the entity id; unlike the
                                        // Pokemon buy path, no money or party check runs before
                                        // the request is sent.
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
     * Builds a card for one of the player's own Pokemon listings, offering remove, re-add once
     * expired, and a summary view.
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
                                        // Removing a listing returns the Pokemon to the party, so
                                        // a party of 6 or more blocks the request and only a chat
                                        // message is shown, with no loading modal.
                                        if (ourPlayer.getParty().size() < 6) {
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
                    @Override
                    public Unit invoke(Actor actor) {
                        // A fresh summary dialog is built on each open; it is modal and closes on
                        // Escape or on a click outside, and it is placed next to the actor that
                        // was clicked.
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
     * Builds a buy card for a Pokemon listing, with a buy confirmation and a summary view.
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
                                        // The money and party checks run again at confirm time,
                                        // not when the card was built, since the balance or party
                                        // may have changed while the dialog was open; a party of 6
                                        // or more blocks the buy because the bought Pokemon needs
                                        // a free slot.
                                        if (ourPlayer.getMoney() >= pokemon.getTradeHouseEntity().getPrice()) {
                                            if (ourPlayer.getParty().size() < 6) {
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

    private DurationParser getExpiry(final NetworkProtocol.NetworkMessage.TradeHouseEntity entity) {
        // The duration runs from now to the expiry time, so it is negative once the listing has
        // expired; for example an expiry 90 seconds in the past gives minus 90 seconds.
        return DurationParser.from(new Duration(DateTimeProvider.getLocalDateTimeNow(), DateTimeProvider.fromMillis(entity.getExpiryMillis())).toDuration());
    }

    /**
     * Shows a blocking modal and disables every tab while a network request is pending.
     */
    void loadingModal() {
        // Any earlier modal is removed first so that a second request never leaves an orphaned
        // modal on the stage; this also re-enables the tabs before they are disabled again below.
        removeLoadingModal();
        // The tint has alpha 0, so the modal is invisible; it blocks input to the dialog while a
        // request is pending.
        loadingModal = LoadingModal.create(new TextureRegionDrawable(V2UI.INSTANCE.getWHITE_PIXEL()).tint(new Color(0.0f, 0.0f, 0.0f, 0.0f)));
        stage.addActor(loadingModal);
        // Tabs stay disabled until removeLoadingModal is called, so every path that calls
        // loadingModal relies on that later call to make the tabs usable again.
        disableAllTabs();
    }

    /**
     * Calling this with no modal shown does nothing, so the tabs are re-enabled only when a modal
     * was actually removed.
     */
    void removeLoadingModal() {
        if (loadingModal != null) {
            loadingModal.remove();
            loadingModal = null;
            enableAllTabs();
        }
    }

    /**
     * Each button is null-checked because a tab button may not have been created for the current
     * view.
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
     * Mirrors disableAllTabs and skips tab buttons that are still null.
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

    private VisTable getAccountContentTable() {
        final VisTable root = new VisTable();
        updateNavigationTableForAccount();
        // The shared content table is reused in this layout and given a fixed 780 by 440 size.
        root.add(content).top().width(780.0F).height(440.0F).row();
        return root;
    }

    private VisTable getWishlistContentTable() {
        final VisTable root = new VisTable();
        final VisTable searchBarTable = getWishlistSearchBarTable();
        updateNavigationTableForWishlist();
        // The search bar sits above the same 780 wide content area that the account view uses.
        root.add(searchBarTable).expandY().top().height(32.0f).width(780.0F).center().row();
        root.add(content).top().width(780.0F).height(440.0F).row();
        return root;
    }

    private VisTable getWishlistSearchBarTable() {
        final VisTable root = new VisTable();
        final boolean isMyWishlists = currentCategory == TradeHouseCategory.WISHLIST_MY;

        // The field is rebuilt each time the bar is built and refilled from wishlistSearchTerm, so
        // the term survives the bar being rebuilt.
        wishlistSearchField = new VisTextField("", textFieldStyle);
        wishlistSearchField.setMessageText(LOCALE_SERVICE.get("wishlist_search_placeholder"));
        wishlistSearchField.clearText();
        wishlistSearchField.setText(wishlistSearchTerm);
        wishlistSearchField.setDisabled(isMyWishlists);
        wishlistSearchButton = V2UI.createV2UITextButton(LocaleService.COMMON.get("search"),
                isMyWishlists ? DialogColors.INSTANCE.getTEXT_SECONDARY() : Color.WHITE,
                14, "assets/ui/font/Tauri-Regular.ttf");
        wishlistSearchButton.setDisabled(isMyWishlists);

        // On the "my wishlists" tab no listener is attached at all, so the button stays inert even
        // if it is enabled again later.
        if (!isMyWishlists) {
            wishlistSearchButton.addListener(new ChangeListener() {
                @Override
                public void changed(final ChangeEvent event, final Actor actor) {
                    // The trimmed text is stored and the page is reset to 0 on both page counters,
                    // so a new search always starts from the first page.
                    wishlistSearchTerm = wishlistSearchField.getText().trim();
                    currentWishlistPage = 0;
                    currentPageNumber.set(0);
                    sendWishlistSearchRequest(0);
                }
            });
        }

        wishlistFilterButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("filter"),
                isMyWishlists ? DialogColors.INSTANCE.getTEXT_SECONDARY() : Color.WHITE,
                14, "assets/ui/font/Tauri-Regular.ttf");
        wishlistFilterButton.setDisabled(isMyWishlists);

        // As with the search button, the filter gets no listener on "my wishlists".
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
     * The dialog opens with the current filter values, and either its apply callback or its reset
     * callback starts a new search.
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
                        // A blank or whitespace-only owner or category is stored as null, so it is
                        // not sent as an empty filter value.
                        wishlistOwnerFilter = owner != null && !owner.trim().isEmpty() ? owner : null;
                        wishlistOnlyFulfillable = onlyFulfillable;
                        wishlistItemCategory = itemCategory != null && !itemCategory.trim().isEmpty() ? itemCategory : null;
                        wishlistSortBy = sortBy;
                        // Changing filters makes the old page index meaningless, so both page
                        // counters return to 0 before the request.
                        currentWishlistPage = 0;
                        currentPageNumber.set(0);
                        sendWishlistSearchRequest(0);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Reset clears every filter and the search text, and restores sorting to
                        // price descending, before searching again from page 0.
                        wishlistMinPrice = null;
                        wishlistMaxPrice = null;
                        wishlistMinQuantity = null;
                        wishlistMaxQuantity = null;
                        wishlistOwnerFilter = null;
                        wishlistOnlyFulfillable = false;
                        wishlistItemCategory = null;
                        wishlistSortBy = NetworkProtocolV2.NetworkMessageV2.WishlistSortBy.WISHLIST_PRICE_DESC;
                        wishlistSearchTerm = "";
                        // The visible field is cleared as well, because a later search would
                        // otherwise read the old text back into wishlistSearchTerm.
                        wishlistSearchField.setText("");
                        currentWishlistPage = 0;
                        currentPageNumber.set(0);
                        sendWishlistSearchRequest(0);
                        return Unit.INSTANCE;
                    }
                }
        );

        stage.addActor(filterDialog);
    }

    /**
     * Updates the enabled/disabled state and color of the wishlist search bar based on the current tab.
     * Disables the search field and buttons and clears the search term when viewing "my wishlists".
     */
    private void updateWishlistSearchBarState() {
        // The widgets exist only after the search bar has been built, so this does nothing until
        // then.
        if (wishlistSearchField != null && wishlistFilterButton != null && wishlistSearchButton != null) {
            final boolean isMyWishlists = currentCategory == TradeHouseCategory.WISHLIST_MY;

            wishlistSearchField.setDisabled(isMyWishlists);
            if (isMyWishlists) {
                // Clearing the term here also means a later switch back to the searchable tabs
                // starts with no search term.
                wishlistSearchField.setText("");
                wishlistSearchTerm = "";
            }

            wishlistSearchButton.setDisabled(isMyWishlists);
            wishlistSearchButton.setColor(isMyWishlists ? DialogColors.INSTANCE.getTEXT_SECONDARY() : Color.WHITE);

            wishlistFilterButton.setDisabled(isMyWishlists);
            wishlistFilterButton.setColor(isMyWishlists ? DialogColors.INSTANCE.getTEXT_SECONDARY() : Color.WHITE);
        }
    }
}
