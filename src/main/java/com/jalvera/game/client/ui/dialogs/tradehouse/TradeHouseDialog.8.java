package com.jalvera.game.client.ui.dialogs.tradehouse;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.tradehouse.WishlistActionType;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.util.V2UI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the trade house account tabs: the sell history, the buyer's wishlist history and the
 * seller's fulfilled wishlist history. Each tab is a header row, a 760-wide scroll pane 340 high,
 * and a summary box under it.
 */
public class TradeHouseDialog {

    private static final LocaleService LOCALE_SERVICE = LocaleService.of("tradehouse");
    /**
     * Groups thousands with the locale's separator, so 1234567 shows as "1,234,567" where the
     * separator is a comma. The pattern has no decimal places, so fractions are rounded away.
     * DecimalFormat is not thread-safe, so this shared instance should only be used from the UI
     * thread.
     */
    private static final DecimalFormat MONEY_FORMATTER = new DecimalFormat("#,###");


    /**
     * Clears dataRoot and fills it again from a sell-history response, then returns the same
     * table. The other two builders return a new table instead.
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
        // These counters are only changed inside this method's loop. A plain int would work the
        // same way.
        AtomicInteger totalPokemonSold = new AtomicInteger();
        AtomicInteger totalItemSold = new AtomicInteger();
        // Stays null when the history is empty. In that case the "most expensive" summary row is
        // left out.
        NetworkProtocol.NetworkMessage.TradeHouseHistory mostProfitableData = null;
        // Sums getItemCost() once per entry and does not multiply by quantity. It stays 0 for an
        // empty history.
        int totalIncome = 0;

        for (NetworkProtocol.NetworkMessage.TradeHouseHistory log : msg.getSellHistoryList()) {
            VisTable rowTable = new VisTable();
            rowTable.pad(6);


            VisLabel dateLabel = V2UI.getLabel(DateTimeProvider.formatToClientDate(log.getDate()), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            rowTable.add(dateLabel).width(110).left().padRight(8);


            // Pokémon names are checked before item names, so a name known to both is counted as a
            // Pokémon. Each Pokémon entry counts as one sale whatever its quantity. Item entries
            // add their quantity, so 3 sales of x5 add 15.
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
                // An empty cell keeps the 40-wide icon column, so later columns stay lined up with
                // the header. A name that is neither a known Pokémon nor a known item still counts
                // toward items sold.
                rowTable.add().width(40).padRight(4);
                totalItemSold.addAndGet(log.getQuantity());
            }


            VisLabel itemLabel = V2UI.getLabel(log.getItemName(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getVALUE());
            itemLabel.setEllipsis(true);
            rowTable.add(itemLabel).width(180).left().padRight(8);

            // Unlike the wishlist tabs, this price is not passed through MONEY_FORMATTER, so it
            // shows without thousands separators.
            VisLabel priceLabel = V2UI.getLabel(log.getItemCost()+" F", 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getINFO_GREEN());
            rowTable.add(priceLabel).width(90).right().padRight(8);


            VisLabel quantityLabel = V2UI.getLabel("x"+log.getQuantity(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            rowTable.add(quantityLabel).width(70).center().padRight(8);

            VisLabel buyerLabel = V2UI.getLabel(log.getBuyer(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getUSER_NAME());
            rowTable.add(buyerLabel).width(120).center();

            contentTable.add(rowTable).width(760).padBottom(2).row();

            totalIncome+=log.getItemCost();
            // The strict > keeps the earliest entry when several share the top cost.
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
        // Counts the summary rows added, three plus one when a top sale exists. Nothing in this
        // method reads it afterward.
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
     * Builds the buyer's wishlist tab. It shows one summary card per wishlist, followed by that
     * wishlist's log rows, then the buyer totals from stats. stats must not be null here, because
     * it is read without a check. currentPage and totalPages are not read in this method.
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

        // When logs is empty, only the empty-state label goes in the scroll pane, but the summary
        // box is still built from stats.
        if (logs.isEmpty()) {
            VisLabel emptyLabel = V2UI.getLabel(LOCALE_SERVICE.get("no_wishlist_history"), 14, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
            contentTable.add(emptyLabel).top().pad(20).top();
        }
        else {
            // Group log entries by wishlist, keeping their original order
            Map<Long, List<ClientWishlistLogData>> groupedLogs = new LinkedHashMap<>();
            for (ClientWishlistLogData log : logs) {
                Long wishlistId = log.getWishlistId();
                List<ClientWishlistLogData> group = groupedLogs.get(wishlistId);
                if (group == null) {
                    group = new ArrayList<>();
                    groupedLogs.put(wishlistId, group);
                }
                group.add(log);
            }

            boolean firstGroup = true;
            for (List<ClientWishlistLogData> wishlistLogs : groupedLogs.values()) {
                // A separator goes between groups and never before the first one, so the list does
                // not start with a line.
                if (!firstGroup) {
                    V2UI.INSTANCE.add2PixelSeparator(contentTable, false);
                }
                firstGroup = false;

                ClientWishlistLogData creationLog = null;
                for (ClientWishlistLogData l : wishlistLogs) {
                    // The summary card takes its item, quantity and price from the CREATED entry.
                    // If no CREATED entry is present on this page, the first entry of the group is
                    // used instead.
                    if (l.getActionType() == WishlistActionType.CREATED) {
                        creationLog = l;
                        break;
                    }
                }
                // Every group holds at least one entry, so this fallback always finds one and
                // creationLog is never null below.
                if (creationLog == null && !wishlistLogs.isEmpty()) {
                    creationLog = wishlistLogs.get(0);
                }

                if (creationLog != null) {
                    VisTable summaryRow = new VisTable();
                    summaryRow.pad(6);
                    summaryRow.setBackground(V2UI.getCardBackground());

                    // The status comes from the whole group, while the item, quantity and price
                    // come from the creation entry alone.
                    WishlistActionType finalStatusEnum = getWishlistFinalStatusEnum(wishlistLogs);
                    String statusText = getWishlistStatusText(finalStatusEnum);
                    Color statusColor = getWishlistStatusColorByEnum(finalStatusEnum);

                    int quantity = creationLog.getQuantity();
                    int price = creationLog.getTotalPrice();

                    // The summary card uses a larger, different font and is tinted with the status
                    // color, which sets it apart from the detail rows under it.
                    VisLabel summaryLabel = V2UI.getLabel(LOCALE_SERVICE.get("wishlist_summary", creationLog.getItemName(), quantity, MONEY_FORMATTER.format(price), statusText), 16, "assets/ui/font/toxigenesis.ttf", statusColor);
                    summaryRow.add(summaryLabel).left().expandX();

                    contentTable.add(summaryRow).width(760).padBottom(2).top().row();

                    V2UI.INSTANCE.add2PixelSeparator(contentTable, false);
                }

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

                    // Here the icon is looked up by item id, and only a null result leaves the
                    // slot empty. The sell-history tab looks icons up by name instead.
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

                    String detailText = "";
                    Color detailColor = DialogColors.INSTANCE.getTEXT_SECONDARY();

                    // A fulfillment with a known seller shows the seller's name. Otherwise, a
                    // positive refund shows as "+amount F". If neither applies, the column is left
                    // blank but keeps its width.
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

        VisScrollPane scrollPane = createAccountScrollPane(contentTable);
        historyTable.add(scrollPane).width(760).height(340).row();

        historyTable.add().height(8).row();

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
     * Builds the seller's tab of wishlists they fulfilled, one row per log entry with no grouping.
     * A null stats leaves the summary box empty. currentPage and totalPages are not read in this
     * method.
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

                // The price column shows the price per unit, and the buyer column adds the total
                // in brackets. For example, 50 per unit at x4 shows "50 F" and "Buyer (200 F)".
                String priceText = log.getPricePerUnit() + " F";
                VisLabel priceLabel = V2UI.getLabel(priceText, 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getINFO_GREEN());
                rowTable.add(priceLabel).width(90).right().padRight(8);

                VisLabel quantityLabel = V2UI.getLabel("x" + log.getQuantity(), 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getTEXT_SECONDARY());
                rowTable.add(quantityLabel).width(70).center().padRight(8);

                String buyerText = log.getBuyerName() + " (" + log.getTotalPrice() + " F)";
                VisLabel buyerLabel = V2UI.getLabel(buyerText, 12, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INSTANCE.getUSER_NAME());
                buyerLabel.setEllipsis(true);
                // This column is 216 wide, wider than the 120 buyer column in sell history, so the
                // name and the bracketed total both fit before the ellipsis cuts in.
                rowTable.add(buyerLabel).width(216).center();

                contentTable.add(rowTable).width(760).top().padBottom(2).row();
            }
        }

        VisScrollPane scrollPane = createAccountScrollPane(contentTable);
        historyTable.add(scrollPane).width(760).height(340).row();

        historyTable.add().height(8).row();

        VisTable summaryTable = createAccountSummaryBox();

        if (stats != null) {
            addSummaryRow(summaryTable, "total_fulfilled", String.valueOf(stats.getTotalFulfilled()), DialogColors.INSTANCE.getVALUE());
            addSummaryRow(summaryTable, "items_sold", String.valueOf(stats.getTotalItemsSold()), DialogColors.INSTANCE.getVALUE());
            addSummaryRow(summaryTable, "total_earned", MONEY_FORMATTER.format(stats.getTotalMoneyEarned()) + " F", DialogColors.INSTANCE.getSUCCESS());
            // The most profitable sale row is added only when stats says one exists. This avoids a
            // row with an empty name or a zero price.
            if (stats.hasMostProfitableSale()) {
                addSummaryRow(summaryTable, "most_profitable_sale", stats.getMostProfitableItemName() + " (" + stats.getMostProfitableItemPrice() + " F)", DialogColors.INSTANCE.getHIGHLIGHT());
            }
        }

        historyTable.add(summaryTable).width(600).center().row();

        dataRoot.add(historyTable).expand().fill();

        return dataRoot;
    }

    /**
     * Maps a wishlist action to its row color. Full and partial fulfillment share one color, and
     * so do cancel and expire. Any other value, DELETED_AFTER_FULFILLED included, gets the
     * secondary text color. A null actionType throws NullPointerException at the switch.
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
     * Maps a wishlist action to its localized label. An action not listed here falls back to the
     * raw enum name, so a newly added type still shows text instead of an empty label.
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
}
