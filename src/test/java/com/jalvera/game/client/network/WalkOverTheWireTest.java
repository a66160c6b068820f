package com.jalvera.game.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.google.protobuf.MessageLite;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import dagger.internal.Provider;

/**
 * Two clients log in to the stand-in server; what one walks, as MapManager sends it (a turn, then
 * a step), reaches the other as the opponent's movement, and the position sync that unlocks input
 * answers the tile the step ended on.
 */
class WalkOverTheWireTest {
    private static final String HOST = "127.0.0.1";
    private static final long WAIT_MILLIS = 10_000;

    private static StandInServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // MessageFactory reads the game language from the preferences, which needs Gdx.app.
        new HeadlessApplication(new ApplicationAdapter() {
        });
        Properties settings = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("assets/server.properties"))) {
            settings.load(input);
        }
        // On a login success NetworkHandler takes both managers from ClientModule's graph; the real ones
        // need the game's loaded assets, so the graph hands out mocks here.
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
    void aStepReachesTheOtherPlayerAndTheSyncAnswersIt() throws Exception {
        MessageFactory messageFactory = new MessageFactory();
        LoginScreen walkerScreen = mock(LoginScreen.class);
        DefaultNetworkService walker = logIn("walker", walkerScreen, messageFactory);
        NetworkMessage.LoginSuccessMessage walkerLogin = loginSuccess(walkerScreen);
        DefaultNetworkService watcher = logIn("watcher", mock(LoginScreen.class), messageFactory);
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();

        Direction turn = walkerLogin.getFacing() == Direction.LEFT ? Direction.RIGHT : Direction.LEFT;
        walker.sendTcp(messageFactory.getMovementMessage(turn, false, walkerLogin.getMapId()));
        walker.sendTcp(messageFactory.getMovementMessage(turn, false, walkerLogin.getMapId()));
        walker.sendTcp(messageFactory.getMovementMessage(Direction.UP, true, walkerLogin.getMapId()));

        NetworkMessage.OpponentMovementMessage seen = next(NetworkMessage.Type.Opp_Movement_Mess).getOpponentMovementMessage();
        assertEquals(walkerLogin.getId(), seen.getId());
        assertEquals(turn, seen.getDirections(0));
        NetworkMessage sync = next(NetworkMessage.Type.Sync_Upd_Mess);
        int step = turn == Direction.LEFT ? -32 : 32;
        assertEquals(walkerLogin.getPosX() + step, sync.getSyncUpdateMessage().getPosX());
        assertEquals(walkerLogin.getPoxY(), sync.getSyncUpdateMessage().getPosY());

        walker.disconnect();
        watcher.disconnect();
    }

    private static void provide(String binding, Object instance) throws ReflectiveOperationException {
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        field.set(graph, (Provider<Object>) () -> instance);
    }

    private static DefaultNetworkService logIn(String name, LoginScreen loginScreen, MessageFactory messageFactory) {
        DefaultNetworkService networkService = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
        assertTrue(networkService.connect(HOST, port));
        networkService.sendTcp(messageFactory.getRegistrationMessage(name, "secret", name + "@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
        DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
        networkService.sendTcp(messageFactory.getLoginMessage(name, "secret", "test", device.getGetUniqueDeviceId(),
                device.getOs(), device.getPlatform(), 0, device));
        loginSuccess(loginScreen);
        return networkService;
    }

    private static NetworkMessage.LoginSuccessMessage loginSuccess(LoginScreen loginScreen) {
        ArgumentCaptor<NetworkMessage.LoginSuccessMessage> success = ArgumentCaptor.forClass(NetworkMessage.LoginSuccessMessage.class);
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(success.capture(), any(), any());
        return success.getValue();
    }

    /** The next message of that type NetworkHandler queued for the game screen, skipping others. */
    private static NetworkMessage next(NetworkMessage.Type type) throws InterruptedException {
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
