package com.jalvera.game.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.utils.XmlReader;
import com.google.protobuf.MessageLite;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.util.DesktopDeviceDataProvider;
import com.jalvera.game.client.util.PBOEncoderKt;
import com.jalvera.standin.StandInServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import dagger.internal.Provider;

/**
 * The shops, the trade house, the PC box, the bank and the casino answer the client's own requests
 * (MessageFactory, DefaultNetworkService, NetworkHandler) from the stand-in server, changing the
 * player's money, bag, party and boxes; a player starts on the tile above the NPC it talks to.
 */
class EconomyOverTheWireTest {
    private static final String HOST = "127.0.0.1";
    private static final long WAIT_MILLIS = 10_000;
    private static final MessageFactory MESSAGE_FACTORY = new MessageFactory();
    /** The role NPCs' ids, as the stand-in places them on map 1. */
    private static final long MART = 2;
    private static final long SELLER = 3;
    private static final long CURRENCY_SHOP = 4;
    private static final long PC = 5;
    private static final long BANK = 6;
    private static final long CASINO = 7;

    private static Properties settings;
    private StandInServer server;
    private int port;

    @BeforeAll
    static void loadSettings() throws Exception {
        // MessageFactory reads the game language from the preferences, which needs Gdx.app.
        new HeadlessApplication(new ApplicationAdapter() {
        });
        settings = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("assets/server.properties"))) {
            settings.load(input);
        }
        // On a login success NetworkHandler takes both managers from ClientModule's graph; the real ones
        // need the game's loaded assets, so the graph hands out mocks here.
        provide("provideMapManagerProvider", mock(MapManager.class));
        provide("ourPlayerManagerProvider", mock(OurPlayerManager.class));
    }

    @BeforeEach
    void clearQueue() {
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
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        NetworkMessage.MartItem item = next(Type.Mart_Init_Mess).getMartInitMessage().getMartItems(0);

        client.send(MESSAGE_FACTORY.getItemPurchaseRequestMessage(List.of(NetworkMessage.ItemMessage.newBuilder()
                .setItemId(item.getItemId()).setQuantity(2).build()), (int) MART));

        NetworkMessage.ItemPurchaseRequestReplyMessage reply = next(Type.Mart_Item_Pur_Rep_Mess).getItemPurchaseRequestReplyMessage();
        assertTrue(reply.getMartItemPurchaseResultMessage(0).getSuccess());
        assertEquals(login.getMoney() - 2 * item.getPrice(), reply.getPlayerMoney());
        client.service().disconnect();
    }

    @Test
    void sellerPaysTheListedPriceForWhatTheMartSold() throws Exception {
        // The mart and the seller stand two tiles apart in a row; the player stands between them.
        int[] mart = npcTile(MART);
        startAt((mart[0] + npcTile(SELLER)[0]) / 2, mart[1]);
        Client client = logIn("seller");
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.RIGHT));
        List<NetworkMessage.ValidSellableItem> sellable = next(Type.Buyer_NPC_Info_Mess).getBuyerNpcInfo().getSellableItemsList();
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.LEFT));
        List<NetworkMessage.MartItem> sold = next(Type.Mart_Init_Mess).getMartInitMessage().getMartItemsList();
        NetworkMessage.ValidSellableItem item = sellable.stream()
                .filter(wanted -> sold.stream().anyMatch(martItem -> martItem.getItemId() == wanted.getItemId())).findFirst().orElseThrow();
        client.send(MESSAGE_FACTORY.getItemPurchaseRequestMessage(List.of(NetworkMessage.ItemMessage.newBuilder()
                .setItemId(item.getItemId()).setQuantity(1).build()), (int) MART));
        next(Type.Mart_Item_Pur_Rep_Mess);

        client.send(MESSAGE_FACTORY.getItemSellRequestMessage(List.of(NetworkMessage.ItemToSell.newBuilder()
                .setItemId(item.getItemId()).setQuantity(1).build())));

        assertEquals(0, next(Type.Item_Qua_Chang_Mess).getItemQuantityChangeMessage().getItemMessage().getQuantity());
        assertEquals(item.getPrice(), next(Type.Cash_Rec_Mess).getCashReceivedMessage().getCash());
        NetworkMessage.SellItemRequestResponse response = next(Type.Item_Sell_Req_Res_Mess).getSellItemRequestResponse();
        assertTrue(response.getApproved());
        assertEquals(item.getPrice(), response.getMoneyMade());
        client.service().disconnect();
    }

    @Test
    void currencyShopRefusesWhatTheBagCannotPay() throws Exception {
        startAbove(CURRENCY_SHOP);
        Client client = logIn("collector");
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        NetworkMessage.MultiCurrencyShopInitMessage shop = next(Type.MultiCurrencyShopInitMess).getMultiCurrencyShopInitMessage();
        NetworkMessage.CurrencyShopItem item = shop.getItems(0);
        int quantity = shop.getTotalInPlayerBag() / item.getCost() + 1;

        client.send(MESSAGE_FACTORY.getItemPurchaseRequestMessage(List.of(NetworkMessage.ItemMessage.newBuilder()
                .setItemId(item.getItemId()).setQuantity(quantity).build()), shop.getNpcId(), shop.getMapId()));
        next(Type.Item_Curr_Shop_Clos_Mess);
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));

        assertEquals(shop.getTotalInPlayerBag(), next(Type.MultiCurrencyShopInitMess).getMultiCurrencyShopInitMessage().getTotalInPlayerBag());
        client.service().disconnect();
    }

    @Test
    void donatorShopRefusesWithoutTokens() throws Exception {
        start(settings);
        Client client = logIn("donor");
        NetworkMessage.LoginSuccessMessage login = client.login();
        client.send(MESSAGE_FACTORY.getServerCommandMessage(ServerCommand.DONATE.getId(), ServerCommand.DONATE.getHelper()));
        NetworkMessage.DonatorItem item = next(Type.Don_Shop_Ini_Mess).getDonatorShopInitMessage().getDonatorItems(0);

        client.send(MESSAGE_FACTORY.getDonatorShopItemPurchaseRequestMessage(item.getId(), 1));

        assertEquals(0, login.getDonatorTokens());
        assertFalse(next(Type.Donator_Item_Purch_Req_Res_Mess).getDonatorItemPurchaseResponseMessage().getSuccess());
        client.service().disconnect();
    }

    @Test
    void bankKeepsTheDeposit() throws Exception {
        startAbove(BANK);
        Client client = logIn("saver");
        NetworkMessage.LoginSuccessMessage login = client.login();
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        int amount = next(Type.Bank_Init_Mess).getBankInitMessage().getLimits(0);

        client.send(MESSAGE_FACTORY.getBankActionMessage(amount, NetworkMessage.BankActionType.DEPOSIT));
        assertEquals(login.getMoney() - amount, next(Type.Bank_Act_Com_Mess).getBankActionCompleteMessage().getMoney());
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));

        NetworkMessage.BankInitMessage reopened = next(Type.Bank_Init_Mess).getBankInitMessage();
        assertEquals(amount, reopened.getBankDeposites());
        assertEquals(login.getMoney() - amount, reopened.getMoney());
        client.service().disconnect();
    }

    @Test
    void casinoRollCostsTheButtonAndPaysTokensForMatches() throws Exception {
        startAbove(CASINO);
        Client client = logIn("gambler");
        NetworkMessage.LoginSuccessMessage login = client.login();
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        NetworkMessage.CasinoInitMessage.Button button = next(Type.CasinoInitMess).getCasinoInitMessage().getButtons(0);

        client.send(MESSAGE_FACTORY.getCasinoRollMessage(button.getButtonId()));

        NetworkMessage.CasinoOutcomeMessage outcome = next(Type.CasinoOutcomeMess).getCasinoOutcomeMessage();
        assertEquals(button.getButtonValue(), outcome.getCashToDeduct());
        assertEquals(login.getMoney() - button.getButtonValue(), outcome.getMoneyLeftWithPlayer());
        boolean match = outcome.getSlot1Result() == outcome.getSlot2Result() || outcome.getSlot1Result() == outcome.getSlot3Result()
                || outcome.getSlot2Result() == outcome.getSlot3Result();
        assertEquals(match, outcome.getWonItemsWithLatestQuantityCount() > 0);
        client.service().disconnect();
    }

    @Test
    void pcBoxKeepsADepositedPokemonUntilItIsWithdrawn() throws Exception {
        startAbove(PC);
        Client client = logIn("keeper");
        NetworkMessage.LoginSuccessMessage login = client.login();
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        NetworkMessage.BoxInitMessage box = next(Type.Box_Init_Mess).getBoxInitMessage();
        NetworkMessage.OurPokemonMessage pokemon = login.getParty(login.getPartyCount() - 1);

        client.send(MESSAGE_FACTORY.getPokeDepositMessage(pokemon.getSlotNum(), box.getBoxNumber(), box.getBoxNpcId(),
                NetworkMessageV2.BoxPokemonFilterParameters.getDefaultInstance(), Collections.emptyList(), false, pokemon.getId()));
        assertTrue(next(Type.Poke_Dep_Req_Rep_Mess).getPokemonDepositRequestReplyMessage().getApproved());
        assertEquals(pokemon.getId(), next(Type.Box_Init_Mess).getBoxInitMessage().getBoxPokemons(0).getId());
        client.send(MESSAGE_FACTORY.getWithdrawRequestMessage(box.getBoxNumber(), box.getBoxNpcId(),
                NetworkMessageV2.BoxPokemonFilterParameters.getDefaultInstance(), Collections.emptyList(), false, pokemon.getId(),
                false, null, ""));

        NetworkMessage.PokemonWithdrawRequestReplyMessage withdrawn = next(Type.Poke_With_Req_Rep_Mess).getPokemonWithdrawRequestReplyMessage();
        assertTrue(withdrawn.getApproved());
        assertEquals(pokemon.getId(), withdrawn.getPokemon().getId());
        assertEquals(0, next(Type.Box_Init_Mess).getBoxInitMessage().getBoxPokemonsCount());
        client.service().disconnect();
    }

    @Test
    void tradeHouseSaleMovesTheItemAndTheMoneyToTheAccount() throws Exception {
        start(settings);
        Client seller = logIn("merchant");
        NetworkMessage.ItemMessage item = seller.login().getItems(0);
        int price = 700;
        seller.send(MESSAGE_FACTORY.getTradeHouseItemRegisterRequestMessage(item.getItemId(), price, 1));
        assertEquals(item.getQuantity() - 1, next(Type.Item_Qua_Chang_Mess).getItemQuantityChangeMessage().getItemMessage().getQuantity());
        next(Type.Trade_House_Item_Placed_Mess);
        Client buyer = logIn("customer");

        buyer.send(MESSAGE_FACTORY.getTradeHouseItemSearchMessage("", 0, NetworkMessage.ItemSearchParameter.getDefaultInstance(),
                Collections.emptyList()));
        NetworkMessage.NetworkTradeHouseItem entry = next(Type.Trade_House_Search_Response_Mess).getTradeHouseSearchResponseMessage()
                .getNetworkTradeHouseItem(0);
        buyer.send(MESSAGE_FACTORY.getTradeHouseBuyRequestMessage(entry.getTradeHouseEntity().getId()));

        assertEquals(buyer.login().getMoney() - price, next(Type.Cash_Rem_Mess).getCashRemovalMessage().getUpdatedCash());
        assertEquals(item.getItemId(), next(Type.Item_Rec_Mess).getItemRecievedMessage().getItemMessage().getItemId());
        assertEquals("customer", next(Type.Trade_House_Item_Sold).getTradeHouseItemSoldMessage().getUsername());
        seller.send(MESSAGE_FACTORY.getTradeHouseAccountDetailsMessage());
        assertEquals(price, next(Type.Trade_House_Account_Details_Mess).getTradeHouseAccountDetailsMessage().getAccountBalance());
        seller.send(MESSAGE_FACTORY.getTradeHouseAccountCashWithdrawMessage());
        assertEquals(price, next(Type.Cash_Rec_Mess).getCashReceivedMessage().getCash());
        seller.send(MESSAGE_FACTORY.getTradeHouseHistoryDetailsMessage());
        assertEquals("customer", next(Type.TradeHouseHistoryResponseMess).getTradeHouseHistoryReponseMessage().getSellHistory(0).getBuyer());
        seller.service().disconnect();
        buyer.service().disconnect();
    }

    /** Starts the server with players on the tile above the NPC with that id. */
    private void startAbove(long npcId) throws Exception {
        int[] tile = npcTile(npcId);
        startAt(tile[0], tile[1] - 1);
    }

    /** The tile of the NPC with that id, y counted from the top, as the stand-in's npc file places it on map 1. */
    private static int[] npcTile(long npcId) throws Exception {
        XmlReader.Element npc = new XmlReader().parse(Files.readString(Path.of("editor/server/npc/1.xml"), StandardCharsets.UTF_8))
                .getChildrenByName("npc").select(element -> element.getAttribute("id").equals(String.valueOf(npcId))).iterator().next();
        return new int[]{npc.getIntAttribute("x"), npc.getIntAttribute("y")};
    }

    /** Starts the server with players on that tile of map 1 (y counted from the top, as the map's height turns it). */
    private void startAt(int tileX, int tileY) throws Exception {
        int height = new XmlReader().parse(PBOEncoderKt.decode(Files.readString(Path.of("assets/maps/1.blaze"), StandardCharsets.UTF_8)))
                .getIntAttribute("height");
        Properties start = new Properties();
        start.putAll(settings);
        start.setProperty("test.client.map", "1");
        start.setProperty("test.client.posX", String.valueOf(tileX * 32));
        start.setProperty("test.client.posY", String.valueOf((height - 1 - tileY) * 32));
        start(start);
    }

    private void start(Properties start) throws InterruptedException {
        server = new StandInServer(start);
        port = server.start(HOST, 0);
    }

    /** A client of a new account, logged in, with the state its login success brought. */
    private record Client(DefaultNetworkService service, NetworkMessage.LoginSuccessMessage login) {
        void send(MessageLite message) {
            service.sendTcp(message);
        }
    }

    private Client logIn(String name) {
        LoginScreen loginScreen = mock(LoginScreen.class);
        DefaultNetworkService networkService = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
        assertTrue(networkService.connect(HOST, port));
        networkService.sendTcp(MESSAGE_FACTORY.getRegistrationMessage(name, "secret", name + "@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
        DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
        networkService.sendTcp(MESSAGE_FACTORY.getLoginMessage(name, "secret", "test", device.getGetUniqueDeviceId(),
                device.getOs(), device.getPlatform(), 0, device));
        return new Client(networkService, loginSuccess(loginScreen));
    }

    private static NetworkMessage.LoginSuccessMessage loginSuccess(LoginScreen loginScreen) {
        ArgumentCaptor<NetworkMessage.LoginSuccessMessage> success = ArgumentCaptor.forClass(NetworkMessage.LoginSuccessMessage.class);
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(success.capture(), any(), any());
        return success.getValue();
    }

    private static void provide(String binding, Object instance) throws ReflectiveOperationException {
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        field.set(graph, (Provider<Object>) () -> instance);
    }

    /** The next message of that type NetworkHandler queued for the game screen, skipping others. */
    private static NetworkMessage next(Type type) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            MessageLite message = ClientModule.HackInjector.NETWORK_MESSAGES.poll();
            if (message instanceof NetworkMessage networkMessage && networkMessage.getType() == type) {
                return networkMessage;
            }
            if (message == null) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("No " + type);
    }
}
