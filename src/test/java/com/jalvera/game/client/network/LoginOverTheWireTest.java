package com.jalvera.game.client.network;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.violation.AccessConstants;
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
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

import dagger.internal.Provider;

/**
 * The login screen's requests, built by MessageFactory and sent through DefaultNetworkService, reach
 * the stand-in server over a real socket, and NetworkHandler tells the login screen the answers.
 */
class LoginOverTheWireTest {
    private static final String HOST = "127.0.0.1";
    private static final long WAIT_MILLIS = 10_000;

    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private static MapManager mapManager;
    private static OurPlayerManager playerManager;

    @BeforeAll
    static void startServer() throws Exception {
        // MessageFactory reads the game language from the preferences, which needs Gdx.app.
        new HeadlessApplication(new ApplicationAdapter() {
        });
        settings = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("assets/server.properties"))) {
            settings.load(input);
        }
        // On a login success NetworkHandler takes both managers from ClientModule's graph; the real ones
        // need the game's loaded assets, so the graph hands out mocks here.
        mapManager = mock(MapManager.class);
        playerManager = mock(OurPlayerManager.class);
        provide("provideMapManagerProvider", mapManager);
        provide("ourPlayerManagerProvider", playerManager);
        server = new StandInServer(settings);
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void registersThenLogsIn() throws Exception {
        LoginScreen loginScreen = mock(LoginScreen.class);
        ClientCreator clientCreator = mock(ClientCreator.class);
        DefaultNetworkService networkService = new DefaultNetworkService(new NetworkHandler(loginScreen, clientCreator));
        MessageFactory messageFactory = new MessageFactory();

        // The login screen first probes the port with a socket it closes at once.
        new Socket(HOST, port).close();
        assertTrue(networkService.connect(HOST, port));

        NetworkMessage registration = messageFactory.getRegistrationMessage("ash", "pikachu", "ash@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance());
        networkService.sendTcp(registration);
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();

        networkService.sendTcp(registration);
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegistrationFailureDialog(AccessConstants.USERNAME_TAKEN.ordinal());

        networkService.sendTcp(login(messageFactory, "wrong"));
        verify(loginScreen, timeout(WAIT_MILLIS)).showLoginFailureDialog(
                argThat(failure -> failure.getId() == AccessConstants.WRONG_CREDENTIALS.ordinal()));

        networkService.sendTcp(login(messageFactory, "pikachu"));
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(any(), any(), any());
        InOrder order = inOrder(loginScreen);
        order.verify(loginScreen).initialiseChatSystem(any());
        order.verify(loginScreen).setMainGameScreen(argThat(success -> success.getUserName().equals("ash")
                        && success.getMapId() == Integer.parseInt(settings.getProperty("test.client.map"))
                        && success.getPosX() == (int) Float.parseFloat(settings.getProperty("test.client.posX"))
                        && success.getPoxY() == (int) Float.parseFloat(settings.getProperty("test.client.posY"))),
                same(mapManager), same(playerManager));
        verify(clientCreator, never()).shutDownAfterNotification();

        networkService.disconnect();
    }

    private static void provide(String binding, Object instance) throws ReflectiveOperationException {
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        field.set(graph, (Provider<Object>) () -> instance);
    }

    private static NetworkMessage login(MessageFactory messageFactory, String password) {
        DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
        return messageFactory.getLoginMessage("ash", password, settings.getProperty("version"), device.getGetUniqueDeviceId(),
                device.getOs(), device.getPlatform(), 0, device);
    }
}
