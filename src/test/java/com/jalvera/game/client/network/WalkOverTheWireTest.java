package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.logIn;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.standin.StandInServer;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two clients log in to the stand-in server; what one walks, as MapManager sends it (a turn, then
 * a step), reaches the other as the opponent's movement, and the position sync that unlocks input
 * answers the tile the step ended on.
 */
class WalkOverTheWireTest {
    private static StandInServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        server = new StandInServer(setUp());
        // Port 0 lets the bind pick any free port, and the port that start returns is the one both
        // clients must connect to.
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void aStepReachesTheOtherPlayerAndTheSyncAnswersIt() throws Exception {
        MessageFactory messageFactory = new MessageFactory();
        Client walker = logIn(port, messageFactory, "walker", "secret", "test");
        NetworkMessage.LoginSuccessMessage walkerLogin = walker.login();
        Client watcher = logIn(port, messageFactory, "watcher", "secret", "test");
        // Anything queued during the two logins is dropped here, so the next() calls below match
        // only messages the walk causes.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();

        // The turn is RIGHT only when the walker faces LEFT, and LEFT otherwise, so it never
        // equals the login facing. This makes the first message a pure turn and the second a step
        // in that direction.
        Direction turn = walkerLogin.getFacing() == Direction.LEFT ? Direction.RIGHT : Direction.LEFT;
        walker.send(messageFactory.getMovementMessage(turn, false, walkerLogin.getMapId()));
        walker.send(messageFactory.getMovementMessage(turn, false, walkerLogin.getMapId()));
        walker.send(messageFactory.getMovementMessage(Direction.UP, true, walkerLogin.getMapId()));

        // The watcher learns of the walker by its login id, and the first direction it reports is
        // the turn.
        NetworkMessage.OpponentMovementMessage seen = next(NetworkMessage.Type.Opp_Movement_Mess).getOpponentMovementMessage();
        assertEquals(walkerLogin.getId(), seen.getId());
        assertEquals(turn, seen.getDirections(0));
        NetworkMessage sync = next(NetworkMessage.Type.Sync_Upd_Mess);
        // One step is 32 along x. For example, a login x of 320 and a LEFT turn must give a sync x
        // of 288, with y unchanged from login.
        int step = turn == Direction.LEFT ? -32 : 32;
        assertEquals(walkerLogin.getPosX() + step, sync.getSyncUpdateMessage().getPosX());
        assertEquals(walkerLogin.getPoxY(), sync.getSyncUpdateMessage().getPosY());

        walker.disconnect();
        watcher.disconnect();
    }
}
