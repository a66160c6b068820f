package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.actors;
import static com.jalvera.game.client.network.StandInTestSupport.loadAssets;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.jalvera.common.battle.BattleTier;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.ladder.PVPTeamDataError;
import com.jalvera.common.ladder.RankedBattleType;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.pass.GamePassActionFailure;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.ranked.LadderDialog;
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService;
import com.jalvera.game.client.ui.hud.dialogs.EventsDialog;
import com.jalvera.standin.StandInServer;

import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ranked ladder, game pass, trainer challenges and events requests, built by MessageFactory and
 * sent through DefaultNetworkService, answered by the stand-in server over a real socket; NetworkHandler
 * queues the answers for the game's handlers, and the client's own rule classes read them.
 */
class RankedPassChallengesEventsOverTheWireTest {
    /**
     * These static fields are set once in startServer and read by every test, so the server and
     * its port outlive each single test.
     */
    private static Properties settings;
    private static StandInServer server;
    private static int port;
    /**
     * One MessageFactory builds the requests of every test.
     */
    private static final MessageFactory MESSAGES = new MessageFactory();

    @BeforeAll
    static void startServer() throws Exception {
        settings = setUp();
        server = new StandInServer(settings);
        // The port the server bound to, which logIn connects to.
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void rankedTeamWithoutItsPokemonIsRefusedAndTwoQueuedPlayersAreMatched() throws Exception {
        Client first = logIn("misty");
        // The team lists a single Pokémon id that the new account cannot use, as the expected
        // POKEMON_NOT_AVAILABLE answer shows.
        first.send(MESSAGES.getSavePVPTeamRequestMessage("team", pokemon(999), BattleTier.OU));
        NetworkMessage saved = next(Type.SavePVPTeamResponseMess);
        assertEquals(PVPTeamDataError.POKEMON_NOT_AVAILABLE, PVPTeamDataError.Companion.byId(saved.getSavePVPTeamResponseMessage().getErrorCode()));
        // The team picker looks up the held item of every boxed Pokémon that carries an item id.
        first.send(MESSAGES.getBoxPokemonForPVPTeamAddMessage(1));
        NetworkMessage box = next(Type.GetAllBoxPokemonsForPVPTeamResponseMess);
        // Only item ids that are actually set are checked, and each must be non-negative so that
        // the held-item lookup has a real id.
        assertTrue(box.getGetAllBoxPokemonsForPVPTeamResponseMessage().getBoxInitMessage().getBoxPokemonsList().stream()
                .noneMatch(p -> p.hasItemId() && p.getItemId() < 0));

        first.send(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        // The same player asks twice, and the second request is answered with
        // Already_Looking_For_Ranked, which shows the first request is still queued.
        first.send(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        next(Type.Already_Looking_For_Ranked);
        Client second = logIn("brock");
        second.send(MESSAGES.getRankedPvpRequestMessage(BattleTier.RANDOM.getId(), RankedBattleType.RANKED.getId()));
        // Once a second player queues for the same tier and type, the pair is matched. Both
        // players share one message queue, so two Ranked_Pvp_Found answers arrive, one for each
        // player.
        next(Type.Ranked_Pvp_Found);
        next(Type.Ranked_Pvp_Found);
        first.disconnect();
        second.disconnect();
    }

    @Test
    void theLadderDialogShowsTheRewardsSummaryOfEachTierAndPeriodItOffers() throws Exception {
        // The assets are loaded before the item data is read and before the dialog is built.
        loadAssets();
        Client client = logIn("erika");
        // The ladder data sent at login does two jobs: it opens the dialog, and it gives the
        // values the labels are checked against.
        NetworkMessage.LadderInitMessage ladder = next(Type.LadderInitMess).getLadderInitMessage();
        // The rewards' items that the small item list of the test resources lacks join the client's item data.
        ladder.getRankedDateRangeBasedRewardSummaryByTierMessageList().stream()
                .flatMap(tier -> tier.getRankedDateRangeBasedRewardSummaryMessageList().stream()).flatMap(RankedPassChallengesEventsOverTheWireTest::rewards)
                .filter(reward -> ItemUIUtils.getItemData(reward.getItemId()) == null)
                .forEach(reward -> ItemUIUtils.addItemData(new ItemData(reward.getItemId(), "Item " + reward.getItemId(), ItemType.GENERAL_ITEMS, "", null)));
        // The ladder data kept from the login opens the dialog (the HUD's ladder button); the requests
        // its views make go out on the test's connection, and the answers go to the service.
        RankedBattleService ranked = new RankedBattleService(mock(MapManager.class));
        // The data must be set before showRankedDialogIfNotShown, because the dialog is opened
        // from it.
        ranked.setLadderInitData(ladder);
        // A mocked Batch gives the Stage a real actor tree without any drawing.
        Stage stage = new Stage(new ScreenViewport(), mock(Batch.class));
        ranked.showRankedDialogIfNotShown(stage, mock(OurPlayer.class));
        // peek returns the last actor added, which is the dialog just shown.
        LadderDialog dialog = (LadderDialog) stage.getActors().peek();
        client.send(MESSAGES.getLadderPVPTeamsRequestMessage());
        // The test sends the request that the dialog's view makes and passes the answer to the
        // service, which stands in for the game's message handler.
        ranked.handleLadderDialogGetPVPTeamForSelectResponseMessage(
                next(Type.LadderDialogGetPVPTeamForSelectResponseMess).getLadderDialogGetPVPTeamForSelectResponseMessage());
        LocaleService locale = LocaleService.of("ranked");
        // The rewards tab is pressed first, and its reward data is fetched before the summary tab
        // is opened.
        press(dialog, locale.get("rewards"));
        client.send(MESSAGES.getLadderPlayerRewardDataRequestMessage());
        ranked.handleLadderRewardDataResponseMessage(next(Type.LadderRewardDataResponseMess).getLadderRewardDataResponseMessage());
        press(dialog, locale.get("rewards_summary"));

        // Each tier and period of its dropdowns shows the quantities of the ranks' and participation items sent for them.
        SelectBox<LadderDialog.BattleTierSelectBoxValue> tiers = actors(dialog, SelectBox.class).get(0);
        // The second SelectBox found in the dialog holds the periods, and the first holds the
        // tiers.
        SelectBox<LadderDialog.DateRangeSelectBoxValue> periods = actors(dialog, SelectBox.class).get(1);
        // Every tier and period pair the dropdowns offer is tried, and setSelected fires the
        // change event that rebuilds the summary.
        for (LadderDialog.BattleTierSelectBoxValue tier : tiers.getItems()) {
            tiers.setSelected(tier);
            for (LadderDialog.DateRangeSelectBoxValue period : periods.getItems()) {
                periods.setSelected(period);
                // The expected summary is the one whose tier id and date range id match the
                // current selection; if the data has no entry for a pair the dialog offers,
                // orElseThrow fails the test.
                NetworkMessage.RankedDateRangeBasedRewardSummaryMessage sent = ladder.getRankedDateRangeBasedRewardSummaryByTierMessageList().stream()
                        .filter(t -> t.getTierId() == tier.getBattleTier().getId()).flatMap(t -> t.getRankedDateRangeBasedRewardSummaryMessageList().stream())
                        .filter(summary -> summary.getDateRange() == period.getLadderDateRange().getId()).findFirst().orElseThrow();
                // Only labels ending in " x" and digits count, and each is cut at its last space.
                // For example, "Item 12 x5" becomes " x5". The lists must match in order, and the
                // message names the tier and period that failed.
                assertEquals(rewards(sent).map(reward -> " x" + reward.getItemQuantity()).toList(),
                        actors(dialog, Label.class).stream().map(label -> label.getText().toString()).filter(text -> text.matches(".* x\\d+"))
                                .map(text -> text.substring(text.lastIndexOf(' '))).toList(), tier + " " + period);
            }
        }
        client.disconnect();
    }

    /** The items of a rewards summary: its ranks', then those for taking part. */
    private static Stream<NetworkMessage.RankedRewardSummaryData> rewards(NetworkMessage.RankedDateRangeBasedRewardSummaryMessage summary) {
        // The ranks' items come first and the participation items last, which is the order the
        // labels are compared in.
        return Stream.concat(summary.getRankedRewardSummaryByRanksList().stream().flatMap(ranks -> ranks.getRankedRewardSummaryDataList().stream()),
                summary.getParticipationDataList().stream());
    }

    /** Checks the dialog's button that reads that text, as a click does, which fires its change listeners. */
    private static void press(Actor dialog, String text) {
        // This picks the first button that has a label with exactly that text, and throws if none
        // does.
        actors(dialog, Button.class).stream().filter(button -> actors(button, Label.class).stream()
                .anyMatch(label -> label.getText().toString().equals(text))).findFirst().orElseThrow().setChecked(true);
    }

    @Test
    void aReachedPassRewardIsClaimedOnce() throws Exception {
        Client client = logIn("may");
        // The level of the first free reward in the pass data sent at login.
        int firstLevel = next(Type.GamePassInitDataMess).getGamePassInitDataMessage().getFreeRewards(0).getLevel();
        client.send(MESSAGES.getPassRewardClaimRequest(false, firstLevel));
        NetworkMessage.GamePassClaimResponseMessage claimed = next(Type.GamePassRewardClaimResponseMess).getGamePassClaimResponseMessage();
        assertTrue(claimed.getSuccess());
        // A successful claim returns the item with its new quantity, which is above zero.
        assertTrue(claimed.getItemClaimedWithLatestQuantityMessage().getQuantity() > 0);
        client.send(MESSAGES.getPassRewardClaimRequest(false, firstLevel));
        // A second claim of the same level is refused and carries the ALREADY_CLAIMED error code.
        claimed = next(Type.GamePassRewardClaimResponseMess).getGamePassClaimResponseMessage();
        assertEquals(GamePassActionFailure.ALREADY_CLAIMED, GamePassActionFailure.Companion.get(claimed.getErrorCode()));
        client.disconnect();
    }

    @Test
    void aDailyActivityDoneShowsInTheChallengesAndTheSeekerWithNoTrainerBeatenIsNotReady() throws Exception {
        Client client = logIn("dawn");
        // The debug command completes a daily activity for this player, and the server answers
        // with that activity's id.
        client.send(MESSAGES.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client dawn daily"));
        int done = next(Type.DailyActivityCompletedMess).getDailyActivityCompletedMessage().getActivityId();
        client.send(MESSAGES.getDailyObjectiveDetailsRequestMessage());
        NetworkMessage.DailyActivityDetailsResponseMessage details = next(Type.DailyActivityDetailsResponseMess).getDailyActivityDetailsResponseMessage();
        // In the details list, the completed activity's counter has reached its required count.
        assertTrue(details.getDailyActivityList().stream().anyMatch(a -> a.getActivityId() == done && a.getCounter() >= a.getRequired()));
        client.send(MESSAGES.getVsSeekerUseRequestMessage());
        // A fresh account has beaten no trainer, so the seeker answers that it is not ready.
        next(Type.VsSeekerNotReadyMess);
        client.disconnect();
    }

    @Test
    void aStartedInvasionJoinsTheEventsList() throws Exception {
        Client client = logIn("gary");
        // EventsDialogData is a singleton shared across tests, so the list sent at login is
        // handled first, before the command changes it.
        EventsDialog.EventsDialogData.INSTANCE.handle(next(Type.AllEventTrackingDataMess).getAllEventTrackingDataMessage());
        client.send(MESSAGES.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client gary dynamax"));
        EventsDialog.EventsDialogData.INSTANCE.handle(next(Type.AllEventTrackingDataMess).getAllEventTrackingDataMessage());
        // After the dynamax debug command the server sends the event list again, with the DYNAMAX
        // event now running.
        assertEquals(NetworkMessage.TrackableEventState.RUNNING,
                EventsDialog.EventsDialogData.INSTANCE.getAllEvents().get(NetworkMessage.TrackableEvent.DYNAMAX).getTrackableEventState());
        // The events button during an invasion asks for its leaderboard.
        client.send(MESSAGES.getDynamaxInvasionRequestMessage());
        // The leaderboard request is answered with an update.
        next(Type.DynamaxLeaderboardUpdateMess);
        client.disconnect();
    }

    private static Client logIn(String name) {
        // What earlier logins left unread in the shared queue goes.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        // Every account logs in with the same password and the version from the settings.
        return StandInTestSupport.logIn(port, MESSAGES, name, "secret", settings.getProperty("version"));
    }

    /**
     * This builds a one-member team in the gdx Array that getSavePVPTeamRequestMessage takes.
     */
    private static Array<NetworkMessage.PVPTeamPokemonWithBoxNumber> pokemon(int id) {
        Array<NetworkMessage.PVPTeamPokemonWithBoxNumber> ids = new Array<>();
        ids.add(NetworkMessage.PVPTeamPokemonWithBoxNumber.newBuilder().setPokemonId(id).build());
        return ids;
    }

}
