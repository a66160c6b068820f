package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.utils.Array;
import com.jalvera.common.battle.BattleTier;
import com.jalvera.common.ladder.LadderDateRange;
import com.jalvera.common.ladder.PVPTeamDataError;
import com.jalvera.common.ladder.RankedBattleType;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.pass.GamePassActionFailure;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.hud.dialogs.EventsDialog;
import com.jalvera.standin.StandInServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ranked ladder, game pass, trainer challenges and events requests, built by MessageFactory and
 * sent through DefaultNetworkService, answered by the stand-in server over a real socket; NetworkHandler
 * queues the answers for the game's handlers, and the client's own rule classes read them.
 */
class RankedPassChallengesEventsOverTheWireTest {
    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private static final MessageFactory MESSAGES = new MessageFactory();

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

    @Test
    void rankedTeamWithoutItsPokemonIsRefusedAndTwoQueuedPlayersAreMatched() throws Exception {
        Client first = logIn("misty");
        first.send(MESSAGES.getSavePVPTeamRequestMessage("team", pokemon(999), BattleTier.OU));
        NetworkMessage saved = next(Type.SavePVPTeamResponseMess);
        assertEquals(PVPTeamDataError.POKEMON_NOT_AVAILABLE, PVPTeamDataError.Companion.byId(saved.getSavePVPTeamResponseMessage().getErrorCode()));
        // The team picker looks up the held item of every boxed Pokémon that carries an item id.
        first.send(MESSAGES.getBoxPokemonForPVPTeamAddMessage(1));
        NetworkMessage box = next(Type.GetAllBoxPokemonsForPVPTeamResponseMess);
        assertTrue(box.getGetAllBoxPokemonsForPVPTeamResponseMessage().getBoxInitMessage().getBoxPokemonsList().stream()
                .noneMatch(p -> p.hasItemId() && p.getItemId() < 0));

        first.send(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        first.send(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        next(Type.Already_Looking_For_Ranked);
        Client second = logIn("brock");
        second.send(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        next(Type.Ranked_Pvp_Found);
        next(Type.Ranked_Pvp_Found);
        first.disconnect();
        second.disconnect();
    }

    @Test
    void theLadderDataHoldsARewardsSummaryForEachTierAndPeriodTheDialogOffers() throws Exception {
        Client client = logIn("erika");
        NetworkMessage.LadderInitMessage ladder = next(Type.LadderInitMess).getLadderInitMessage();
        // As LadderDialog's rewardByTierMap and updateRewards read it, for each tier and period of its dropdowns.
        Map<BattleTier, List<NetworkMessage.RankedDateRangeBasedRewardSummaryMessage>> rewardByTier = new HashMap<>();
        ladder.getRankedDateRangeBasedRewardSummaryByTierMessageList().forEach(tier ->
                rewardByTier.put(BattleTier.Companion.get(tier.getTierId()), tier.getRankedDateRangeBasedRewardSummaryMessageList()));
        for (int tierId : ladder.getRankedFeatures().getEnabledTiersList()) {
            for (LadderDateRange range : LadderDateRange.values()) {
                if (range != LadderDateRange.ALL_TIME) {
                    NetworkMessage.RankedDateRangeBasedRewardSummaryMessage summary = rewardByTier.get(BattleTier.Companion.get(tierId)).stream()
                            .filter(reward -> reward.getDateRange() == range.getId()).findFirst().orElseThrow();
                    assertTrue(summary.getRankedRewardSummaryByRanks(0).getRankedRewardSummaryData(0).hasItemId());
                }
            }
        }
        client.disconnect();
    }

    @Test
    void aReachedPassRewardIsClaimedOnce() throws Exception {
        Client client = logIn("may");
        int firstLevel = next(Type.GamePassInitDataMess).getGamePassInitDataMessage().getFreeRewards(0).getLevel();
        client.send(MESSAGES.getPassRewardClaimRequest(false, firstLevel));
        NetworkMessage.GamePassClaimResponseMessage claimed = next(Type.GamePassRewardClaimResponseMess).getGamePassClaimResponseMessage();
        assertTrue(claimed.getSuccess());
        assertTrue(claimed.getItemClaimedWithLatestQuantityMessage().getQuantity() > 0);
        client.send(MESSAGES.getPassRewardClaimRequest(false, firstLevel));
        claimed = next(Type.GamePassRewardClaimResponseMess).getGamePassClaimResponseMessage();
        assertEquals(GamePassActionFailure.ALREADY_CLAIMED, GamePassActionFailure.Companion.get(claimed.getErrorCode()));
        client.disconnect();
    }

    @Test
    void aDailyActivityDoneShowsInTheChallengesAndTheSeekerWithNoTrainerBeatenIsNotReady() throws Exception {
        Client client = logIn("dawn");
        client.send(MESSAGES.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client dawn daily"));
        int done = next(Type.DailyActivityCompletedMess).getDailyActivityCompletedMessage().getActivityId();
        client.send(MESSAGES.getDailyObjectiveDetailsRequestMessage());
        NetworkMessage.DailyActivityDetailsResponseMessage details = next(Type.DailyActivityDetailsResponseMess).getDailyActivityDetailsResponseMessage();
        assertTrue(details.getDailyActivityList().stream().anyMatch(a -> a.getActivityId() == done && a.getCounter() >= a.getRequired()));
        client.send(MESSAGES.getVsSeekerUseRequestMessage());
        next(Type.VsSeekerNotReadyMess);
        client.disconnect();
    }

    @Test
    void aStartedInvasionJoinsTheEventsList() throws Exception {
        Client client = logIn("gary");
        EventsDialog.EventsDialogData.INSTANCE.handle(next(Type.AllEventTrackingDataMess).getAllEventTrackingDataMessage());
        client.send(MESSAGES.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client gary dynamax"));
        EventsDialog.EventsDialogData.INSTANCE.handle(next(Type.AllEventTrackingDataMess).getAllEventTrackingDataMessage());
        assertEquals(NetworkMessage.TrackableEventState.RUNNING,
                EventsDialog.EventsDialogData.INSTANCE.getAllEvents().get(NetworkMessage.TrackableEvent.DYNAMAX).getTrackableEventState());
        // The events button during an invasion asks for its leaderboard.
        client.send(MESSAGES.getDynamaxInvasionRequestMessage());
        next(Type.DynamaxLeaderboardUpdateMess);
        client.disconnect();
    }

    private static Client logIn(String name) {
        // What earlier logins left unread in the shared queue goes.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        return StandInTestSupport.logIn(port, MESSAGES, name, "secret", settings.getProperty("version"));
    }

    private static Array<NetworkMessage.PVPTeamPokemonWithBoxNumber> pokemon(int id) {
        Array<NetworkMessage.PVPTeamPokemonWithBoxNumber> ids = new Array<>();
        ids.add(NetworkMessage.PVPTeamPokemonWithBoxNumber.newBuilder().setPokemonId(id).build());
        return ids;
    }

}
