package com.jalvera.game.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.utils.Array;
import com.google.protobuf.MessageLite;
import com.jalvera.common.battle.BattleTier;
import com.jalvera.common.ladder.PVPTeamDataError;
import com.jalvera.common.ladder.RankedBattleType;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.pass.GamePassActionFailure;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.hud.dialogs.EventsDialog;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.util.DesktopDeviceDataProvider;
import com.jalvera.standin.StandInServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dagger.internal.Provider;

/**
 * The ranked ladder, game pass, trainer challenges and events requests, built by MessageFactory and
 * sent through DefaultNetworkService, answered by the stand-in server over a real socket; NetworkHandler
 * queues the answers for the game's handlers, and the client's own rule classes read them.
 */
class RankedPassChallengesEventsOverTheWireTest {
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
    void rankedTeamWithoutItsPokemonIsRefusedAndTwoQueuedPlayersAreMatched() throws Exception {
        DefaultNetworkService first = logIn("misty");
        first.sendTcp(MESSAGES.getSavePVPTeamRequestMessage("team", pokemon(999), BattleTier.OU));
        NetworkMessage saved = (NetworkMessage) await(Type.SavePVPTeamResponseMess);
        assertEquals(PVPTeamDataError.POKEMON_NOT_AVAILABLE, PVPTeamDataError.Companion.byId(saved.getSavePVPTeamResponseMessage().getErrorCode()));
        // The team picker looks up the held item of every boxed Pokémon that carries an item id.
        first.sendTcp(MESSAGES.getBoxPokemonForPVPTeamAddMessage(1));
        NetworkMessage box = (NetworkMessage) await(Type.GetAllBoxPokemonsForPVPTeamResponseMess);
        assertTrue(box.getGetAllBoxPokemonsForPVPTeamResponseMessage().getBoxInitMessage().getBoxPokemonsList().stream()
                .noneMatch(p -> p.hasItemId() && p.getItemId() < 0));

        first.sendTcp(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        first.sendTcp(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        await(Type.Already_Looking_For_Ranked);
        DefaultNetworkService second = logIn("brock");
        second.sendTcp(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        await(Type.Ranked_Pvp_Found);
        await(Type.Ranked_Pvp_Found);
        first.disconnect();
        second.disconnect();
    }

    @Test
    void aReachedPassRewardIsClaimedOnce() throws Exception {
        DefaultNetworkService client = logIn("may");
        int firstLevel = ((NetworkMessage) await(Type.GamePassInitDataMess)).getGamePassInitDataMessage().getFreeRewards(0).getLevel();
        client.sendTcp(MESSAGES.getPassRewardClaimRequest(false, firstLevel));
        NetworkMessage.GamePassClaimResponseMessage claimed = ((NetworkMessage) await(Type.GamePassRewardClaimResponseMess)).getGamePassClaimResponseMessage();
        assertTrue(claimed.getSuccess());
        assertTrue(claimed.getItemClaimedWithLatestQuantityMessage().getQuantity() > 0);
        client.sendTcp(MESSAGES.getPassRewardClaimRequest(false, firstLevel));
        claimed = ((NetworkMessage) await(Type.GamePassRewardClaimResponseMess)).getGamePassClaimResponseMessage();
        assertEquals(GamePassActionFailure.ALREADY_CLAIMED, GamePassActionFailure.Companion.get(claimed.getErrorCode()));
        client.disconnect();
    }

    @Test
    void aDailyActivityDoneShowsInTheChallengesAndTheSeekerWithNoTrainerBeatenIsNotReady() throws Exception {
        DefaultNetworkService client = logIn("dawn");
        client.sendTcp(MESSAGES.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client dawn daily"));
        int done = ((NetworkMessage) await(Type.DailyActivityCompletedMess)).getDailyActivityCompletedMessage().getActivityId();
        client.sendTcp(MESSAGES.getDailyObjectiveDetailsRequestMessage());
        NetworkMessage.DailyActivityDetailsResponseMessage details = ((NetworkMessage) await(Type.DailyActivityDetailsResponseMess)).getDailyActivityDetailsResponseMessage();
        assertTrue(details.getDailyActivityList().stream().anyMatch(a -> a.getActivityId() == done && a.getCounter() >= a.getRequired()));
        client.sendTcp(MESSAGES.getVsSeekerUseRequestMessage());
        await(Type.VsSeekerNotReadyMess);
        client.disconnect();
    }

    @Test
    void aStartedInvasionJoinsTheEventsList() throws Exception {
        DefaultNetworkService client = logIn("gary");
        EventsDialog.EventsDialogData.INSTANCE.handle(((NetworkMessage) await(Type.AllEventTrackingDataMess)).getAllEventTrackingDataMessage());
        client.sendTcp(MESSAGES.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client gary dynamax"));
        EventsDialog.EventsDialogData.INSTANCE.handle(((NetworkMessage) await(Type.AllEventTrackingDataMess)).getAllEventTrackingDataMessage());
        assertEquals(NetworkMessage.TrackableEventState.RUNNING,
                EventsDialog.EventsDialogData.INSTANCE.getAllEvents().get(NetworkMessage.TrackableEvent.DYNAMAX).getTrackableEventState());
        client.disconnect();
    }

    private static DefaultNetworkService logIn(String name) {
        // What earlier logins left unread in the shared queue goes.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        LoginScreen loginScreen = mock(LoginScreen.class);
        DefaultNetworkService client = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
        assertTrue(client.connect(HOST, port));
        client.sendTcp(MESSAGES.getRegistrationMessage(name, "secret", name + "@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
        DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
        client.sendTcp(MESSAGES.getLoginMessage(name, "secret", settings.getProperty("version"), device.getGetUniqueDeviceId(),
                device.getOs(), device.getPlatform(), 0, device));
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(any(), any(), any());
        return client;
    }

    /** Takes the next message of that type from the queue NetworkHandler fills for the game. */
    private static MessageLite await(Type type) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            for (MessageLite message : ClientModule.HackInjector.NETWORK_MESSAGES) {
                if (message instanceof NetworkMessage v1 && v1.getType() == type
                        && ClientModule.HackInjector.NETWORK_MESSAGES.removeFirstOccurrence(message)) {
                    return message;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No " + type + " arrived");
    }

    private static Array<NetworkMessage.PVPTeamPokemonWithBoxNumber> pokemon(int id) {
        Array<NetworkMessage.PVPTeamPokemonWithBoxNumber> ids = new Array<>();
        ids.add(NetworkMessage.PVPTeamPokemonWithBoxNumber.newBuilder().setPokemonId(id).build());
        return ids;
    }

    private static void provide(String binding, Object instance) throws ReflectiveOperationException {
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        field.set(graph, (Provider<Object>) () -> instance);
    }
}
