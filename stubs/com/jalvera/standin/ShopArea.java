/*
 * Stand-in for the game server's shops (the server is not part of this project): the mart (buy
 * with money), the seller (sell from the bag for money), the currency shop (buy with an item of
 * the bag) and the donator shop ("/donate", buy with the player's donator tokens), each stocked
 * from economy/economy.csv. Donator tokens are a paid currency: the stand-in grants none, so they
 * stay 0 unless something sets them.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShopArea {
    private final World world;
    private final Map<Integer, Integer> mart = prices("mart");
    private final Map<Integer, Integer> seller = prices("seller");
    private final Map<Integer, Integer> currencyShop = prices("currency");
    private final int currencyItem = EconomyData.row("currency_shop")[0];
    private final Map<Integer, Integer> donatorShop = prices("donator");
    /** Donator tokens by player id. */
    private final Map<Integer, Integer> tokens = new HashMap<>();

    ShopArea(World world) {
        this.world = world;
        world.onNpc(Npcs.MART, this::openMart);
        world.on(Type.Mart_Item_Pur_Req_mess, this::buy);
        world.onNpc(Npcs.SELLER, this::openSeller);
        world.on(Type.Item_Sell_Req_Mess, this::sell);
        world.onNpc(Npcs.CURRENCY_SHOP, this::openCurrencyShop);
        world.on(Type.Item_Curr_Shop_Item_Purch_Req_Mess, this::buyWithCurrency);
        world.onCommand("donate", (player, args) -> openDonatorShop(player));
        world.on(Type.Don_Item_Pur_Req_Mess, this::buyWithTokens);
        world.onLoginMessage((player, login) -> login.setDonatorTokens(tokens.getOrDefault(player.id, 0)));
    }

    private static Map<Integer, Integer> prices(String kind) {
        Map<Integer, Integer> prices = new LinkedHashMap<>();
        EconomyData.rows(kind).forEach(row -> prices.put(row[0], row[1]));
        return prices;
    }

    private void openMart(Player player) {
        NetworkMessage.MartInitMessage.Builder init = NetworkMessage.MartInitMessage.newBuilder().setMartId((int) Npcs.MART);
        mart.forEach((item, price) -> init.addMartItems(NetworkMessage.MartItem.newBuilder().setItemId(item).setPrice(price)));
        world.send(player, World.message(Type.Mart_Init_Mess).setMartInitMessage(init));
    }

    /** Each line is bought at its listed price while the money lasts; the rest is refused. */
    private void buy(Player player, NetworkMessage message) {
        NetworkMessage.ItemPurchaseRequestReplyMessage.Builder reply = NetworkMessage.ItemPurchaseRequestReplyMessage.newBuilder();
        for (NetworkMessage.ItemMessage line : message.getItemPurchaseRequestMessage().getRequestedItemsList()) {
            Integer price = mart.get(line.getItemId());
            long cost = price == null ? Long.MAX_VALUE : (long) price * line.getQuantity();
            boolean bought = line.getQuantity() > 0 && cost <= player.money;
            if (bought) {
                player.money -= (int) cost;
                player.addItem(line.getItemId(), line.getQuantity());
            }
            reply.addMartItemPurchaseResultMessage(NetworkMessage.MartItemPurchaseResultMessage.newBuilder()
                    .setItemMessage(line).setSuccess(bought));
        }
        world.send(player, World.message(Type.Mart_Item_Pur_Rep_Mess)
                .setItemPurchaseRequestReplyMessage(reply.setPlayerMoney(player.money)));
    }

    private void openSeller(Player player) {
        NetworkMessage.BuyerNpcInfo.Builder info = NetworkMessage.BuyerNpcInfo.newBuilder();
        seller.forEach((item, price) -> info.addSellableItems(NetworkMessage.ValidSellableItem.newBuilder().setItemId(item).setPrice(price)));
        world.send(player, World.message(Type.Buyer_NPC_Info_Mess).setBuyerNpcInfo(info));
    }

    /** All or nothing: every line must be bought by the seller and be in the bag. */
    private void sell(Player player, NetworkMessage message) {
        List<NetworkMessage.ItemToSell> lines = message.getSellItemRequestMessage().getItemsList();
        boolean approved = !lines.isEmpty() && lines.stream().allMatch(line -> seller.containsKey(line.getItemId())
                && line.getQuantity() > 0 && player.bag.getOrDefault(line.getItemId(), 0) >= line.getQuantity());
        int made = 0;
        if (approved) {
            for (NetworkMessage.ItemToSell line : lines) {
                made += seller.get(line.getItemId()) * line.getQuantity();
                player.addItem(line.getItemId(), -line.getQuantity());
                sendQuantity(player, line.getItemId());
            }
            player.money += made;
            world.send(player, World.message(Type.Cash_Rec_Mess)
                    .setCashReceivedMessage(NetworkMessage.CashReceivedMessage.newBuilder().setCash(made)));
        }
        world.send(player, World.message(Type.Item_Sell_Req_Res_Mess).setSellItemRequestResponse(
                NetworkMessage.SellItemRequestResponse.newBuilder().setApproved(approved).setMoneyMade(made)));
    }

    private void openCurrencyShop(Player player) {
        NetworkMessage.MultiCurrencyShopInitMessage.Builder init = NetworkMessage.MultiCurrencyShopInitMessage.newBuilder()
                .setCurrencyItemId(currencyItem)
                .setMapId(player.mapId)
                .setNpcId((int) Npcs.CURRENCY_SHOP)
                .setShopname(Npcs.of(player.mapId).get(Npcs.CURRENCY_SHOP).getAttribute("name"))
                .setTotalInPlayerBag(player.bag.getOrDefault(currencyItem, 0));
        currencyShop.forEach((item, cost) -> init.addItems(NetworkMessage.CurrencyShopItem.newBuilder().setItemId(item).setCost(cost)));
        world.send(player, World.message(Type.MultiCurrencyShopInitMess).setMultiCurrencyShopInitMessage(init));
    }

    /** All or nothing: every line must be stocked and the currency items in the bag must cover the total. */
    private void buyWithCurrency(Player player, NetworkMessage message) {
        List<NetworkMessage.ItemMessage> lines = message.getItemCurrencyShopItemPurchaseRequesMessage().getItemMessageList();
        long cost = 0;
        for (NetworkMessage.ItemMessage line : lines) {
            Integer price = currencyShop.get(line.getItemId());
            cost += price == null || line.getQuantity() <= 0 ? Integer.MAX_VALUE : (long) price * line.getQuantity();
        }
        if (lines.isEmpty() || cost > player.bag.getOrDefault(currencyItem, 0)) {
            world.send(player, World.message(Type.Item_Curr_Shop_Clos_Mess).setItemCurrencyShopCloseMessage(
                    NetworkMessage.ItemCurrencyShopCloseMessage.newBuilder().setError("The bag does not hold enough to pay")));
            return;
        }
        player.addItem(currencyItem, (int) -cost);
        sendQuantity(player, currencyItem);
        for (NetworkMessage.ItemMessage line : lines) {
            player.addItem(line.getItemId(), line.getQuantity());
            world.send(player, World.message(Type.Item_Rec_Mess)
                    .setItemRecievedMessage(NetworkMessage.ItemRecievedMessage.newBuilder().setItemMessage(line)));
        }
        world.send(player, World.message(Type.Item_Curr_Shop_Sess_Complete_Message));
    }

    private void openDonatorShop(Player player) {
        NetworkMessage.DonatorShopInitMessage.Builder init = NetworkMessage.DonatorShopInitMessage.newBuilder();
        donatorShop.forEach((item, cost) -> init.addDonatorItems(NetworkMessage.DonatorItem.newBuilder().setId(item).setCost(cost)));
        world.send(player, World.message(Type.Don_Shop_Ini_Mess).setDonatorShopInitMessage(init));
    }

    private void buyWithTokens(Player player, NetworkMessage message) {
        NetworkMessage.DonatorItemPurchaseRequestMessage request = message.getDonatorItemPurchaseRequestMessage();
        Integer price = donatorShop.get(request.getId());
        int owned = tokens.getOrDefault(player.id, 0);
        NetworkMessage.DonatorItemPurchaseResponseMessage.Builder reply = NetworkMessage.DonatorItemPurchaseResponseMessage.newBuilder();
        if (price == null || request.getQuantity() <= 0) {
            reply.setSuccess(false).setErrorCode("This item is not sold here");
        } else if ((long) price * request.getQuantity() > owned) {
            reply.setSuccess(false).setErrorCode("Not enough donator tokens");
        } else {
            int cost = price * request.getQuantity();
            tokens.put(player.id, owned - cost);
            player.addItem(request.getId(), request.getQuantity());
            world.send(player, World.message(Type.Donator_Token_Rem_Mess).setDonatorTokensRemovalMessage(
                    NetworkMessage.DonatorTokensRemovalMessage.newBuilder().setTokensToRemove(cost).setUpdatedDonatorTokens(owned - cost)));
            world.send(player, World.message(Type.Item_Rec_Mess).setItemRecievedMessage(NetworkMessage.ItemRecievedMessage.newBuilder()
                    .setItemMessage(NetworkMessage.ItemMessage.newBuilder().setItemId(request.getId()).setQuantity(request.getQuantity()))));
            reply.setSuccess(true);
        }
        world.send(player, World.message(Type.Donator_Item_Purch_Req_Res_Mess).setDonatorItemPurchaseResponseMessage(reply));
    }

    /** Tells the client the bag's new count of that item. */
    private void sendQuantity(Player player, int itemId) {
        world.send(player, World.message(Type.Item_Qua_Chang_Mess).setItemQuantityChangeMessage(NetworkMessage.ItemQuantityChangeMessage.newBuilder()
                .setItemMessage(NetworkMessage.ItemMessage.newBuilder().setItemId(itemId).setQuantity(player.bag.getOrDefault(itemId, 0)))));
    }
}
