package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.V2UI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TradeHouseDialog {

    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");

    // Order map used for sorting
    private static final Map<NetworkProtocol.NetworkMessage.TradeHouseSortOrder, OrderBy> ORDER_BY_MAP = new LinkedHashMap<>();

    private NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage cachedHistoryMessage;
    private NetworkProtocol.NetworkMessage.ItemSearchParameter currentItemSearchParameters;
    private NetworkProtocol.NetworkMessage.PokemonSearchParameters currentPokemonSearchParameter;
    private VisTable content;
    private final AtomicInteger currentPageNumber;
    private final List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters;
    private TradeHouseCategory currentCategory;
    private boolean isHistoryCacheValid;

    /**
     * Data class for sorting options.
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
     * Adds a minimum-IV filter for one stat only when the spinner is above zero, so zero means "no
     * filter" rather than "minimum 0". The stat is keyed by its enum ordinal, so StatType order
     * must stay stable.
     */
    private void setIvFilerValues(NetworkProtocol.NetworkMessage.PokemonSearchParameters.Builder pokemonSearchParameters,
                                  IntSpinnerModel model, StatType statType) {
        if (model.getValue() > 0) {
            pokemonSearchParameters.addIvFilters(NetworkProtocol.NetworkMessage.IVFilters.newBuilder()
                    .setType(statType.ordinal())
                    .setMinimumIVs(model.getValue())
                    .build());
        }
    }

    /**
     * Returns the stored minimum for the stat, or 0 when no filter exists, which matches the "no
     * filter" meaning used when the filters are built.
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
     * Builds the item filter popup. The selections start from the current search parameters and
     * sorters, and Apply replaces both before reloading the first page.
     */
    private VisTable getItemFilterTable(PBOWindow window) {
        VisTable root = new VisTable();
        root.pad(4);

        // Category select box
        Array<String> categories = new Array<>();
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
        // The ordinal is read before hasCategory is checked, but it is only used to index
        // ItemType.values() when a category was set; the select box items come from
        // ItemType.getType(), so setSelected matches an entry.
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
                // A stored LEVEL sorter has no entry in the sort box, so it is dropped here,
                // leaving the box at its default selection; the next Apply rebuilds the sorter
                // list from the boxes anyway.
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
                // The order box only matters when a sort category is chosen; "None" disables it so
                // the disabled state matches what Apply will send.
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

        apply.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                sorters.clear();

                String selected = sortCategorySelectBox.getSelected();
                // The order is read even when "None" is selected; it is only used once a sort
                // category other than "None" is chosen.
                NetworkProtocol.NetworkMessage.TradeHouseSortOrder order = orderBySelectBox.getSelected().type;

                if (!selected.equalsIgnoreCase("None")) {
                    NetworkProtocol.NetworkMessage.TradeHouseSortingType type;
                    if (selected.equalsIgnoreCase("Price")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.COST;
                    } else if (selected.equalsIgnoreCase("Name")) {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.NAME;
                    } else {
                        type = NetworkProtocol.NetworkMessage.TradeHouseSortingType.DATE;
                    }

                    sorters.add(NetworkProtocol.NetworkMessage.TradeHouseEntitySorter.newBuilder()
                            .setType(type)
                            .setTradeHouseSortOrder(order)
                            .build());
                }

                // "All" is the only entry not produced by ItemType.getType(); any other label is
                // resolved back through ItemType.getValueFromString and sent as its ordinal, so
                // the same ordering must hold on both ends.
                String category = itemCategorySelectBox.getSelected().trim();
                if (category.trim().equalsIgnoreCase("All".trim())) {
                    // An empty parameter message leaves the category unset, which the setup above
                    // reads back through hasCategory as "All".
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
                // The page is reset before refreshing because a new filter or sort can shrink the
                // result set below the previously shown page.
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
     * The response is always cached and marked valid, even when the account view is not shown, so
     * switching to a history tab later can reuse it without another request.
     */
    public void updateContentWithTradeHouseHistory(NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage message) {
        removeLoadingModal();
        cachedHistoryMessage = message;
        isHistoryCacheValid = true;

        // Only redraw when an account view is currently shown
        if (!currentCategory.isAccount()) {
            return;
        }

        content.clear();
        VisTable historyContent = new VisTable();
        // Account categories other than buy and sell history fall through with an empty table.
        if (currentCategory == TradeHouseCategory.ACCOUNT_BUY_HISTORY) {
            historyContent = populateWithBuyHistory(message, new VisTable());
        } else if (currentCategory == TradeHouseCategory.ACCOUNT_SELL_HISTORY) {
            historyContent = populateWithSellHistory(message, new VisTable());
        }
        content.add(historyContent).expand().fill();
    }

    /**
     * Rebuilds the buy history table into dataRoot and returns it. Pokémon count one per row,
     * while items count their quantity; for example, rows of 3 potions and 1 Pokémon give 3 items
     * and 1 Pokémon.
     */
    private VisTable populateWithBuyHistory(NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage message,
                                            VisTable dataRoot) {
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
        NetworkProtocol.NetworkMessage.TradeHouseHistory mostExpensiveData = null;
        int totalMoneySpent = 0;

        for (NetworkProtocol.NetworkMessage.TradeHouseHistory tradeLogData : message.getBuyHistoryList()) {
            VisTable rowTable = new VisTable();
            rowTable.pad(6);

            VisLabel dateLabel = V2UI.getLabel(DateTimeProvider.formatToClientDate(tradeLogData.getDate()), 12,
                    "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            rowTable.add(dateLabel).width(110).left().padRight(8);

            // Icon column: pokemon icon, item icon or an empty cell
            if (PokemonUIUtils.hasDataForPokemonName(tradeLogData.getItemName())) {
                TextureRegionDrawable icon = PokemonUIUtils.getPokemonIcon(tradeLogData.getItemName(),
                        tradeLogData.getIsPokemonShiny(), tradeLogData.getIsPokemonAlpha());
                rowTable.add(new Container<>(new VisImage(icon))).width(40).padRight(4);
                pokemonBought.incrementAndGet();
            } else if (ItemUIUtils.hasDataForItemName(tradeLogData.getItemName())) {
                TextureAtlas.AtlasRegion icon = ItemUIUtils.getItemIcon(tradeLogData.getItemName());
                rowTable.add(new Container<>(new VisImage(icon))).width(40).padRight(4);
                itemBought.addAndGet(tradeLogData.getQuantity());
            } else {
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

            // Totals add the per-row cost once, regardless of quantity. For example, a row of x5
            // at 200 F adds 200 F to the total. The sum is an int and is not guarded against
            // overflow.
            totalMoneySpent += tradeLogData.getItemCost();
            // The strict comparison keeps the earliest row on equal costs; null stays only when
            // the history is empty, and in that case the most-expensive line is skipped.
            if (mostExpensiveData == null || tradeLogData.getItemCost() > mostExpensiveData.getItemCost()) {
                mostExpensiveData = tradeLogData;
            }
        }

        VisScrollPane scrollPane = createAccountScrollPane(contentTable);
        historyTable.add(scrollPane).width(760).height(340).row();
        historyTable.add().height(8).row();

        // Summary of the buy history
        VisTable summaryTable = createAccountSummaryBox();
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

}
