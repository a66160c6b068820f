/*
 * Helpers for tests that run the real client networking, DefaultNetworkService and NetworkHandler,
 * against a StandInServer in the same JVM. setUp starts a headless Gdx application and swaps
 * providers in ClientModule's graph by reflection; it must run before any logIn. logIn then
 * registers and logs in an account and learns of the results from a mocked LoginScreen. After
 * that, NetworkHandler puts every answer meant for the game screen into the static
 * ClientModule.HackInjector.NETWORK_MESSAGES queue, which all clients in the JVM share, and poll,
 * take, next and nextV2 each remove the first matching message. The battle helpers are built on
 * these: wildBattle walks into grass, win or catchWild ends the battle, and closeBattle collects
 * the party update.
 */
package com.jalvera.game.client.network;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.XmlReader;
import com.google.protobuf.MessageLite;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.assets.loader.MainGameAssetLoader;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO;
import com.jalvera.game.client.ui.dialogs.settings.PlatformFileHandler;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.util.DesktopDeviceDataProvider;
import com.jalvera.game.client.util.PBOEncoderKt;
import com.jalvera.standin.StandInServer;
import com.kotcrab.vis.ui.VisUI;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import org.mockito.ArgumentCaptor;

import dagger.internal.Provider;

/**
 * What the over-the-wire tests share: the headless setup, a registered and logged-in client of the
 * stand-in server, and taking the answers NetworkHandler queues for the game screen. Each test class
 * starts and stops its own StandInServer; nothing here holds a server or a client. Public for the
 * tests that sit in the package of the client code they drive (the chat's).
 */
public final class StandInTestSupport {
    /**
     * The loopback address the server binds and the clients connect to.
     */
    public static final String HOST = "127.0.0.1";
    /**
     * The longest wait, in milliseconds, for any single expected answer or login callback.
     */
    static final long WAIT_MILLIS = 10_000;

    private StandInTestSupport() {
    }

    /** Starts Gdx.app, puts mocks of the managers into ClientModule's graph and reads the settings. */
    public static Properties setUp() throws Exception {
        // Gdx.app must exist before the manager mocks are made and before MessageFactory is used.
        startGdx();
        provideManagers(mock(MapManager.class), mock(OurPlayerManager.class));
        return settings();
    }

    /**
     * Makes loadAssets run only once per JVM; the flag is set before loading starts.
     */
    private static boolean assetsLoaded;

    /**
     * For the tests that build the game's dialogs, whose classes load fonts and atlases when first
     * used: GL calls do nothing here, and the game's assets are loaded as far as they load headless.
     */
    public static synchronized void loadAssets() {
        if (assetsLoaded) {
            return;
        }
        assetsLoaded = true;
        // GL calls are stubbed before VisUI and the asset loader create any textures.
        stubGl();
        if (!VisUI.isLoaded()) {
            VisUI.load();
        }
        // The windows' style reads the graphics settings: the defaults, as with no settings file.
        GraphicsSettingsIO.INSTANCE.init(mock(PlatformFileHandler.class));
        // The injector graph's main asset loader; the cast requires it to be a
        // MainGameAssetLoader.
        AssetLoader assets = ClientModule.getInjector().getMainAssetLoader();
        ((MainGameAssetLoader) assets).loadAssets();
        // update returns true once its queue is finished; an exception from one call is swallowed
        // and the loop calls update again.
        boolean done = false;
        while (!done) {
            try {
                done = assets.update();
            } catch (RuntimeException notLoadedHeadless) {
                // The rest of the queue still loads.
            }
        }
    }

    /** The actors of that kind in the group, at any depth. */
    @SuppressWarnings("unchecked")
    static <T> List<T> actors(Actor actor, Class<? super T> kind) {
        // Depth-first: the actor itself comes before its children, and each child's subtree
        // follows in child order; an actor that is not a Group yields at most itself.
        List<T> found = new ArrayList<>();
        if (kind.isInstance(actor)) {
            found.add((T) actor);
        }
        if (actor instanceof Group group) {
            group.getChildren().forEach(child -> found.addAll(actors(child, kind)));
        }
        return found;
    }

    /** GL calls do nothing: what the headless tests need where fonts and textures upload their pages. */
    public static void stubGl() {
        // A dynamic proxy answers every GL20 call: an int return gives 0, a boolean false, a float
        // 0f, and any other return type, void included, null. Calls that create handles therefore
        // all get 0.
        Gdx.gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[]{GL20.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0
                        : method.getReturnType() == boolean.class ? false : method.getReturnType() == float.class ? 0f : null);
        // gl20 points at the same proxy, so code that reads either field gets the stub.
        Gdx.gl20 = Gdx.gl;
    }

    /** MessageFactory reads the game language from the preferences, which needs Gdx.app (so do the managers' mocks). */
    static void startGdx() {
        // Creating the application sets Gdx.app for the rest of the JVM; the empty listener does
        // nothing and the instance is not kept.
        new HeadlessApplication(new ApplicationAdapter() {
        });
    }

    /**
     * On a login success NetworkHandler takes both managers from ClientModule's graph; the real ones
     * need the game's loaded assets, so the graph hands out the ones given (mocks) here.
     */
    static void provideManagers(MapManager mapManager, OurPlayerManager playerManager) throws ReflectiveOperationException {
        // The strings are the names of the fields in the graph object that hold those providers.
        provide("provideMapManagerProvider", mapManager);
        provide("ourPlayerManagerProvider", playerManager);
    }

    /** assets/server.properties, as the stand-in and the client read it. */
    static Properties settings() throws IOException {
        Properties settings = new Properties();
        // The path is relative to the working directory, so tests must run from the directory that
        // holds assets/.
        try (InputStream input = Files.newInputStream(Path.of("assets/server.properties"))) {
            settings.load(input);
        }
        return settings;
    }

    static void provide(String binding, Object instance) throws ReflectiveOperationException {
        // Replaces the field of that name in the ClientModule instance; getDeclaredField throws
        // NoSuchFieldException when the graph has no such field.
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        // The lambda is cast to the graph's Provider type; every get returns the same given
        // instance.
        field.set(graph, (Provider<Object>) () -> instance);
    }

    /** A logged-in client: its connection and the login success NetworkHandler gave the login screen. */
    public record Client(DefaultNetworkService network, NetworkMessage.LoginSuccessMessage login) {
        public void send(MessageLite message) {
            // Goes over TCP; no answer is awaited here.
            network.sendTcp(message);
        }

        public void disconnect() {
            network.disconnect();
        }
    }

    /** Connects to the stand-in on that port, registers a new account of that name, then logs in with it. */
    public static Client logIn(int port, MessageFactory messageFactory, String name, String password, String version) {
        // NetworkHandler reports registration and login to this mock, and that is how logIn learns
        // that each one succeeded.
        LoginScreen loginScreen = mock(LoginScreen.class);
        DefaultNetworkService network = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
        // Fails at once if the TCP connection cannot be made.
        assertTrue(network.connect(HOST, port));
        // The name is also used to build the mail address, and the default sprite is sent; verify
        // then waits up to WAIT_MILLIS for showRegSuccess and fails the test without it, so login
        // is sent only after a successful registration.
        network.sendTcp(messageFactory.getRegistrationMessage(name, password, name + "@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
        network.sendTcp(loginMessage(messageFactory, name, password, version));
        // The captor keeps the LoginSuccessMessage NetworkHandler passed to setMainGameScreen; the
        // other two arguments are ignored.
        ArgumentCaptor<NetworkMessage.LoginSuccessMessage> success = ArgumentCaptor.forClass(NetworkMessage.LoginSuccessMessage.class);
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(success.capture(), any(), any());
        // login is a snapshot taken at login time; later changes to the party or money are not
        // reflected in it.
        return new Client(network, success.getValue());
    }

    /** The login request the login screen sends, with this machine's device data. */
    static NetworkMessage loginMessage(MessageFactory messageFactory, String name, String password, String version) {
        // DesktopDeviceDataProvider supplies this machine's device id, OS and platform.
        DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
        return messageFactory.getLoginMessage(name, password, version, device.getGetUniqueDeviceId(),
                device.getOs(), device.getPlatform(), 0, device);
    }

    /** {@link #take} of the first queued NetworkMessage of that type. */
    static NetworkMessage next(NetworkMessage.Type type) {
        // Waits up to WAIT_MILLIS and throws an AssertionError reading "No " plus the type if
        // nothing came.
        return came(poll(type, WAIT_MILLIS), "No " + type);
    }

    /** {@link #take} of the first queued NetworkMessageV2 of that type. */
    static NetworkMessageV2 nextV2(NetworkMessageV2.Type type) {
        return came(poll(NetworkMessageV2.class, message -> message.getType() == type, WAIT_MILLIS), "No " + type);
    }

    /** {@link #poll} of the first queued NetworkMessage of that type. */
    static NetworkMessage poll(NetworkMessage.Type type, long millis) {
        // Matches on NetworkMessage type only, so a NetworkMessageV2 is never taken here.
        return poll(NetworkMessage.class, message -> message.getType() == type, millis);
    }

    /** {@link #poll} waiting up to {@link #WAIT_MILLIS}, failing if nothing matching came. */
    public static <T extends MessageLite> T take(Class<T> kind, Predicate<? super T> wanted) {
        // Throws an AssertionError naming the class if nothing matching came within WAIT_MILLIS.
        return came(poll(kind, wanted, WAIT_MILLIS), "No such " + kind.getSimpleName() + " came");
    }

    /**
     * Turns the null that poll returns on timeout into a test failure with the given text.
     */
    private static <T> T came(T message, String failure) {
        if (message == null) {
            throw new AssertionError(failure);
        }
        return message;
    }

    /**
     * Takes the first message of that kind NetworkHandler queued for the game screen that matches,
     * waiting up to the time given; the others stay queued, as several clients' answers may arrive in
     * either order. Null if none came.
     */
    public static <T extends MessageLite> T poll(Class<T> kind, Predicate<? super T> wanted, long millis) {
        // Because of the do-while, one scan always runs, even when millis is 0 or negative; after
        // that the queue is scanned again every 10 ms until the deadline.
        long until = System.currentTimeMillis() + millis;
        do {
            // The first match in queue order wins; if remove returns false, something else has
            // already taken that message and the scan goes on.
            for (MessageLite message : ClientModule.HackInjector.NETWORK_MESSAGES) {
                if (kind.isInstance(message) && wanted.test(kind.cast(message))
                        && ClientModule.HackInjector.NETWORK_MESSAGES.remove(message)) {
                    return kind.cast(message);
                }
            }
            // 10_000_000 ns is a 10 ms pause between scans.
            LockSupport.parkNanos(10_000_000);
        } while (System.currentTimeMillis() < until);
        return null;
    }

    /**
     * Created on the first call to notifications or sounds, then shared by every caller in the
     * JVM.
     */
    private static ClientNotificationService notifications;
    private static SoundManager sounds;

    /**
     * A mock of the notification service and one of the sound manager, put into ClientModule's graph
     * once for the whole run (some client classes keep the first they are given): the real ones
     * draw on the game's stages and play its loaded sounds.
     */
    static synchronized ClientNotificationService notifications() throws ReflectiveOperationException {
        // Only the first call creates and installs both mocks; later calls return the same ones,
        // so a test that verifies them can also see calls made during other tests.
        if (notifications == null) {
            notifications = mock(ClientNotificationService.class);
            sounds = mock(SoundManager.class);
            provide("provideClientNotificationServiceProvider", notifications);
            provide("soundManagerProvider", sounds);
        }
        return notifications;
    }

    static synchronized SoundManager sounds() throws ReflectiveOperationException {
        // Makes sure both mocks exist and are installed before the sound one is returned.
        notifications();
        return sounds;
    }

    /** Sends the client's movement messages for these turns and steps. */
    static void walk(Client client, MessageFactory messageFactory, NetworkMessage.Direction... directions) {
        for (NetworkMessage.Direction direction : directions) {
            // Each direction is sent as one movement message with false and 0; no answer is
            // awaited.
            client.send(messageFactory.getMovementMessage(direction, false, 0));
        }
    }

    /** A stand-in server on a free port, with the settings it and the client read (setUp's). */
    record Server(StandInServer server, Properties settings, int port) {
        static Server start() throws Exception {
            Properties settings = setUp();
            StandInServer server = new StandInServer(settings);
            // Each Server gets its own settings object from setUp and keeps the port the server
            // bound.
            return new Server(server, settings, server.start(HOST, 0));
        }

        /** A new account logged in, once the queue is rid of what earlier logins left. */
        Client logIn(String name) {
            // Clearing the queue first keeps later takes from picking up what an earlier login's
            // client was sent.
            ClientModule.HackInjector.NETWORK_MESSAGES.clear();
            return StandInTestSupport.logIn(port, new MessageFactory(), name, "secret", settings.getProperty("version"));
        }
    }

    /** The NPC with that id as the server npc file of the map places it (x and y in tiles, y counted from the top). */
    static XmlReader.Element serverNpc(int mapId, long npcId) throws IOException {
        // The id attribute is compared as text; iterator().next() throws NoSuchElementException
        // when no npc element has that id.
        return new XmlReader().parse(Files.readString(Path.of("editor/server/npc/" + mapId + ".xml"), StandardCharsets.UTF_8))
                .getChildrenByName("npc").select(element -> element.getAttribute("id").equals(String.valueOf(npcId))).iterator().next();
    }

    /** The settings with players starting on that tile of the map (y counted from the top, as the map's height turns it). */
    static Properties startingAt(Properties settings, int mapId, int tileX, int tileY) throws IOException {
        // The map file is decoded with PBOEncoderKt.decode before parsing, and only its height
        // attribute is used.
        int height = new XmlReader().parse(PBOEncoderKt.decode(Files.readString(Path.of("assets/maps/" + mapId + ".blaze"),
                StandardCharsets.UTF_8))).getIntAttribute("height");
        Properties start = new Properties();
        // The settings are copied, so the caller's object is left unchanged.
        start.putAll(settings);
        start.setProperty("test.client.map", String.valueOf(mapId));
        // Tiles are 32 pixels, and y is flipped because the position counts rows from the bottom:
        // on a map 20 tiles high, tile (5, 3) gives posX 160 and posY (20 - 1 - 3) * 32 = 512.
        start.setProperty("test.client.posX", String.valueOf(tileX * 32));
        start.setProperty("test.client.posY", String.valueOf((height - 1 - tileY) * 32));
        return start;
    }

    /**
     * Walks the client into the shipped map's grass (west along the path, then south) and back and
     * forth in it until a wild battle starts, and waits for its first move request.
     */
    static NetworkMessage.WildBattleInitMessage wildBattle(Client client, MessageFactory messages) {
        // Five steps left and then six down make the path from the start into the grass.
        NetworkMessage.Direction[] walk = {NetworkMessage.Direction.LEFT, NetworkMessage.Direction.LEFT, NetworkMessage.Direction.LEFT,
                NetworkMessage.Direction.LEFT, NetworkMessage.Direction.LEFT, NetworkMessage.Direction.DOWN, NetworkMessage.Direction.DOWN,
                NetworkMessage.Direction.DOWN, NetworkMessage.Direction.DOWN, NetworkMessage.Direction.DOWN, NetworkMessage.Direction.DOWN};
        NetworkMessage init = null;
        // INTO_GRASS.add returns true only the first time for a client, so only then is the path
        // walked; a client already in the grass starts straight at the back-and-forth steps. After
        // the path, at most 60 more steps are tried.
        for (int i = INTO_GRASS.add(client) ? 0 : walk.length; init == null && i < walk.length + 60; i++) {
            // Past the path, (i / 3) % 2 changes direction every three steps: with the path of 11,
            // step 11 goes down, steps 12 to 14 go up, steps 15 to 17 go down, and so on.
            client.send(messages.getMovementMessage(i < walk.length ? walk[i]
                    : (i / 3) % 2 == 0 ? NetworkMessage.Direction.UP : NetworkMessage.Direction.DOWN, false, 0));
            // After each step the queue is checked for up to 300 ms for a battle start, and the
            // loop ends at the first one.
            init = poll(NetworkMessage.Type.Wild_Bat_Init_Mess, 300);
        }
        // The battle's first move request is removed before returning, so the caller's next take
        // sees later messages. If no battle came, this wait fails first, with "No Mov_Req_Mess".
        next(NetworkMessage.Type.Mov_Req_Mess);
        return came(init, "No wild battle in the grass").getWildBattleInitMessage();
    }

    /**
     * Holds the clients that have already walked the path; it is a ConcurrentHashMap key set, and
     * records compare by their network and login.
     */
    private static final java.util.Set<Client> INTO_GRASS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The wild battle won with the lead's last move; the battle screen closed, the party the stand-in then sends. */
    static NetworkMessage.FullPartyUpdateMessage win(Client client, MessageFactory messages, NetworkMessage.WildBattleInitMessage wild) {
        // The lead is the login-party member whose slot matches the battle's own-Pokémon index;
        // orElseThrow fails if none does.
        NetworkMessage.OurPokemonMessage lead = client.login().getPartyList().stream()
                .filter(p -> p.getSlotNum() == wild.getOurPokeIndex()).findFirst().orElseThrow();
        NetworkMessage.Type after;
        do {
            // The move used is always in the lead's last slot. Each turn then waits for either
            // another move request, which loops, or the victory message, which ends the loop.
            client.send(messages.getBattleMoveMessage(lead.getMoves(lead.getMovesCount() - 1).getSlotNum(), NetworkMessage.MoveType.ATTACK, false));
            after = take(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.Mov_Req_Mess
                    || m.getType() == NetworkMessage.Type.Batt_Vic_Mess).getType();
        } while (after == NetworkMessage.Type.Mov_Req_Mess);
        return closeBattle(client, messages);
    }

    /** A wild battle ended with a ball of the bag; the battle screen closed, the party the stand-in then sends. */
    static NetworkMessage.FullPartyUpdateMessage catchWild(Client client, MessageFactory messages, int ballId) {
        // Starts a battle and throws the ball on the first turn; if the catch fails, the wait for
        // Poke_Cat_Succ_Mess fails after WAIT_MILLIS.
        wildBattle(client, messages);
        client.send(messages.getBattleMoveMessage(ballId, 0, NetworkMessage.MoveType.ITEM));
        next(NetworkMessage.Type.Poke_Cat_Succ_Mess);
        return closeBattle(client, messages);
    }

    private static NetworkMessage.FullPartyUpdateMessage closeBattle(Client client, MessageFactory messages) {
        // After the screen-closed message the full party update is awaited and its party returned.
        client.send(messages.getBattleScreenClosedMessage());
        return next(NetworkMessage.Type.FullPartyUpdateMess).getFullPartyUpdateMessage();
    }
}
