package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.nextV2;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.MessageLite;
import com.jalvera.common.fishing.FishingBaitType;
import com.jalvera.common.fishing.FishingRodChangeFailureCode;
import com.jalvera.common.fishing.FishingRodType;
import com.jalvera.common.mining.MiningSiteType;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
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
 * Fishing, its skill dialog, the treasure minigame, the fishing competition and the mining radar:
 * the client's requests, built by MessageFactory and sent through DefaultNetworkService, reach the
 * stand-in server, and NetworkHandler queues its answers for the game screen's message handler.
 */
class FishingOverTheWireTest {
    /**
     * Shared by every test of the class: set in startServer, and read by walkToWater for the map
     * id and by logIn for the client version.
     */
    private static Properties settings;
    private static StandInServer server;
    /**
     * The port that start returned; every login connects to it.
     */
    private static int port;
    private final MessageFactory messageFactory = new MessageFactory();
    /**
     * The current test's connection, set only by logIn; disconnect after each test reads it, so
     * every test must log in first.
     */
    private Client client;

    /**
     * One server serves all four tests; start is asked for port 0, and the port it returns is kept
     * for the logins.
     */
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

    @AfterEach
    void disconnect() {
        client.disconnect();
    }

    /**
     * Fishing from the start tile is refused with InvalidFishingSpot. After walkToWater the
     * request gets a bite with a positive answer window, and passing it lands a fish: the party
     * the login reported grows by one and the fishing level reaches 2. The treasure minigame that
     * follows is answered with the indicator on the server's own target, which the server accepts
     * and rewards with basic bait first.
     */
    @Test
    void facingWaterABiteAnsweredInTimeLandsAFishAndRaisesTheLevel() {
        NetworkMessage.LoginSuccessMessage login = logIn("angler");
        send(messageFactory.getFishRequestMessage());
        next(NetworkMessage.Type.InvalidFishingSpot);

        walkToWater();
        send(messageFactory.getFishRequestMessage());
        assertTrue(next(NetworkMessage.Type.FishingTestMess).getFishingTestMessage().getTimeToRespondMs() > 0);
        send(messageFactory.fishingTestPassMessage());
        next(NetworkMessage.Type.FishingTestAckMess);
        // For example, a login with a party of 1 expects a full party update with 2.
        assertEquals(login.getPartyCount() + 1, next(NetworkMessage.Type.FullPartyUpdateMess).getFullPartyUpdateMessage().getPartyCount());
        assertEquals(2, next(NetworkMessage.Type.FishingLevelUpMess).getFishingLevelUpMessage().getNewLevel());

        NetworkMessageV2.TreasureMinigameStartMessage treasure = nextV2(NetworkMessageV2.Type.TreasureMinigameStartMess)
                .getTreasureMinigameStartMessage();
        // Both claimed positions are the target the start message gave, so the claim agrees with
        // the server's own values.
        send(NetworkMessageV2.newBuilder().setType(NetworkMessageV2.Type.TreasureMinigameClientResultMess)
                .setTreasureMinigameClientResultMessage(NetworkMessageV2.TreasureMinigameClientResultMessage.newBuilder()
                        .setClaimedSuccess(true).setClaimedIndicatorPosition(treasure.getTargetPosition())
                        .setClaimedTargetPosition(treasure.getTargetPosition())).build());
        NetworkMessageV2.TreasureMinigameServerResultMessage result = nextV2(NetworkMessageV2.Type.TreasureMinigameServerResultMess)
                .getTreasureMinigameServerResultMessage();
        assertTrue(result.getSuccess());
        assertEquals(FishingBaitType.BASIC.getItemId(), result.getRewards(0).getItemId());
    }

    /**
     * The equipped-rod status that follows the login and the skill dialog's answer both name the
     * first item id of OLD_ROD, at level 1. A change to GOOD_ROD succeeds, while a bait item id
     * offered as a rod is refused with INVALID_ROD. Choosing basic bait reports its full uses
     * before maintenance, and applying a module with that bait id fails.
     */
    @Test
    void theSkillDialogShowsTheRodAndAnswersItsChanges() {
        logIn("rodder");
        int oldRod = FishingRodType.OLD_ROD.getItemIds().iterator().next();
        assertEquals(oldRod, nextV2(NetworkMessageV2.Type.FishingRodEquippedStatusMess).getFishingRodEquippedStatusMessage()
                .getEquippedFishingRodId());
        send(messageFactory.getFishingSkillRequestMessage());
        NetworkMessage.FishingSkillMessage skill = next(NetworkMessage.Type.FishingSkillResponseMess).getFishingSkillMessage();
        assertEquals(1, skill.getLevel());
        assertEquals(oldRod, skill.getRodId());

        int goodRod = FishingRodType.GOOD_ROD.getItemIds().iterator().next();
        send(messageFactory.getFishingRodChangeRequestMessage(goodRod));
        NetworkMessageV2.FishingRodChangeResponseMessage rod = nextV2(NetworkMessageV2.Type.FishingRodChangeResponseMess)
                .getFishingRodChangeResponseMessage();
        assertTrue(rod.getSuccess());
        assertEquals(goodRod, rod.getFishingRodItemId());
        send(messageFactory.getFishingRodChangeRequestMessage(FishingBaitType.BASIC.getItemId()));
        assertEquals(FishingRodChangeFailureCode.INVALID_ROD.getId(), nextV2(NetworkMessageV2.Type.FishingRodChangeResponseMess)
                .getFishingRodChangeResponseMessage().getFailureCode());

        send(messageFactory.getFishingBaitChangeRequestMessage(FishingBaitType.BASIC.getItemId()));
        assertEquals(FishingBaitType.BASIC.getUsesBeforeMaintenance(), nextV2(NetworkMessageV2.Type.FishingBaitChangeResponseMess)
                .getFishingBaitChangeResponseMessage().getBaitUsageLeft());
        send(messageFactory.getFishingModuleApplyRequestMessage(FishingBaitType.BASIC.getItemId()));
        assertFalse(nextV2(NetworkMessageV2.Type.FishingModuleApplyResponseMess).getFishingModuleApplyResponseMessage().getSuccess());
    }

    /**
     * The misc server command starts a competition before any fishing. The only entrant's catch
     * has a positive weight and rank 1, the leaderboard lists that player first with one fish, and
     * the end command names them first of the top three.
     */
    @Test
    void aCompetitionWeighsTheCatchRanksItAndEndsWithTheTopThree() {
        logIn("racer");
        send(messageFactory.getServerCommandMessage(ServerCommand.MISC_COMMAND.ordinal(), "/misc fishingcompetition 1"));
        next(NetworkMessage.Type.FishingCompetitionStartedMess);
        walkToWater();
        send(messageFactory.getFishRequestMessage());
        next(NetworkMessage.Type.FishingTestMess);
        send(messageFactory.fishingTestPassMessage());
        assertTrue(next(NetworkMessage.Type.FishingCompetitionCaughtFishWeightMess).getFishingCompetitionCaughtFishWeightMessage().getWeight() > 0);
        assertEquals(1, next(NetworkMessage.Type.FishingRankUpdateMess).getFishingRankUpdateMessage().getRank());

        send(messageFactory.getFishingLeaderBoardUpdateRequestMessage());
        NetworkMessage.FishingCompetitionLeaderboardUpdateMessage board = next(NetworkMessage.Type.FishingCompetitionLeaderboardUpdateMess)
                .getFishingCompetitionLeaderboardUpdateMessage();
        assertEquals("racer", board.getData(0).getUsername());
        assertEquals(1, board.getTotalFishCaught());

        send(messageFactory.getServerCommandMessage(ServerCommand.MISC_COMMAND.ordinal(), "/misc fishingcompetition end"));
        assertEquals("racer", next(NetworkMessage.Type.FishingCompetitionOverMess).getFishingCompetitionOverMessage()
                .getTopThree(0).getUsername());
    }

    /**
     * The radar answer lists one site fewer than MiningSiteType has values, and its first site is
     * AVAILABLE.
     */
    @Test
    void theMiningRadarListsTheMiningSites() {
        logIn("miner");
        send(messageFactory.getMinerInfoRequestMessage());
        NetworkMessage.MiningDataInfoResponseMessage radar = next(NetworkMessage.Type.MiningDataInfoResponseMess)
                .getMiningDataInfoResponseMessage();
        assertEquals(MiningSiteType.values().length - 1, radar.getMiningSiteDataForPlayerCount());
        assertEquals(NetworkMessage.MiningSiteState.AVAILABLE, radar.getMiningSiteDataForPlayer(0).getMiningSiteState());
    }

    /** From the start tile to the shore below the shipped map's water: right four, up two. */
    private void walkToWater() {
        // Integer.parseInt throws NumberFormatException when test.client.map is missing or is not
        // a number.
        int mapId = Integer.parseInt(settings.getProperty("test.client.map"));
        // Five steps right, then three up, each sent as one movement message on that map with no
        // wait for an answer in between.
        for (Direction direction : new Direction[]{Direction.RIGHT, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT,
                Direction.RIGHT, Direction.UP, Direction.UP, Direction.UP}) {
            send(messageFactory.getMovementMessage(direction, false, mapId));
        }
    }

    private NetworkMessage.LoginSuccessMessage logIn(String name) {
        // Cleared before the login so that next reads no answer left over from an earlier test.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        client = StandInTestSupport.logIn(port, messageFactory, name, "pikachu", settings.getProperty("version"));
        // The login success message; the first test compares its party count against the party
        // update after the catch.
        return client.login();
    }

    private void send(MessageLite message) {
        client.send(message);
    }
}
