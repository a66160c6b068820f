/*
 * Drives the client's DefaultNetworkService against a StandInServer over real sockets on HOST. The
 * server is started once for the class and shared by every test. Before it is built, startGdx runs
 * and mocked map and player managers are handed to provideManagers. Each test builds its own
 * DefaultNetworkService around a NetworkHandler holding a mocked LoginScreen and ClientCreator,
 * sends MessageFactory messages, and uses Mockito timeouts to check which LoginScreen callbacks
 * the answers trigger. Two tests check connect on a port nobody listens on and isConnected after
 * the peer closes the socket.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.WAIT_MILLIS;
import static com.jalvera.game.client.network.StandInTestSupport.loginMessage;
import static com.jalvera.game.client.network.StandInTestSupport.provideManagers;
import static com.jalvera.game.client.network.StandInTestSupport.settings;
import static com.jalvera.game.client.network.StandInTestSupport.startGdx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.violation.AccessConstants;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.standin.StandInServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

/**
 * The login screen's requests, built by MessageFactory and sent through DefaultNetworkService, reach
 * the stand-in server over a real socket, and NetworkHandler tells the login screen the answers.
 */
class LoginOverTheWireTest {
    /**
     * The settings are kept for the whole class, because tests read the client version and the
     * expected map and position from them.
     */
    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private static MapManager mapManager;
    private static OurPlayerManager playerManager;

    /**
     * startGdx and provideManagers run before the server is built. The mocked managers are kept in
     * fields so registersThenLogsIn can check that these very instances reach setMainGameScreen.
     */
    @BeforeAll
    static void startServer() throws Exception {
        startGdx();
        mapManager = mock(MapManager.class);
        playerManager = mock(OurPlayerManager.class);
        provideManagers(mapManager, playerManager);
        settings = settings();
        server = new StandInServer(settings);
        // Port 0 is passed in, and the value start returns is the port every test connects to.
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
        // Each test builds its own service and handler around fresh mocks, so a verification here
        // sees only callbacks of this test's connection.
        DefaultNetworkService networkService = new DefaultNetworkService(new NetworkHandler(loginScreen, clientCreator));
        MessageFactory messageFactory = new MessageFactory();

        // The login screen first probes the port with a socket it closes at once.
        new Socket(HOST, port).close();
        assertTrue(networkService.connect(HOST, port));

        // The same registration is sent twice. The first must succeed and the second must be
        // refused with USERNAME_TAKEN's ordinal, because the server keeps the account between the
        // two sends.
        NetworkMessage registration = messageFactory.getRegistrationMessage("ash", "pikachu", "ash@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance());
        networkService.sendTcp(registration);
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();

        networkService.sendTcp(registration);
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegistrationFailureDialog(AccessConstants.USERNAME_TAKEN.ordinal());

        // A login with the right name but a wrong password must fail. The failure is matched by
        // its id against WRONG_CREDENTIALS's ordinal.
        networkService.sendTcp(login(messageFactory, "wrong"));
        verify(loginScreen, timeout(WAIT_MILLIS)).showLoginFailureDialog(
                argThat(failure -> failure.getId() == AccessConstants.WRONG_CREDENTIALS.ordinal()));

        networkService.sendTcp(login(messageFactory, "pikachu"));
        // The timed verification comes first because InOrder verification does not wait. Once
        // setMainGameScreen has arrived, the chat system must have been initialised before it.
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(any(), any(), any());
        InOrder order = inOrder(loginScreen);
        order.verify(loginScreen).initialiseChatSystem(any());
        // The success message must carry the name and the map and position from the settings.
        // Positions are parsed as floats and truncated, so a setting of 4.5 is compared as 4. The
        // managers must be the same instances passed to provideManagers.
        order.verify(loginScreen).setMainGameScreen(argThat(success -> success.getUserName().equals("ash")
                        && success.getMapId() == Integer.parseInt(settings.getProperty("test.client.map"))
                        && success.getPosX() == (int) Float.parseFloat(settings.getProperty("test.client.posX"))
                        && success.getPoxY() == (int) Float.parseFloat(settings.getProperty("test.client.posY"))),
                same(mapManager), same(playerManager));
        // A normal login must not reach the client's shutdown-after-notification path.
        verify(clientCreator, never()).shutDownAfterNotification();

        networkService.disconnect();
    }

    @Test
    void refusedConnectionIsFalse() throws Exception {
        DefaultNetworkService networkService = new DefaultNetworkService(new NetworkHandler(mock(LoginScreen.class), mock(ClientCreator.class)));
        int closedPort;
        // Binding port 0 picks a free port. The socket is closed when the try block ends, so
        // nothing listens there when connect is tried.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }

        assertFalse(networkService.connect(HOST, closedPort));
        networkService.disconnect();
    }

    @Test
    void connectionEndsWhenTheServerClosesIt() throws Exception {
        DefaultNetworkService networkService = new DefaultNetworkService(new NetworkHandler(mock(LoginScreen.class), mock(ClientCreator.class)));
        try (ServerSocket closing = new ServerSocket(0)) {
            assertTrue(networkService.connect(HOST, closing.getLocalPort()));
            // The raw ServerSocket accepts the client's connection and closes it at once; this
            // peer does nothing else.
            closing.accept().close();

            // isConnected is polled every 10 ms until it turns false or WAIT_MILLIS have passed.
            // The assertion after the loop fails if the service still reports a connection at the
            // deadline.
            long until = System.currentTimeMillis() + WAIT_MILLIS;
            while (networkService.isConnected() && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
            assertFalse(networkService.isConnected());
        }
    }

    /**
     * One service is connected, disconnected and connected again. The account registered on the
     * first connection must still log in on the second, since the server outlives each connection.
     * The test uses its own name so it does not collide with ash on the shared server.
     */
    @Test
    void logsInAgainAfterDisconnect() {
        LoginScreen loginScreen = mock(LoginScreen.class);
        DefaultNetworkService networkService = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
        MessageFactory messageFactory = new MessageFactory();
        assertTrue(networkService.connect(HOST, port));
        networkService.sendTcp(messageFactory.getRegistrationMessage("brock", "onix", "brock@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
        networkService.disconnect();

        assertTrue(networkService.connect(HOST, port));
        networkService.sendTcp(loginMessage(messageFactory, "brock", "onix", settings.getProperty("version")));
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(argThat(success -> success.getUserName().equals("brock")), any(), any());
        networkService.disconnect();
    }

    /**
     * Logs in as ash with the given password and the client version from the settings, so only the
     * password differs between the failing and the succeeding attempt.
     */
    private static NetworkMessage login(MessageFactory messageFactory, String password) {
        return loginMessage(messageFactory, "ash", password, settings.getProperty("version"));
    }
}
