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
import com.jalvera.common.fishing.FishingBaitType;
import com.jalvera.common.fishing.FishingRodChangeFailureCode;
import com.jalvera.common.fishing.FishingRodType;
import com.jalvera.common.mining.MiningSiteType;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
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
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import dagger.internal.Provider;

/**
 * Fishing, its skill dialog, the treasure minigame, the fishing competition and the mining radar:
 * the client's requests, built by MessageFactory and sent through DefaultNetworkService, reach the
 * stand-in server, and NetworkHandler queues its answers for the game screen's message handler.
 */
class FishingOverTheWireTest {
    private static final String HOST = "127.0.0.1";
    private static final long WAIT_MILLIS = 10_000;

    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private final MessageFactory messageFactory = new MessageFactory();
    private DefaultNetworkService networkService;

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

    @AfterEach
    void disconnect() {
        networkService.disconnect();
    }

    @Test
    void facingWaterABiteAnsweredInTimeLandsAFishAndRaisesTheLevel() {
        NetworkMessage.LoginSuccessMessage login = logIn("angler");
        send(messageFactory.getFishRequestMessage());
        await(NetworkMessage.Type.InvalidFishingSpot);

        walkToWater();
        send(messageFactory.getFishRequestMessage());
        assertTrue(await(NetworkMessage.Type.FishingTestMess).getFishingTestMessage().getTimeToRespondMs() > 0);
        send(messageFactory.fishingTestPassMessage());
        await(NetworkMessage.Type.FishingTestAckMess);
        assertEquals(login.getPartyCount() + 1, await(NetworkMessage.Type.FullPartyUpdateMess).getFullPartyUpdateMessage().getPartyCount());
        assertEquals(2, await(NetworkMessage.Type.FishingLevelUpMess).getFishingLevelUpMessage().getNewLevel());

        NetworkMessageV2.TreasureMinigameStartMessage treasure = awaitV2(NetworkMessageV2.Type.TreasureMinigameStartMess)
                .getTreasureMinigameStartMessage();
        send(NetworkMessageV2.newBuilder().setType(NetworkMessageV2.Type.TreasureMinigameClientResultMess)
                .setTreasureMinigameClientResultMessage(NetworkMessageV2.TreasureMinigameClientResultMessage.newBuilder()
                        .setClaimedSuccess(true).setClaimedIndicatorPosition(treasure.getTargetPosition())
                        .setClaimedTargetPosition(treasure.getTargetPosition())).build());
        NetworkMessageV2.TreasureMinigameServerResultMessage result = awaitV2(NetworkMessageV2.Type.TreasureMinigameServerResultMess)
                .getTreasureMinigameServerResultMessage();
        assertTrue(result.getSuccess());
        assertEquals(FishingBaitType.BASIC.getItemId(), result.getRewards(0).getItemId());
    }

    @Test
    void theSkillDialogShowsTheRodAndAnswersItsChanges() {
        logIn("rodder");
        int oldRod = FishingRodType.OLD_ROD.getItemIds().iterator().next();
        assertEquals(oldRod, awaitV2(NetworkMessageV2.Type.FishingRodEquippedStatusMess).getFishingRodEquippedStatusMessage()
                .getEquippedFishingRodId());
        send(messageFactory.getFishingSkillRequestMessage());
        NetworkMessage.FishingSkillMessage skill = await(NetworkMessage.Type.FishingSkillResponseMess).getFishingSkillMessage();
        assertEquals(1, skill.getLevel());
        assertEquals(oldRod, skill.getRodId());

        int goodRod = FishingRodType.GOOD_ROD.getItemIds().iterator().next();
        send(messageFactory.getFishingRodChangeRequestMessage(goodRod));
        NetworkMessageV2.FishingRodChangeResponseMessage rod = awaitV2(NetworkMessageV2.Type.FishingRodChangeResponseMess)
                .getFishingRodChangeResponseMessage();
        assertTrue(rod.getSuccess());
        assertEquals(goodRod, rod.getFishingRodItemId());
        send(messageFactory.getFishingRodChangeRequestMessage(FishingBaitType.BASIC.getItemId()));
        assertEquals(FishingRodChangeFailureCode.INVALID_ROD.getId(), awaitV2(NetworkMessageV2.Type.FishingRodChangeResponseMess)
                .getFishingRodChangeResponseMessage().getFailureCode());

        send(messageFactory.getFishingBaitChangeRequestMessage(FishingBaitType.BASIC.getItemId()));
        assertEquals(FishingBaitType.BASIC.getUsesBeforeMaintenance(), awaitV2(NetworkMessageV2.Type.FishingBaitChangeResponseMess)
                .getFishingBaitChangeResponseMessage().getBaitUsageLeft());
        send(messageFactory.getFishingModuleApplyRequestMessage(FishingBaitType.BASIC.getItemId()));
        assertFalse(awaitV2(NetworkMessageV2.Type.FishingModuleApplyResponseMess).getFishingModuleApplyResponseMessage().getSuccess());
    }

    @Test
    void aCompetitionWeighsTheCatchRanksItAndEndsWithTheTopThree() {
        logIn("racer");
        send(messageFactory.getServerCommandMessage(ServerCommand.MISC_COMMAND.ordinal(), "/misc fishingcompetition 1"));
        await(NetworkMessage.Type.FishingCompetitionStartedMess);
        walkToWater();
        send(messageFactory.getFishRequestMessage());
        await(NetworkMessage.Type.FishingTestMess);
        send(messageFactory.fishingTestPassMessage());
        assertTrue(await(NetworkMessage.Type.FishingCompetitionCaughtFishWeightMess).getFishingCompetitionCaughtFishWeightMessage().getWeight() > 0);
        assertEquals(1, await(NetworkMessage.Type.FishingRankUpdateMess).getFishingRankUpdateMessage().getRank());

        send(messageFactory.getFishingLeaderBoardUpdateRequestMessage());
        NetworkMessage.FishingCompetitionLeaderboardUpdateMessage board = await(NetworkMessage.Type.FishingCompetitionLeaderboardUpdateMess)
                .getFishingCompetitionLeaderboardUpdateMessage();
        assertEquals("racer", board.getData(0).getUsername());
        assertEquals(1, board.getTotalFishCaught());

        send(messageFactory.getServerCommandMessage(ServerCommand.MISC_COMMAND.ordinal(), "/misc fishingcompetition end"));
        assertEquals("racer", await(NetworkMessage.Type.FishingCompetitionOverMess).getFishingCompetitionOverMessage()
                .getTopThree(0).getUsername());
    }

    @Test
    void theMiningRadarListsTheMiningSites() {
        logIn("miner");
        send(messageFactory.getMinerInfoRequestMessage());
        NetworkMessage.MiningDataInfoResponseMessage radar = await(NetworkMessage.Type.MiningDataInfoResponseMess)
                .getMiningDataInfoResponseMessage();
        assertEquals(MiningSiteType.values().length - 1, radar.getMiningSiteDataForPlayerCount());
        assertEquals(NetworkMessage.MiningSiteState.AVAILABLE, radar.getMiningSiteDataForPlayer(0).getMiningSiteState());
    }

    /** From the start tile to the shore below the shipped map's water: right four, up two. */
    private void walkToWater() {
        int mapId = Integer.parseInt(settings.getProperty("test.client.map"));
        for (Direction direction : new Direction[]{Direction.RIGHT, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT,
                Direction.RIGHT, Direction.UP, Direction.UP, Direction.UP}) {
            send(messageFactory.getMovementMessage(direction, false, mapId));
        }
    }

    private NetworkMessage.LoginSuccessMessage logIn(String name) {
        LoginScreen loginScreen = mock(LoginScreen.class);
        networkService = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
        assertTrue(networkService.connect(HOST, port));
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        send(messageFactory.getRegistrationMessage(name, "pikachu", name + "@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
        DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
        send(messageFactory.getLoginMessage(name, "pikachu", settings.getProperty("version"), device.getGetUniqueDeviceId(),
                device.getOs(), device.getPlatform(), 0, device));
        ArgumentCaptor<NetworkMessage.LoginSuccessMessage> success = ArgumentCaptor.forClass(NetworkMessage.LoginSuccessMessage.class);
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(success.capture(), any(), any());
        return success.getValue();
    }

    private void send(MessageLite message) {
        networkService.sendTcp(message);
    }

    private static NetworkMessage await(NetworkMessage.Type type) {
        return (NetworkMessage) poll(message -> message instanceof NetworkMessage v1 && v1.getType() == type);
    }

    private static NetworkMessageV2 awaitV2(NetworkMessageV2.Type type) {
        return (NetworkMessageV2) poll(message -> message instanceof NetworkMessageV2 v2 && v2.getType() == type);
    }

    /** The first queued answer that matches, dropping those before it, as the game screen would have handled them. */
    private static MessageLite poll(Predicate<MessageLite> wanted) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            MessageLite message = ClientModule.HackInjector.NETWORK_MESSAGES.poll();
            if (message == null) {
                LockSupport.parkNanos(10_000_000);
            } else if (wanted.test(message)) {
                return message;
            }
        }
        throw new AssertionError("No answer came");
    }

    private static void provide(String binding, Object instance) throws ReflectiveOperationException {
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        field.set(graph, (Provider<Object>) () -> instance);
    }
}
