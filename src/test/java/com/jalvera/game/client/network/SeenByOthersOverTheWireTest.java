package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.nextV2;
import static com.jalvera.game.client.network.StandInTestSupport.poll;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvera.common.achievements.AchievementData;
import com.jalvera.common.achievements.AchievementsDataLoader;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.statistics.PlayerStatType;
import com.jalvera.common.statistics.StatRange;
import com.jalvera.common.trainercard.TrainerCardPaperdollFailures;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.standin.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the others see of a player on the stand-in server: its counters ranked among every account
 * (and the achievement a counter unlocks), the following Pokémon, the trainer card kept hidden, the
 * other players hidden, clothes changed, the alpha rage; and the chat's quick release of a boxed
 * Pokémon. Each answer is what the client's achievement, map and card handling take.
 */
class SeenByOthersOverTheWireTest {
    /**
     * These static fields are set once in startServer and shared by every test.
     */
    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private static final MessageFactory MESSAGES = new MessageFactory();
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time; disconnect
     * empties it again.
     */
    private final List<Client> clients = new ArrayList<>();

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
    void aFishLandedUnlocksItsAchievementAndRanksEveryAccount() throws Exception {
        // The players log in in the given order, and their login answers are cleared from the
        // queue before any request is sent.
        List<Client> met = meet("idle", "fisher");
        Client idle = met.get(0);
        Client angler = met.get(1);
        int mapId = angler.login().getMapId();
        // The walk of five steps right and three up puts the angler where the fish request is made
        // from.
        for (Direction direction : new Direction[]{Direction.RIGHT, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT,
                Direction.RIGHT, Direction.UP, Direction.UP, Direction.UP}) {
            angler.send(MESSAGES.getMovementMessage(direction, false, mapId));
        }
        angler.send(MESSAGES.getFishRequestMessage());
        // A fish is landed in two steps: the test message first, then the pass message that
        // answers it.
        next(Type.FishingTestMess);
        angler.send(MESSAGES.fishingTestPassMessage());

        // The client names the unlocked achievement from the same data (items by name, as its loader reads them).
        AchievementData unlocked = new AchievementsDataLoader(name -> new ItemData(0, name, ItemType.GENERAL_ITEMS, "", null)).get()
                .get(next(Type.Achievement_Unlocked_Mess).getAchievementUnlockedMessage().getAchievementId());
        assertEquals(PlayerStatType.TOTAL_FISHES_CAUGHT, unlocked.getPlayerStatType());
        // A counter of 1 means this achievement unlocks on the first fish.
        assertEquals(1, unlocked.getCounter());

        // The player who has not fished asks for the board, so the answer holds both the top rows
        // and that player's own row.
        idle.send(MESSAGES.getLeaderBoardDataRequestMessage(PlayerStatType.TOTAL_FISHES_CAUGHT, StatRange.ALL_TIME));
        NetworkMessage.LeaderBoardRequestResponseMessage board = next(Type.LeaderBoardDataRequestResponseMess)
                .getLeaderBoardRequestResponseMessage();
        assertEquals("fisher", board.getLeaderBoardData(0).getUsername());
        assertEquals(1, board.getLeaderBoardData(0).getCurrentCounter());
        assertEquals("idle", board.getUserData().getUsername());
        assertEquals(0, board.getUserData().getCurrentCounter());
        // The account with a counter of 0 is still in the list, with the same rank as its own row
        // and below first place, so every account is ranked.
        assertTrue(board.getLeaderBoardDataList().stream().anyMatch(row -> row.getUsername().equals("idle")
                && row.getRank() == board.getUserData().getRank() && row.getRank() > 1));

        // A second fish raises the counter but unlocks nothing more.
        angler.send(MESSAGES.getFishRequestMessage());
        next(Type.FishingTestMess);
        angler.send(MESSAGES.fishingTestPassMessage());
        next(Type.FishingTestAckMess);
        // After the fishing is acknowledged, no unlock message arrives within 500 ms.
        assertNull(poll(Type.Achievement_Unlocked_Mess, 500));
    }

    @Test
    void aBoxedPokemonIsReleasedFromTheChatOnce() throws Exception {
        Client client = meet("releaser").get(0);
        // The third party member is the one moved to a box and then released.
        NetworkMessage.OurPokemonMessage pokemon = client.login().getParty(2);
        client.send(MESSAGES.getPokeDepositMessage(pokemon.getSlotNum(), 0, 0, NetworkMessageV2.BoxPokemonFilterParameters.getDefaultInstance(),
                Collections.emptyList(), false, pokemon.getId()));
        // The deposit is confirmed before the release is asked for.
        next(Type.Poke_Dep_Req_Rep_Mess);

        client.send(MESSAGES.getChatQuickReleasePokemonRequestMessage(pokemon.getId(), 0));
        NetworkMessage.PokemonReleaseResponseDirectlyFromChatMessage released = next(Type.PokemonReleaseResponseDirectlyFromChatMes)
                .getPokemonReleaseResponseDirectlyFromChatMessage();
        // PokemonStorageBoxService names the released Pokémon by this number (its locale needs the game's assets).
        assertTrue(released.getApproved());
        // getNameOfReleasedPokemon carries the species number, which matches the number of the
        // deposited party member.
        assertEquals(pokemon.getPokedexNum(), released.getNameOfReleasedPokemon());

        client.send(MESSAGES.getChatQuickReleasePokemonRequestMessage(pokemon.getId(), 0));
        // The same id is released a second time, and that request is refused.
        assertFalse(next(Type.PokemonReleaseResponseDirectlyFromChatMes).getPokemonReleaseResponseDirectlyFromChatMessage().getApproved());
    }

    @Test
    void theFollowerShowsBehindThePlayerOnTheOtherClient() throws Exception {
        Client walker = meet("walker", "watcher").get(0);
        // The follower is turned on, and the update names the walking player and says to show it.
        walker.send(MESSAGES.getToggleFollowSpriteMessage(true));
        NetworkMessage.OthersFollowingPokemonUpdateMessage shown = next(Type.OthersFollowingPokemonUpdateMess).getOthersFollowingPokemonUpdateMessage();
        assertEquals(walker.login().getId(), shown.getPlayerId());
        assertTrue(shown.getShow());

        // A player who logs in after the toggle learns of the follower from its login answer, not
        // from an update.
        Client late = logIn("late");
        NetworkMessage.EnemyInitMessage seen = enemy(late, walker);
        assertTrue(seen.getShowFollowPokemon());
        assertEquals(walker.login().getParty(0).getPokedexNum(), seen.getFollowingPokemon().getPokedexNumber());
    }

    @Test
    void aHiddenTrainerCardIsRefusedToTheOthers() throws Exception {
        List<Client> met = meet("shy", "curious");
        Client shy = met.get(0);
        Client curious = met.get(1);
        // With the card hidden, the owner's own request is still answered with its card.
        shy.send(MESSAGES.getToggleTrainerCardMessage(false));
        shy.send(MESSAGES.getTrainerCardRequestMessage(shy.login().getId()));
        assertEquals(shy.login().getId(), next(Type.TrainerCardRequestResponseV2Mess).getTrainerCardRequestResponseMessageV2().getId());
        curious.send(MESSAGES.getTrainerCardRequestMessage(shy.login().getId()));
        // Another player's request gets a system chat that names the owner, and no card arrives
        // within 300 ms.
        assertTrue(next(Type.SystemChatMess).getSystemChatMessage().getMessage().contains("shy"));
        assertNull(poll(Type.TrainerCardRequestResponseV2Mess, 300));
    }

    @Test
    void hidingTheOtherPlayersTakesThemOffTheMapUntilShownAgain() throws Exception {
        List<Client> met = meet("hermit", "passer");
        Client hermit = met.get(0);
        Client passer = met.get(1);
        // The first toggle hides the other player, and the answer is a removal naming that
        // player's id.
        hermit.send(MESSAGES.getToggleHideOtherPlayersOnMap());
        assertEquals(passer.login().getId(), next(Type.Enemy_Rem_Mess).getEnemyRemoveMessage().getPlayerId());
        passer.send(MESSAGES.getMovementMessage(NetworkMessage.Direction.UP, false, passer.login().getMapId()));
        // While hidden, the other player's moves are not passed on within 300 ms.
        assertNull(poll(Type.Opp_Movement_Mess, 300));
        hermit.send(MESSAGES.getToggleHideOtherPlayersOnMap());
        // The second toggle shows the other player again, through an init message.
        assertEquals("passer", next(Type.Enemy_Init_Mess).getEnemyInitMessage().getUserName());
    }

    @Test
    void clothesTakenOffGoToTheBagAndTheOthersSeeTheChange() throws Exception {
        Client dresser = meet("dresser", "onlooker").get(0);
        List<Integer> worn = dresser.login().getPaperDollMessage().getPaperDollsList();
        // An update that lists an id of -1 is refused with ITEM_DOESNT_EXISTS, and the test then
        // goes on with the same worn list.
        dresser.send(MESSAGES.getPaperdollUpdateRequestMessage(List.of(worn.get(0), -1)));
        assertEquals(TrainerCardPaperdollFailures.ITEM_DOESNT_EXISTS, TrainerCardPaperdollFailures.fromErrorCode(
                next(Type.PaperdollUpdateResponseMess).getPaperdollUpdateResponseMessage().getErrorCode()));

        // Sending the worn list without its first entry takes that item off.
        dresser.send(MESSAGES.getPaperdollUpdateRequestMessage(worn.subList(1, worn.size())));
        assertTrue(next(Type.PaperdollUpdateResponseMess).getPaperdollUpdateResponseMessage().getSuccess());
        NetworkMessage.ItemMessage back = next(Type.BulkPaperDollUpdateMessOur).getBulkPaperDollUpdateMessageOur().getUpdatedItems(0);
        assertEquals(worn.get(0).intValue(), back.getItemId());
        // The item taken off goes back to the bag with a quantity of 1.
        assertEquals(1, back.getQuantity());
        NetworkMessage.BulkPaperDollUpdateMessageOpp seen = next(Type.BulkPaperDollUpdateMessOpp).getBulkPaperDollUpdateMessageOpp();
        assertEquals(dresser.login().getId(), seen.getPlayerId());
        // The others are told the dresser's id and the single item removed.
        assertEquals(List.of(worn.get(0)), seen.getPaperdollsRemovedList());

        Client late = logIn("latecomer");
        // A player who logs in later does not see the removed item in the dresser's outfit.
        assertFalse(enemy(late, dresser).getPaperDollMessage().getPaperDollsList().contains(worn.get(0)));
    }

    @Test
    void theAlphaRageShowsOnTheOtherClient() throws Exception {
        Client raging = meet("raging", "near").get(0);
        raging.send(MESSAGES.getAlphaRageActivationMessage(raging.login().getId()));
        // The activation reaches the queue as a V2 message carrying the player's database id.
        assertEquals(raging.login().getId(), nextV2(NetworkMessageV2.Type.AlphaRageActivationMess).getAlphaRageActivationMessage()
                .getPlayerDatabaseId());
    }

    /** How the client that logged in sees the other player: the enemy of its login success. */
    private static NetworkMessage.EnemyInitMessage enemy(Client viewer, Client other) {
        // The other player is found among the enemies of the viewer's login success, and the call
        // throws if it is absent.
        return viewer.login().getEnemiesList().stream().filter(e -> e.getId() == other.login().getId()).findFirst().orElseThrow();
    }

    /** Players logged in for the test (in this order), the answers to their logins taken off the queue. */
    private List<Client> meet(String... names) {
        for (String name : names) {
            logIn(name);
        }
        // All the login answers, including those about the others, are dropped at once after the
        // last login.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        // The result is a view of the clients list covering the new players. It must be read
        // before another logIn, because adding to clients makes the view fail on its next use.
        return clients.subList(clients.size() - names.length, clients.size());
    }

    private Client logIn(String name) {
        clients.add(StandInTestSupport.logIn(port, MESSAGES, name, "secret", settings.getProperty("version")));
        return clients.get(clients.size() - 1);
    }

    @AfterEach
    void disconnect() {
        // Every client logged in during the test disconnects, whether it came from meet or logIn.
        clients.forEach(Client::disconnect);
        clients.clear();
    }
}
