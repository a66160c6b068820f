package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.WAIT_MILLIS;
import static com.jalvera.game.client.network.StandInTestSupport.logIn;
import static com.jalvera.game.client.network.StandInTestSupport.poll;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.standin.StandInServer;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Walking into the shipped map's grass starts a wild battle; the client's attack messages get the
 * turn's HP changes and the next move request until the wild Pokémon faints; closing the battle
 * screen lets the player walk again with the HP the turns left. All through the client's
 * MessageFactory, DefaultNetworkService and NetworkHandler against the stand-in server.
 */
class WildBattleOverTheWireTest {
    private static StandInServer server;
    private static int port;
    /**
     * Kept as a field because the client login below needs the version these settings carry.
     */
    private static Properties settings;

    @BeforeAll
    static void startServer() throws Exception {
        settings = setUp();
        // The setting must be changed before the properties go to the server's constructor.
        settings.setProperty("standin.battle.captcha", "false");
        server = new StandInServer(settings);
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void wildBattleTurnsUntilVictory() throws Exception {
        MessageFactory messages = new MessageFactory();
        Client network = logIn(port, messages, "brock", "onix", settings.getProperty("version"));
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();

        // West along the path, then south into the grass, then back and forth in it.
        NetworkMessage init = null;
        Direction[] walk = {Direction.LEFT, Direction.LEFT, Direction.LEFT, Direction.LEFT, Direction.LEFT,
                Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN,
                Direction.UP, Direction.UP, Direction.UP, Direction.DOWN, Direction.DOWN, Direction.DOWN};
        // The loop stops at the first step after which a battle start arrives. The 17 moves go
        // west, south into the grass, and then back and forth within it.
        for (int i = 0; i < walk.length && init == null; i++) {
            network.send(messages.getMovementMessage(walk[i], false, 0));
            // Each step waits up to 300 ms for a battle start, so all 17 steps without an
            // encounter take at least about five seconds before the assertion fails.
            init = poll(Type.Wild_Bat_Init_Mess, 300);
        }
        assertNotNull(init, "no wild battle in the grass");
        NetworkMessage.WildBattleInitMessage wild = init.getWildBattleInitMessage();
        // The lead is the party member whose slot number equals the battle's own-side index. If
        // none matches, orElseThrow fails the test.
        NetworkMessage.OurPokemonMessage lead = network.login().getPartyList().stream()
                .filter(p -> p.getSlotNum() == wild.getOurPokeIndex()).findFirst().orElseThrow();
        // The first move request must arrive before any attack is sent.
        assertTrue(poll(Type.Mov_Req_Mess, WAIT_MILLIS) != null);

        int wildHp = wild.getCurrHp();
        int ourHp = lead.getCurrentHp();
        // The last move in the lead's list is used for every turn, and its slot number is what
        // each attack reply must echo back.
        int slot = lead.getMoves(lead.getMovesCount() - 1).getSlotNum();
        NetworkMessage end = null;
        while (end == null) {
            network.send(messages.getBattleMoveMessage(slot, NetworkMessage.MoveType.ATTACK, false));
            NetworkMessage ours = poll(Type.HP_Change_Atk_Mes, WAIT_MILLIS);
            assertNotNull(ours);
            assertEquals(slot, ours.getHpChangeForAtkMessage().getMoveId());
            assertTrue(ours.getHpChangeForAtkMessage().getDamage() > 0);
            // For example, a wild HP of 20 and a hit of 12 leave 8, so another turn follows. A
            // later hit of 10 leaves -2, which takes the victory branch.
            wildHp -= ours.getHpChangeForAtkMessage().getDamage();
            if (wildHp > 0) {
                // While the opponent still stands, the turn also carries its hit on the lead, and
                // then a new move request.
                NetworkMessage theirs = poll(Type.HP_Change_Def_Mes, WAIT_MILLIS);
                assertNotNull(theirs);
                ourHp -= theirs.getHpChangeForDefMessage().getDamage();
                assertTrue(ourHp > 0, "the lead should outlast a wild Pokémon of its level");
                assertNotNull(poll(Type.Mov_Req_Mess, WAIT_MILLIS));
            } else {
                // A fainted opponent yields experience first, then the victory message that ends
                // the loop.
                assertNotNull(poll(Type.Exp_Gain_Mess, WAIT_MILLIS));
                end = poll(Type.Batt_Vic_Mess, WAIT_MILLIS);
                assertNotNull(end);
            }
        }
        // Only after the battle screen closes does the server mark the player as not battling and
        // send the HP sync.
        network.send(messages.getBattleScreenClosedMessage());
        assertNotNull(poll(Type.SetPlayerNotBattlingOnClientMessage, WAIT_MILLIS));
        NetworkMessage sync = poll(Type.HpSyncAfterBattleMess, WAIT_MILLIS);
        assertNotNull(sync);
        // The lead's entry is found by its id in the sync list. orElseThrow fails the test if the
        // lead is absent.
        int after = sync.getHpSyncAfterBattleMessage().getMessageList().stream()
                .filter(hp -> hp.getId() == lead.getId()).findFirst().orElseThrow().getCurrHp();
        // A level-up raises the max HP, and the current HP with it.
        if (poll(Type.Lev_Up_Mess, 0) == null) {
            // Any level-up message was queued before the sync, so the poll above waits 0 ms.
            // Without a level-up, the synced HP must equal the tally.
            assertEquals(ourHp, after);
        } else {
            // A level-up raises both maximum and current HP, so the synced value must exceed the
            // tally.
            assertTrue(after > ourHp);
        }

        network.disconnect();
    }
}
