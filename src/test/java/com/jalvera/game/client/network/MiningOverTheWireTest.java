/*
 * Logs a client into a StandInServer and drives mining by messages. It walks to an ore, hammers it
 * with interact requests until it breaks, and changes the pickaxe and its skin. The server runs
 * once per class, each test logs in under its own name, and the client is disconnected after every
 * test. Answers are read one message type at a time with next, and each step depends on the state
 * the steps before it left on the server.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.PickaxeSkinDataLoader;
import com.jalvera.common.mining.PickaxeType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.standin.StandInServer;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mining on the stand-in: an ore of the shipped map hammered with the interact key (without a
 * pickaxe first), its loot and the miner's level, and the radar's pickaxe and skin changes (a skin
 * without a pickaxe first). The client's MiningUIService cannot be built headless (its companion
 * takes a progress bar style from the loaded assets), so the fields its handlers read are checked.
 */
class MiningOverTheWireTest {
    /**
     * PICKAXE is the first item id of the BASIC pickaxe type, and SKIN is the first key of the
     * loaded skin data. Whichever ids these iterators yield first are used throughout the class.
     */
    private static final int PICKAXE = PickaxeType.BASIC.getItemIds().iterator().next();
    private static final int SKIN = new PickaxeSkinDataLoader(new ItemDataLoader()).get().keySet().iterator().next();
    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private final MessageFactory messageFactory = new MessageFactory();
    private Client client;

    @BeforeAll
    static void startServer() throws Exception {
        settings = setUp();
        server = new StandInServer(settings);
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * client is assigned by logIn, so every test must log in before this runs.
     */
    @AfterEach
    void logOut() {
        client.disconnect();
    }

    @Test
    void anOreHammeredWithThePickaxeBreaksIntoTheBag() {
        logIn("hammer");
        // From the start tile to the one above the first ore of map 1 (13, 12), facing it.
        walk(client, messageFactory, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT,
                Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN);
        // Interacting with the ore before any pickaxe is equipped must bring the
        // unassigned-pickaxe answer, not a hit.
        client.send(messageFactory.getNpcCheckMessage(Direction.DOWN));
        next(Type.UnassignedPickaxeMess);

        // Equipping the basic pickaxe must succeed before the ore can be hammered.
        client.send(messageFactory.getPickaxeChangeRequestMessage(PICKAXE));
        assertTrue(next(Type.PickAxeChangeResponseMess).getPickaxeChangeResponseMessage().getSuccess());
        NetworkMessage.OreHammeredSuccessMessage hit;
        int hits = 0;
        // Each interaction must count one more hit with the equipped pickaxe. The loop ends when
        // the count reaches the attempts required: with 3 required, it sends three interactions
        // and the last hit reports 3.
        do {
            client.send(messageFactory.getNpcCheckMessage(Direction.DOWN));
            hit = next(Type.OreHammeredSuccessMess).getOreHammeredSuccessMessage();
            assertEquals(++hits, hit.getTotalTimesHammered());
            assertEquals(PICKAXE, hit.getPickaxeItemId());
        } while (hit.getTotalTimesHammered() < hit.getTotalAttemptsRequiredToBreakTheRock());
        // After the ore breaks, it is removed by a message whose player id field holds the ore's
        // npc id. Then loot reaches the bag with a positive quantity, a loot success follows, and
        // the miner is expected at level 2.
        assertEquals(hit.getNpcId(), next(Type.Enemy_Rem_Mess).getEnemyRemoveMessage().getPlayerId());
        assertTrue(next(Type.Item_Rec_Mess).getItemRecievedMessage().getItemMessage().getQuantity() > 0);
        next(Type.OreLootSuccessMess);
        assertEquals(2, next(Type.MinerLevelUpMess).getMinerLevelUpMessage().getLevel());
    }

    @Test
    void theRadarChangesThePickaxeAndPutsASkinOnIt() {
        logIn("skinner");
        // A skin is refused while no pickaxe is equipped. After PICKAXE is equipped, the same
        // request must succeed and name a skin.
        client.send(messageFactory.getPickaxeSkinChangeRequestMessage(SKIN));
        assertFalse(next(Type.PickAxeSkinChangeResponseMess).getPickaxeSkinChangeResponseMessage().getSuccess());
        client.send(messageFactory.getPickaxeChangeRequestMessage(PICKAXE));
        next(Type.PickAxeChangeResponseMess);
        client.send(messageFactory.getPickaxeSkinChangeRequestMessage(SKIN));
        NetworkMessage.PickaxeSkinChangeResponseMessage skin = next(Type.PickAxeSkinChangeResponseMess).getPickaxeSkinChangeResponseMessage();
        assertTrue(skin.getSuccess() && skin.hasPickaxeSkinId());

        // The miner info request must report both the pickaxe and the skin just set.
        client.send(messageFactory.getMinerInfoRequestMessage());
        NetworkMessage.MiningDataInfoResponseMessage radar = next(Type.MiningDataInfoResponseMess).getMiningDataInfoResponseMessage();
        assertEquals(PICKAXE, radar.getPickaxeItemId());
        assertEquals(SKIN, radar.getPickaxeSkinId());
    }

    /**
     * Empties the shared NETWORK_MESSAGES before logging in, since that collection outlives a
     * single test. Every miner uses the same password and the version from the settings.
     */
    private void logIn(String name) {
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        client = StandInTestSupport.logIn(port, messageFactory, name, "pikachu", settings.getProperty("version"));
    }
}
