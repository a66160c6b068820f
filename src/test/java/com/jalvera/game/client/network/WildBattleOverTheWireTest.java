package com.jalvera.game.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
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
 * Walking into the shipped map's grass starts a wild battle; the client's attack messages get the
 * turn's HP changes and the next move request until the wild Pokémon faints; closing the battle
 * screen lets the player walk again with the HP the turns left. All through the client's
 * MessageFactory, DefaultNetworkService and NetworkHandler against the stand-in server.
 */
class WildBattleOverTheWireTest {
    private static final String HOST = "127.0.0.1";
    private static final long WAIT_MILLIS = 10_000;

    private static StandInServer server;
    private static int port;
    private static Properties settings;

    @BeforeAll
    static void startServer() throws Exception {
        new HeadlessApplication(new ApplicationAdapter() {
        });
        settings = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("assets/server.properties"))) {
            settings.load(input);
        }
        settings.setProperty("standin.battle.captcha", "false");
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
    void wildBattleTurnsUntilVictory() throws Exception {
        LoginScreen loginScreen = mock(LoginScreen.class);
        DefaultNetworkService network = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
        MessageFactory messages = new MessageFactory();
        assertTrue(network.connect(HOST, port));
        network.sendTcp(messages.getRegistrationMessage("brock", "onix", "brock@example.org", 0,
                NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
        verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
        DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
        network.sendTcp(messages.getLoginMessage("brock", "onix", settings.getProperty("version"), device.getGetUniqueDeviceId(),
                device.getOs(), device.getPlatform(), 0, device));
        ArgumentCaptor<NetworkMessage.LoginSuccessMessage> login = ArgumentCaptor.forClass(NetworkMessage.LoginSuccessMessage.class);
        verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(login.capture(), any(), any());
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();

        // West along the path, then south into the grass, then back and forth in it.
        NetworkMessage init = null;
        Direction[] walk = {Direction.LEFT, Direction.LEFT, Direction.LEFT, Direction.LEFT, Direction.LEFT,
                Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN,
                Direction.UP, Direction.UP, Direction.UP, Direction.DOWN, Direction.DOWN, Direction.DOWN};
        for (int i = 0; i < walk.length && init == null; i++) {
            network.sendTcp(messages.getMovementMessage(walk[i], false, 0));
            init = poll(Type.Wild_Bat_Init_Mess, 300);
        }
        assertNotNull(init, "no wild battle in the grass");
        NetworkMessage.WildBattleInitMessage wild = init.getWildBattleInitMessage();
        NetworkMessage.OurPokemonMessage lead = login.getValue().getPartyList().stream()
                .filter(p -> p.getSlotNum() == wild.getOurPokeIndex()).findFirst().orElseThrow();
        assertTrue(poll(Type.Mov_Req_Mess, WAIT_MILLIS) != null);

        int wildHp = wild.getCurrHp();
        int ourHp = lead.getCurrentHp();
        int slot = lead.getMoves(lead.getMovesCount() - 1).getSlotNum();
        NetworkMessage end = null;
        while (end == null) {
            network.sendTcp(messages.getBattleMoveMessage(slot, NetworkMessage.MoveType.ATTACK, false));
            NetworkMessage ours = poll(Type.HP_Change_Atk_Mes, WAIT_MILLIS);
            assertNotNull(ours);
            assertEquals(slot, ours.getHpChangeForAtkMessage().getMoveId());
            assertTrue(ours.getHpChangeForAtkMessage().getDamage() > 0);
            wildHp -= ours.getHpChangeForAtkMessage().getDamage();
            if (wildHp > 0) {
                NetworkMessage theirs = poll(Type.HP_Change_Def_Mes, WAIT_MILLIS);
                assertNotNull(theirs);
                ourHp -= theirs.getHpChangeForDefMessage().getDamage();
                assertTrue(ourHp > 0, "the lead should outlast a wild Pokémon of its level");
                assertNotNull(poll(Type.Mov_Req_Mess, WAIT_MILLIS));
            } else {
                assertNotNull(poll(Type.Exp_Gain_Mess, WAIT_MILLIS));
                end = poll(Type.Batt_Vic_Mess, WAIT_MILLIS);
                assertNotNull(end);
            }
        }
        network.sendTcp(messages.getBattleScreenClosedMessage());
        assertNotNull(poll(Type.SetPlayerNotBattlingOnClientMessage, WAIT_MILLIS));
        NetworkMessage sync = poll(Type.HpSyncAfterBattleMess, WAIT_MILLIS);
        assertNotNull(sync);
        int after = sync.getHpSyncAfterBattleMessage().getMessageList().stream()
                .filter(hp -> hp.getId() == lead.getId()).findFirst().orElseThrow().getCurrHp();
        // A level-up raises the max HP, and the current HP with it.
        if (poll(Type.Lev_Up_Mess, 0) == null) {
            assertEquals(ourHp, after);
        } else {
            assertTrue(after > ourHp);
        }

        network.disconnect();
    }

    /** The first message of that type the client's network handler queued, waiting up to the time given. */
    private static NetworkMessage poll(Type type, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        do {
            for (MessageLite message : ClientModule.HackInjector.NETWORK_MESSAGES) {
                if (message instanceof NetworkMessage v1 && v1.getType() == type) {
                    ClientModule.HackInjector.NETWORK_MESSAGES.remove(message);
                    return v1;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < until);
        return null;
    }

    private static void provide(String binding, Object instance) throws ReflectiveOperationException {
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        field.set(graph, (Provider<Object>) () -> instance);
    }
}
