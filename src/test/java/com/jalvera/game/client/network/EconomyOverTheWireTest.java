/*
 * Checks the economy flows end to end: each test starts a StandInServer on a free port, logs a
 * client in through StandInTestSupport, sends requests built by MessageFactory and checks the
 * replies that next(Type) reads back, in the order the server sends them. Most tests put the
 * player on the tile straight above an NPC, so a DOWN NPC check opens that NPC's mart, shop, bank,
 * PC or casino. Each test replaces the server field and stopServer stops it after the test. The
 * static message queue is emptied before every test, so messages left over from an earlier test
 * are not in it.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.tradehouse.TradeHouseCardFactory;
import com.jalvera.standin.StandInServer;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The shops, the trade house, the PC box, the bank and the casino answer the client's own requests
 * (MessageFactory, DefaultNetworkService, NetworkHandler) from the stand-in server, changing the
 * player's money, bag, party and boxes; a player starts on the tile above the NPC it talks to.
 */
class EconomyOverTheWireTest {
    /**
     * One factory serves every test, because the tests only call its message builders.
     */
    private static final MessageFactory MESSAGE_FACTORY = new MessageFactory();
    /** The role NPCs' ids, as the stand-in places them on map 1. */
    private static final long MART = 2;
    private static final long SELLER = 3;
    private static final long CURRENCY_SHOP = 4;
    private static final long PC = 5;
    private static final long BANK = 6;
    private static final long CASINO = 7;

    /**
     * Loaded once for the class by setUp and never changed afterwards. Each test either uses it as
     * it is or derives its own start tile from it with startingAt.
     */
    private static Properties settings;
    /**
     * Every test must call start, directly or through startAbove and startAt, before it ends,
     * because stopServer calls stop on this field.
     */
    private StandInServer server;
    /**
     * The port the server actually bound. start asks for port 0 and keeps the value that
     * server.start returns.
     */
    private int port;

    @BeforeAll
    static void loadSettings() throws Exception {
        settings = setUp();
    }

    @BeforeEach
    void clearQueue() {
        // NETWORK_MESSAGES is static and outlives each test, so emptying it first keeps a previous
        // test's messages out of this one.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @Test
    void martSellsAtTheListedPrice() throws Exception {
        startAbove(MART);
        Client client = logIn("buyer");
        NetworkMessage.LoginSuccessMessage login = client.login();
        // The player stands above the mart, so facing DOWN makes the NPC check reach it. The first
        // item the mart lists is the one bought.
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        NetworkMessage.MartItem item = next(Type.Mart_Init_Mess).getMartInitMessage().getMartItems(0);

        // Buys two of that item from the mart whose id is passed. The expected money is the login
        // money minus twice the price, for example 3000 − 2 × 200 = 2600.
        client.send(MESSAGE_FACTORY.getItemPurchaseRequestMessage(List.of(NetworkMessage.ItemMessage.newBuilder()
                .setItemId(item.getItemId()).setQuantity(2).build()), (int) MART));

        NetworkMessage.ItemPurchaseRequestReplyMessage reply = next(Type.Mart_Item_Pur_Rep_Mess).getItemPurchaseRequestReplyMessage();
        assertTrue(reply.getMartItemPurchaseResultMessage(0).getSuccess());
        assertEquals(login.getMoney() - 2 * item.getPrice(), reply.getPlayerMoney());
        client.disconnect();
    }

    @Test
    void sellerPaysTheListedPriceForWhatTheMartSold() throws Exception {
        // The mart and the seller stand two tiles apart in a row; the player stands between them.
        int[] mart = npcTile(MART);
        // Uses the midpoint of the two NPCs' x on the mart's row. For example, a mart at x 4 and a
        // seller at x 6 put the player at x 5, so RIGHT faces the seller and LEFT faces the mart.
        startAt((mart[0] + npcTile(SELLER)[0]) / 2, mart[1]);
        Client client = logIn("seller");
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.RIGHT));
        List<NetworkMessage.ValidSellableItem> sellable = next(Type.Buyer_NPC_Info_Mess).getBuyerNpcInfo().getSellableItemsList();
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.LEFT));
        List<NetworkMessage.MartItem> sold = next(Type.Mart_Init_Mess).getMartInitMessage().getMartItemsList();
        // Picks the first item the seller accepts that the mart also sells, so the test can buy it
        // before selling it. orElseThrow fails the test if the two lists share no item.
        NetworkMessage.ValidSellableItem item = sellable.stream()
                .filter(wanted -> sold.stream().anyMatch(martItem -> martItem.getItemId() == wanted.getItemId())).findFirst().orElseThrow();
        client.send(MESSAGE_FACTORY.getItemPurchaseRequestMessage(List.of(NetworkMessage.ItemMessage.newBuilder()
                .setItemId(item.getItemId()).setQuantity(1).build()), (int) MART));
        // The purchase reply is read only to get past it; its content is not checked here.
        next(Type.Mart_Item_Pur_Rep_Mess);

        client.send(MESSAGE_FACTORY.getItemSellRequestMessage(List.of(NetworkMessage.ItemToSell.newBuilder()
                .setItemId(item.getItemId()).setQuantity(1).build())));

        // Selling the single bought item must leave a quantity of 0. Then the test expects cash
        // equal to the seller's listed price and an approved response with the same money made,
        // read in that order.
        assertEquals(0, next(Type.Item_Qua_Chang_Mess).getItemQuantityChangeMessage().getItemMessage().getQuantity());
        assertEquals(item.getPrice(), next(Type.Cash_Rec_Mess).getCashReceivedMessage().getCash());
        NetworkMessage.SellItemRequestResponse response = next(Type.Item_Sell_Req_Res_Mess).getSellItemRequestResponse();
        assertTrue(response.getApproved());
        assertEquals(item.getPrice(), response.getMoneyMade());
        client.disconnect();
    }

    @Test
    void currencyShopRefusesWhatTheBagCannotPay() throws Exception {
        startAbove(CURRENCY_SHOP);
        Client client = logIn("collector");
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        NetworkMessage.MultiCurrencyShopInitMessage shop = next(Type.MultiCurrencyShopInitMess).getMultiCurrencyShopInitMessage();
        NetworkMessage.CurrencyShopItem item = shop.getItems(0);
        // Asks for one more than the bag can pay for, using integer division. For example, 50 in
        // the bag at a cost of 20 gives 50 / 20 + 1 = 3, which costs 60.
        int quantity = shop.getTotalInPlayerBag() / item.getCost() + 1;

        client.send(MESSAGE_FACTORY.getItemPurchaseRequestMessage(List.of(NetworkMessage.ItemMessage.newBuilder()
                .setItemId(item.getItemId()).setQuantity(quantity).build()), shop.getNpcId(), shop.getMapId()));
        // The refused purchase is answered by the shop closing. Opening it again with the same
        // check must show the bag's total unchanged.
        next(Type.Item_Curr_Shop_Clos_Mess);
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));

        assertEquals(shop.getTotalInPlayerBag(), next(Type.MultiCurrencyShopInitMess).getMultiCurrencyShopInitMessage().getTotalInPlayerBag());
        client.disconnect();
    }

    @Test
    void donatorShopRefusesWithoutTokens() throws Exception {
        // No NPC tile is needed, because the DONATE server command opens the donator shop in place
        // of an NPC check.
        start(settings);
        Client client = logIn("donor");
        NetworkMessage.LoginSuccessMessage login = client.login();
        client.send(MESSAGE_FACTORY.getServerCommandMessage(ServerCommand.DONATE.getId(), ServerCommand.DONATE.getHelper()));
        NetworkMessage.DonatorItem item = next(Type.Don_Shop_Ini_Mess).getDonatorShopInitMessage().getDonatorItems(0);

        client.send(MESSAGE_FACTORY.getDonatorShopItemPurchaseRequestMessage(item.getId(), 1));

        // The account starts with zero donator tokens, so buying even one item must fail.
        assertEquals(0, login.getDonatorTokens());
        assertFalse(next(Type.Donator_Item_Purch_Req_Res_Mess).getDonatorItemPurchaseResponseMessage().getSuccess());
        client.disconnect();
    }

    @Test
    void bankKeepsTheDeposit() throws Exception {
        startAbove(BANK);
        Client client = logIn("saver");
        NetworkMessage.LoginSuccessMessage login = client.login();
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        // Uses the first of the bank's listed limits as the deposit amount.
        int amount = next(Type.Bank_Init_Mess).getBankInitMessage().getLimits(0);

        client.send(MESSAGE_FACTORY.getBankActionMessage(amount, NetworkMessage.BankActionType.DEPOSIT));
        // The completion reports the money left after the deposit. Opening the bank again must
        // show the same deposit and the same money.
        assertEquals(login.getMoney() - amount, next(Type.Bank_Act_Com_Mess).getBankActionCompleteMessage().getMoney());
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));

        NetworkMessage.BankInitMessage reopened = next(Type.Bank_Init_Mess).getBankInitMessage();
        assertEquals(amount, reopened.getBankDeposites());
        assertEquals(login.getMoney() - amount, reopened.getMoney());
        client.disconnect();
    }

    @Test
    void casinoRollCostsTheButtonAndPaysTokensForMatches() throws Exception {
        startAbove(CASINO);
        Client client = logIn("gambler");
        NetworkMessage.LoginSuccessMessage login = client.login();
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        // Rolls with the first button the casino offers.
        NetworkMessage.CasinoInitMessage.Button button = next(Type.CasinoInitMess).getCasinoInitMessage().getButtons(0);

        client.send(MESSAGE_FACTORY.getCasinoRollMessage(button.getButtonId()));

        NetworkMessage.CasinoOutcomeMessage outcome = next(Type.CasinoOutcomeMess).getCasinoOutcomeMessage();
        assertEquals(button.getButtonValue(), outcome.getCashToDeduct());
        assertEquals(login.getMoney() - button.getButtonValue(), outcome.getMoneyLeftWithPlayer());
        // Any two equal slots out of three count as a match; for example, 3, 5, 3 matches through
        // slot 1 and slot 3. Tokens must be won exactly when there is a match.
        boolean match = outcome.getSlot1Result() == outcome.getSlot2Result() || outcome.getSlot1Result() == outcome.getSlot3Result()
                || outcome.getSlot2Result() == outcome.getSlot3Result();
        assertEquals(match, outcome.getWonItemsWithLatestQuantityCount() > 0);
        client.disconnect();
    }

    @Test
    void pcBoxKeepsADepositedPokemonUntilItIsWithdrawn() throws Exception {
        startAbove(PC);
        Client client = logIn("keeper");
        NetworkMessage.LoginSuccessMessage login = client.login();
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        NetworkMessage.BoxInitMessage box = next(Type.Box_Init_Mess).getBoxInitMessage();
        // Deposits the last member of the party from the login message.
        NetworkMessage.OurPokemonMessage pokemon = login.getParty(login.getPartyCount() - 1);

        // Deposits into the box number and box NPC that the NPC check returned, with default
        // filter parameters and an empty list.
        client.send(MESSAGE_FACTORY.getPokeDepositMessage(pokemon.getSlotNum(), box.getBoxNumber(), box.getBoxNpcId(),
                NetworkMessageV2.BoxPokemonFilterParameters.getDefaultInstance(), Collections.emptyList(), false, pokemon.getId()));
        assertTrue(next(Type.Poke_Dep_Req_Rep_Mess).getPokemonDepositRequestReplyMessage().getApproved());
        // The box view sent after the deposit must show that Pokémon at index 0. The one sent
        // after the withdrawal must hold no Pokémon at all.
        assertEquals(pokemon.getId(), next(Type.Box_Init_Mess).getBoxInitMessage().getBoxPokemons(0).getId());
        client.send(MESSAGE_FACTORY.getWithdrawRequestMessage(box.getBoxNumber(), box.getBoxNpcId(),
                NetworkMessageV2.BoxPokemonFilterParameters.getDefaultInstance(), Collections.emptyList(), false, pokemon.getId(),
                false, null, ""));

        NetworkMessage.PokemonWithdrawRequestReplyMessage withdrawn = next(Type.Poke_With_Req_Rep_Mess).getPokemonWithdrawRequestReplyMessage();
        assertTrue(withdrawn.getApproved());
        assertEquals(pokemon.getId(), withdrawn.getPokemon().getId());
        assertEquals(0, next(Type.Box_Init_Mess).getBoxInitMessage().getBoxPokemonsCount());
        client.disconnect();
    }

    @Test
    void tradeHouseSaleMovesTheItemAndTheMoneyToTheAccount() throws Exception {
        start(settings);
        Client seller = logIn("merchant");
        // The seller lists one of the first item in its bag at 700, and its bag then reports one
        // fewer of that item.
        NetworkMessage.ItemMessage item = seller.login().getItems(0);
        int price = 700;
        seller.send(MESSAGE_FACTORY.getTradeHouseItemRegisterRequestMessage(item.getItemId(), price, 1));
        assertEquals(item.getQuantity() - 1, next(Type.Item_Qua_Chang_Mess).getItemQuantityChangeMessage().getItemMessage().getQuantity());
        // The placement notice is read only to get past it.
        next(Type.Trade_House_Item_Placed_Mess);
        // The buyer logs in only after the listing exists, so its search can find it.
        Client buyer = logIn("customer");

        // Searches with empty text and default parameters, and takes the first result as the
        // listed item.
        buyer.send(MESSAGE_FACTORY.getTradeHouseItemSearchMessage("", 0, NetworkMessage.ItemSearchParameter.getDefaultInstance(),
                Collections.emptyList()));
        NetworkMessage.NetworkTradeHouseItem entry = next(Type.Trade_House_Search_Response_Mess).getTradeHouseSearchResponseMessage()
                .getNetworkTradeHouseItem(0);
        buyer.send(MESSAGE_FACTORY.getTradeHouseBuyRequestMessage(entry.getTradeHouseEntity().getId()));

        // The buy must bring, in this order, a cash removal equal to the buyer's login money minus
        // 700, the item received, and the sold notice naming the buyer.
        assertEquals(buyer.login().getMoney() - price, next(Type.Cash_Rem_Mess).getCashRemovalMessage().getUpdatedCash());
        assertEquals(item.getItemId(), next(Type.Item_Rec_Mess).getItemRecievedMessage().getItemMessage().getItemId());
        assertEquals("customer", next(Type.Trade_House_Item_Sold).getTradeHouseItemSoldMessage().getUsername());
        // The sale's money goes to the seller's trade house account: the balance shows 700,
        // withdrawing it pays 700 as cash, and the history names the buyer.
        seller.send(MESSAGE_FACTORY.getTradeHouseAccountDetailsMessage());
        assertEquals(price, next(Type.Trade_House_Account_Details_Mess).getTradeHouseAccountDetailsMessage().getAccountBalance());
        seller.send(MESSAGE_FACTORY.getTradeHouseAccountCashWithdrawMessage());
        assertEquals(price, next(Type.Cash_Rec_Mess).getCashReceivedMessage().getCash());
        seller.send(MESSAGE_FACTORY.getTradeHouseHistoryDetailsMessage());
        assertEquals("customer", next(Type.TradeHouseHistoryResponseMess).getTradeHouseHistoryReponseMessage().getSellHistory(0).getBuyer());
        seller.disconnect();
        buyer.disconnect();
    }

    @Test
    void tradeHousePokemonCardShowsEachIvUnderItsStat() throws Exception {
        start(settings);
        NetworkMessage.OurPokemonMessage lead = logIn("breeder").login().getParty(0);
        NetworkMessage.PokemonStats.Builder stats = NetworkMessage.PokemonStats.newBuilder();
        // Sets IVs 10 to 15 for stat numbers 0 to 5, so each shown value tells which stat number
        // sits under a header. 12 is stat 2 and 13 is stat 3.
        for (int stat = 0; stat < 6; stat++) {
            stats.addIvs(NetworkMessage.PokemonStatValue.newBuilder().setStatNum(stat).setStat(10 + stat));
        }
        // The assets must be loaded before the card is built.
        StandInTestSupport.loadAssets();
        // Builds a buy card from the lead Pokémon's species and level, at price 100.
        Actor card = TradeHouseCardFactory.createPokemonBuyCard(NetworkMessage.NetworkTradeHousePokemon.newBuilder()
                .setPokedexNumber(lead.getPokedexNum()).setLevel(lead.getLevel()).setNature("Hardy").setPokemonStats(stats)
                .setTradeHouseEntity(NetworkMessage.TradeHouseEntity.newBuilder().setPrice(100)).build(), 0, () -> null, null, true);
        LocaleService texts = LocaleService.of("tradehouse");
        // The IV table holds a row of stat names above a row of values, column for column.
        assertEquals("12", ivUnder(card, texts.get("def_text")));
        assertEquals("13", ivUnder(card, texts.get("spa_text")));
    }

    /**
     * Searches depth first for the Label whose text is the header. That label's parent is the
     * header row, the second child of the row's parent is the value row, and the label at the same
     * index there is returned. Returns null if no such label exists; a table laid out another way
     * fails on the cast or the index.
     */
    private static String ivUnder(Actor actor, String header) {
        if (actor instanceof Label label && label.getText().toString().equals(header)) {
            Group headers = label.getParent();
            Group values = (Group) headers.getParent().getChildren().get(1);
            // indexOf with identity true finds this very label, even if another header has the
            // same text.
            return ((Label) values.getChildren().get(headers.getChildren().indexOf(label, true))).getText().toString();
        }
        if (actor instanceof Group group) {
            for (Actor child : group.getChildren()) {
                String iv = ivUnder(child, header);
                // The first match in child order wins.
                if (iv != null) {
                    return iv;
                }
            }
        }
        return null;
    }

    /** Starts the server with players on the tile above the NPC with that id. */
    private void startAbove(long npcId) throws Exception {
        // Subtracting one from y moves one tile up; for example, an NPC at (5, 8) puts players at
        // (5, 7).
        int[] tile = npcTile(npcId);
        startAt(tile[0], tile[1] - 1);
    }

    /** The tile of the NPC with that id, y counted from the top, as the stand-in's npc file places it on map 1. */
    private static int[] npcTile(long npcId) throws Exception {
        // Reads the NPC's x and y attributes from the server's NPC data for map 1.
        XmlReader.Element npc = StandInTestSupport.serverNpc(1, npcId);
        return new int[]{npc.getIntAttribute("x"), npc.getIntAttribute("y")};
    }

    /** Starts the server with players on that tile of map 1 (y counted from the top). */
    private void startAt(int tileX, int tileY) throws Exception {
        start(StandInTestSupport.startingAt(settings, 1, tileX, tileY));
    }

    private void start(Properties start) throws InterruptedException {
        server = new StandInServer(start);
        // Port 0 lets the server take any free port; the port it returns is the one logIn connects
        // to.
        port = server.start(HOST, 0);
    }

    private Client logIn(String name) {
        // Every account uses the same password and the client version "test".
        return StandInTestSupport.logIn(port, MESSAGE_FACTORY, name, "secret", "test");
    }
}
