/*
 * Runs event, leaderboard and moderation flows against one StandInServer shared by every test in
 * the class. It starts before the first test and stops after the last. The server and its accounts
 * persist between tests, so each test logs in under its own name. Server commands go out as
 * command messages built by command, and replies are read back with next, nextV2 or poll.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.nextV2;
import static com.jalvera.game.client.network.StandInTestSupport.poll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.util.ModTools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The swarm dialog's cancel and reset, the battle tower and bug contest leaderboards, and a
 * moderator's Pokémon view, system check and warning, through the stand-in; the moderator is the
 * account that assets/server.properties names in standin.moderators.
 */
class EventsLeaderboardsModeratorOverTheWireTest {
    private static final MessageFactory FACTORY = new MessageFactory();
    /**
     * Shared by all tests; it supplies the running server, its settings and its port.
     */
    private static StandInTestSupport.Server server;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandInTestSupport.Server.start();
    }

    @AfterAll
    static void stopServer() {
        server.server().stop();
    }

    @Test
    void aPushedSwarmIsResetThenCancelledOnce() {
        Client client = logIn("brock");
        // The DEBUG_CLIENT command makes the server push a swarm to brock, and that swarm must
        // allow both cancel and reset.
        client.send(command(ServerCommand.DEBUG_CLIENT, "/debug_client brock swarm"));
        NetworkMessage.SwarmActiveMessage swarm = next(Type.SwarmActiveMess).getSwarmActiveMessage();
        assertTrue(swarm.getCanCancel() && swarm.getCanReset());
        // Reset and cancel each report the swarm's own map.
        client.send(FACTORY.getSwarmResetRequestMessage(swarm.getRegionId()));
        assertEquals(swarm.getMapId(), next(Type.SwarmResetMess).getSwarmResetMessage().getUnderlying().getMapId());
        client.send(FACTORY.getSwarmCancellationRequestMessage(swarm.getRegionId()));
        assertEquals(swarm.getMapId(), next(Type.SwarmOverMess).getSwarmOverMessage().getMapId());
        // A second cancellation of the same region must bring no further SwarmOverMess, so poll
        // with a 500 wait returns null.
        client.send(FACTORY.getSwarmCancellationRequestMessage(swarm.getRegionId()));
        assertNull(poll(Type.SwarmOverMess, 500));
        client.disconnect();
    }

    @Test
    void theTowerAndBugContestLeaderboardsAnswer() {
        Client client = logIn("dawn");
        // The leaderboard UI message is read right after login, before the request is sent.
        next(Type.BattleTowerLeaderboardUiAddMess);
        client.send(FACTORY.getBattleTowerLeaderboardRequestMessage());
        assertEquals(0, next(Type.BattleTowerLeaderboardUIRequestResponseMess).getBattleTowerLeaderboardUIRequestResponseMessage()
                .getCurrentStreak());
        // The competition started by the command must be on the player's own map.
        client.send(command(ServerCommand.MISC_COMMAND, "/misc bugcompetition 1"));
        assertEquals(client.login().getMapId(), next(Type.BugCompetitionStartedMess).getBugCompetitionStartedMessage().getMapId());
        client.send(FACTORY.getBugLeaderBoardUpdateRequestMessage());
        // A fresh competition reports rank 0 for this player. Ending it must send the over
        // message.
        assertEquals(0, next(Type.BugCompetitionLeaderboardUpdateMess).getBugCompetitionLeaderboardUpdateMessage().getPlayerRank());
        client.send(command(ServerCommand.MISC_COMMAND, "/misc bugcompetition end"));
        next(Type.BugCompetitionOverMess);
        client.disconnect();
    }

    @Test
    void aModeratorViewsAPokemonChecksASystemAndWarns() throws Exception {
        // Takes the first name in the comma-separated standin.moderators list, trimmed; for
        // example, "a, b" gives "a".
        String moderatorName = server.settings().getProperty("standin.moderators").split(",")[0].trim();
        Client moderator = logIn(moderatorName);
        // The player logs in with the server's own version setting instead of going through
        // server.logIn.
        Client player = StandInTestSupport.logIn(server.port(), FACTORY, "gary", "secret", server.settings().getProperty("version"));
        moderator.send(FACTORY.getPokemonDetailsForModeratorViewRequestMessage(player.login().getParty(0).getId()));
        NetworkMessage.ModeratorPokemonViewResponseMessage view = next(Type.ModeratorPokemonViewResponseMess).getModeratorPokemonViewResponseMessage();
        assertFalse(view.getPokemonName().isEmpty());
        // The view shows the first six comma-separated values as HP, DEF, ATK, SPEED, SP. ATK and SP. DEF.
        assertTrue(view.getIvValues().matches("\\d+(,\\d+){5}"));

        // The player's client answers the check itself (ModTools); the programs reach the moderator's chat.
        StandInTestSupport.provide("provideNetworkServiceProvider", player.network());
        moderator.send(command(ServerCommand.DEBUG_CLIENT, "/debug_client gary systemcheck"));
        // provide must run before this call, so ModTools answers the check over gary's connection.
        new ModTools().handleSystemCheckMessage(next(Type.User_System_Check_Req_Mess).getUserSystemCheckRequestMessage());
        assertEquals("gary", next(Type.BasicChatBroadcastMess).getBasicChatBroadcastMessage().getSender());

        // "offline" is for a player who is not online, so gary gets no warning from it.
        moderator.send(command(ServerCommand.WARN, "/warn offline gary Be kind"));
        moderator.send(command(ServerCommand.WARN, "/warn online gary Be kind"));
        // Exactly one warning may arrive. The online warning is read here, and poll finding no
        // second one within 500 shows that the offline warning sent nothing.
        assertEquals("Be kind", nextV2(NetworkMessageV2.Type.PlayerWarningMess).getPlayerWarningMessage().getWarningText());
        assertNull(StandInTestSupport.poll(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.PlayerWarningMess, 500));
        moderator.disconnect();
        player.disconnect();
    }

    private static NetworkMessage command(ServerCommand command, String text) {
        // Builds a server command message from the command's id and the full typed text.
        return FACTORY.getServerCommandMessage(command.getId(), text);
    }

    private static Client logIn(String name) {
        // Logs in through the shared server with its default credentials.
        return server.logIn(name);
    }
}
