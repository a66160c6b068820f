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
import com.google.protobuf.MessageLite;
import com.jalvera.common.account.AccountUpdateError;
import com.jalvera.common.data.StatType;
import com.jalvera.common.moderation.AdminLevel;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.statistics.PlayerStatType;
import com.jalvera.common.statistics.StatRange;
import com.jalvera.common.stats.EVAllocationFailureReason;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.util.DesktopDeviceDataProvider;
import com.jalvera.standin.StandInServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import dagger.internal.Provider;

/**
 * The player's own dialogs against the stand-in server: requests built by MessageFactory go out
 * through DefaultNetworkService, and the answers NetworkHandler queues for the game screen carry the
 * player's state, read back with the client's own codes and rules.
 */
class PlayerDialogsOverTheWireTest {
    private static final String HOST = "127.0.0.1";
    private static final long WAIT_MILLIS = 10_000;

    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private static final MessageFactory MESSAGES = new MessageFactory();

    @BeforeAll
    static void startServer() throws Exception {
        new HeadlessApplication(new ApplicationAdapter() {
        });
        settings = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("assets/server.properties"))) {
            settings.load(input);
        }
        provide("provideMapManagerProvider", mock(MapManager.class));
        provide("ourPlayerManagerProvider", mock(OurPlayerManager.class));
        server = new StandInServer(settings);
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void partyEvsNeedUnassignedOnesAndPartyOrderSwaps() throws Exception {
        Client client = new Client("evs");
        long first = client.login.getParty(0).getId();
        long second = client.login.getParty(1).getId();

        client.send(MESSAGES.getUnAssignedEvRefreshMessage(first));
        assertEquals(first, client.reply(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.UnAssignedEvRefreshResponseMess)
                .getUnassignedEVAndHappinessRefreshResponseMessage().getPokemonId());

        client.send(MESSAGES.getEvAssignRequestMessage(first, Map.of(StatType.ATK, 4)));
        NetworkMessage.UnAssignedEVAssignRequestResponseMessage assigned = client.reply(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.UnAssignedEVAssignRequestResponseMess).getUnAssignedEVAssignRequestResponseMessage();
        assertFalse(assigned.getSuccess());
        assertEquals(EVAllocationFailureReason.NOT_ENOUGH_UNASSIGNED_EVS, EVAllocationFailureReason.getFailureReason(assigned.getErrorCode()));

        client.send(MESSAGES.getPartyMemberSwapRequestMessage(first, second));
        NetworkMessage.PartyPokemonSwapResponseMessage swapped = client.reply(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.PartyPokemonSwapResponseMess).getPartyPokemonSwapResponseMessage();
        assertEquals(second, swapped.getNewParty(0).getPokemonId());
        client.close();
    }

    @Test
    void trainerCardShowsTheJournalWrittenAndTakesOffClothes() throws Exception {
        Client client = new Client("card");
        client.send(MESSAGES.getTrainerCardJournalUpdateRequestMessage("Out fishing."));
        assertTrue(client.reply(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.JournalUpdateRequestResponseMess)
                .getJournalUpdateRequestResponseMessage().getSuccess());
        client.send(MESSAGES.getTrainerCardRequestMessage(client.login.getId()));
        NetworkMessage.TrainerCardRequestResponseMessageV2 card = client.reply(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.TrainerCardRequestResponseV2Mess).getTrainerCardRequestResponseMessageV2();
        assertEquals("Out fishing.", card.getJournal());
        assertEquals(client.login.getMoney(), card.getTrainerCardPlayerStats().getMoney());

        java.util.List<Integer> worn = client.login.getPaperDollMessage().getPaperDollsList();
        client.send(MESSAGES.getPaperdollUpdateRequestMessage(worn.subList(1, worn.size())));
        NetworkMessage.PaperdollUpdateResponseMessage clothes = client.reply(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.PaperdollUpdateResponseMess).getPaperdollUpdateResponseMessage();
        assertEquals(worn.get(0), clothes.getUpdates(0).getPaperDollId());
        assertEquals(NetworkMessage.PaperDollUpdateType.REMOVE, clothes.getUpdates(0).getPaperDollUpdateType());
        client.close();
    }

    @Test
    void accountChangesNeedThePasswordAndShowOnReopening() throws Exception {
        Client client = new Client("account");
        client.send(MESSAGES.getAccountUpdateRequestMessage("wrong", "new@example.org", null));
        assertEquals(AccountUpdateError.WRONG_PASSWORD, AccountUpdateError.Companion.fromCode(client.reply(NetworkMessageV2.class,
                m -> m.getType() == NetworkMessageV2.Type.AccountUpdateResponseMess).getAccountUpdateResponseMessage().getErrorCode()));
        client.send(MESSAGES.getAccountUpdateRequestMessage("secret", "new@example.org", null));
        assertTrue(client.reply(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.AccountUpdateResponseMess)
                .getAccountUpdateResponseMessage().getSuccess());
        client.send(MESSAGES.getAccountDetailsRequestMessage());
        assertEquals("new@example.org", client.reply(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.AccountDetailsResponseMess)
                .getAccountDetailsResponseMessage().getEmail());
        client.close();
    }

    @Test
    void worldMapAndPokedexLocationsComeFromTheSpawnDataAndEvolutionsFromTheLevelUpData() throws Exception {
        Client client = new Client("dex");
        client.send(MESSAGES.getMapSpawnDataRequestMessage());
        NetworkMessage.MapSpawnInfoMessage spawns = client.reply(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.Map_Spawn_Info_Response_Mess).getMapSpawnInfoMessage();
        assertEquals(client.login.getMapId(), spawns.getMapId());
        int pokedexNumber = spawns.getMapSpawns(0).getPokedexNum();

        client.send(MESSAGES.getPokemonLocationRequestMessage(java.util.Set.of(pokedexNumber)));
        NetworkMessageV2.AllPokemonLocationDetails locations = client.reply(NetworkMessageV2.class,
                m -> m.getType() == NetworkMessageV2.Type.PokemonLocationResponseMess).getPokemonLocationResponseMessage().getAllPokemonLocationDetails(0);
        assertEquals(client.login.getMapId(), locations.getPokemonLocationDetails(0).getMapId());
        client.send(MESSAGES.getPokemonEvolutionsRequestMessage(pokedexNumber));
        NetworkMessageV2.PokemonEvolutionsResponseMessage evolutions = client.reply(NetworkMessageV2.class,
                m -> m.getType() == NetworkMessageV2.Type.PokemonEvolutionsResponseMess).getPokemonEvolutionsResponseMessage();
        assertEquals(pokedexNumber, evolutions.getPokedexNumber());
        assertEquals(12, evolutions.getPokemonEvolutionDetails(0).getMinimumLevel()); // pokedex/levelup_evolutions.csv
        client.close();
    }

    @Test
    void bagUseAndDropTakeFromTheBagAndTheDropIsLoggedForModerators() throws Exception {
        Client player = new Client("dropper");
        NetworkMessage.ItemMessage item = player.login.getItemsList().stream().filter(i -> i.getQuantity() > 3).findFirst().orElseThrow();
        player.send(MESSAGES.getBagItemUseMessage(item.getItemId(), NetworkMessage.BagItemUseSource.VIA_BAG));
        assertEquals(item.getQuantity() - 1, player.reply(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.Item_Use_Res_Mess)
                .getItemUseResponseMessage().getNewQuantity());
        player.send(MESSAGES.getItemDropRequestMessage(item.getItemId(), 2));
        assertEquals(item.getQuantity() - 3, player.reply(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.ItemDropOnMapResponseMess)
                .getItemDropOnMapResponseMessage().getChangedItemData().getQuantity());
        player.close();

        String moderatorName = settings.getProperty("standin.moderators").split(",")[0].trim();
        Client moderator = new Client(moderatorName);
        assertEquals(AdminLevel.GM, AdminLevel.values()[moderator.login.getAdminLevel()]);
        moderator.send(MESSAGES.getServerCommandMessage(ServerCommand.DROPLOG.getId(), "/droplog dropper"));
        NetworkMessage.PlayerDroppedItemPickupLogMessage log = moderator.reply(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.PlayerDropLogMess).getPlayerDroppedItemPickupLog();
        assertEquals(2, log.getDroppedItemPickupLogDataList(0).getQuantity());
        moderator.close();
    }

    @Test
    void leaderboardHoldsOurOwnRow() throws Exception {
        Client client = new Client("ranked");
        client.send(MESSAGES.getLeaderBoardDataRequestMessage(PlayerStatType.BASIC_WILD_POKE_FAINTING, StatRange.ALL_TIME));
        NetworkMessage.LeaderBoardData own = client.reply(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.LeaderBoardDataRequestResponseMess).getLeaderBoardRequestResponseMessage().getUserData();
        assertEquals("ranked", own.getUsername());
        assertTrue(own.getRank() >= 1);
        client.close();
    }

    /** A registered and logged-in client; its answers are taken from the queue NetworkHandler fills. */
    private static final class Client {
        final DefaultNetworkService network;
        final NetworkMessage.LoginSuccessMessage login;

        Client(String name) throws Exception {
            LoginScreen loginScreen = mock(LoginScreen.class);
            network = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
            assertTrue(network.connect(HOST, port));
            network.sendTcp(MESSAGES.getRegistrationMessage(name, "secret", name + "@example.org", 0,
                    NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
            verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
            DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
            network.sendTcp(MESSAGES.getLoginMessage(name, "secret", settings.getProperty("version"), device.getGetUniqueDeviceId(),
                    device.getOs(), device.getPlatform(), 0, device));
            ArgumentCaptor<NetworkMessage.LoginSuccessMessage> success = ArgumentCaptor.forClass(NetworkMessage.LoginSuccessMessage.class);
            verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(success.capture(), any(), any());
            login = success.getValue();
        }

        void send(MessageLite message) {
            network.sendTcp(message);
        }

        <T extends MessageLite> T reply(Class<T> type, Predicate<T> wanted) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (System.currentTimeMillis() < end) {
                for (MessageLite message : ClientModule.HackInjector.NETWORK_MESSAGES) {
                    if (type.isInstance(message) && wanted.test(type.cast(message))
                            && ClientModule.HackInjector.NETWORK_MESSAGES.remove(message)) {
                        return type.cast(message);
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("No answer in time");
        }

        void close() {
            network.disconnect();
        }
    }

    private static void provide(String binding, Object instance) throws ReflectiveOperationException {
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        field.set(graph, (Provider<Object>) () -> instance);
    }
}
