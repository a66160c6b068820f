/*
 * Two accounts on one StandInServer, shared by every test of the class, go through friendship,
 * crew, trade and party flows. Each test sends requests built by the shared MessageFactory through
 * a Client, then waits with take for an answer of a given type. Both clients' NetworkHandlers feed
 * one queue, so answers are told apart by message type, and where needed by content, not by which
 * client received them. Answers a test does not take stay queued for later takes. Whatever one
 * test leaves on the server (a friendship, a crew, a finished trade) is still there for the tests
 * after it.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.logIn;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvera.common.data.RelationType;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.standin.StandInServer;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two players logged in to the stand-in at once, each through DefaultNetworkService and
 * NetworkHandler, make friends, a crew, a trade and a party with the requests MessageFactory
 * builds; the answers reach the queue the game screen reads.
 */
class SocialOverTheWireTest {
    /**
     * Built in logInTwoPlayers from the settings setUp read, and stopped only after every test has
     * run.
     */
    private static StandInServer server;
    /**
     * One factory serves both clients; which account a request comes from depends only on the
     * Client that sends it.
     */
    private static final MessageFactory FACTORY = new MessageFactory();
    /**
     * Login data of each account (database id, party, money) is read straight from these records
     * by the tests.
     */
    private static Client ash;
    private static Client misty;

    @BeforeAll
    static void logInTwoPlayers() throws Exception {
        // setUp starts headless Gdx and puts mocked managers into the graph NetworkHandler asks on
        // login, so it must run before either logIn.
        Properties settings = setUp();
        server = new StandInServer(settings);
        // Port 0 lets the server bind any free port; the port it bound is returned and both logins
        // use it.
        int port = server.start(HOST, 0);
        // logIn registers the name before logging in, so both names must register successfully on
        // this fresh server; the version is the one from the settings the server read.
        ash = logIn(port, FACTORY, "ash", "secret", settings.getProperty("version"));
        misty = logIn(port, FACTORY, "misty", "secret", settings.getProperty("version"));
    }

    @AfterAll
    static void stopServer() {
        // Both connections close before the server stops.
        ash.disconnect();
        misty.disconnect();
        server.stop();
    }

    @Test
    void befriendThenListShowsTheFriend() {
        // ash asks to add misty; the server confirms to ash and pushes an incoming request to
        // misty, and both answers land in the one queue.
        ash.send(FACTORY.getFriendActionRequestMessage(NetworkMessage.FriendActionType.P_ADD, "misty"));
        take(NetworkMessage.class, m -> m.getType() == Type.Friend_Req_Sent_Succ_Mess);
        NetworkMessage incoming = take(NetworkMessage.class, m -> m.getType() == Type.Inc_Friend_Request_Mess);
        // The incoming request names its sender.
        assertEquals("ash", incoming.getFriendRequestMessage().getUsername());

        // misty accepts by passing back the very request message she received.
        misty.send(FACTORY.getFriendRequestResponseMessage(true, incoming.getFriendRequestMessage()));
        take(NetworkMessage.class, m -> m.getType() == Type.Pending_Friend_Request_Response_Mess);
        ash.send(FACTORY.getFriendDetailRequestMessage());
        // ash has only one relation at this point, so the first detail entry is misty.
        NetworkMessage.RelationshipPlayerDetailMessage friend = take(NetworkMessage.class, m -> m.getType() == Type.Relation_Data_Mess)
                .getRelationshipDataMessage().getRelationshipPlayerDetailMessage(0);
        assertEquals("misty", friend.getUsername());
        assertEquals(RelationType.FRIEND.id, friend.getRelationType());
        // misty is still connected, so the relation reports her online.
        assertTrue(friend.getOnline());
    }

    @Test
    void crewStoresAPokemonAndShowsItInStorage() {
        // With no crew yet, the details request is answered with Create_Crew_Info_Mess, which is
        // awaited before the crew is created.
        ash.send(FACTORY.getCrewDetailsRequestMessage());
        take(NetworkMessage.class, m -> m.getType() == Type.Create_Crew_Info_Mess);
        ash.send(FACTORY.getCreateCrewMessage("Kanto"));
        take(NetworkMessage.class, m -> m.getType() == Type.Crew_Action_Succ_Mess);

        // Slot 1 of ash's login party, not the slot 0 Pokémon the trade test gives away, so the
        // two tests can run in either order without touching the same Pokémon.
        long pokemonId = ash.login().getParty(1).getId();
        ash.send(FACTORY.getCrewPokemonStorageRequestMessage(pokemonId));
        // Storing a Pokémon is also answered with Crew_Action_Succ_Mess; its party update carries
        // the id of the Pokémon that was placed.
        NetworkMessage.CrewActionSuccessMessage deposit = take(NetworkMessage.class, m -> m.getType() == Type.Crew_Action_Succ_Mess)
                .getCrewActionSuccessMessage();
        assertEquals(pokemonId, deposit.getCrewPokemonStorageSuccessPartyUpdateMessage().getPlacedPokemonId());
        // Reading the crew's Pokémon storage back lists the deposited Pokémon first.
        ash.send(FACTORY.getCrewStorageDetailsRequestMessage(NetworkMessage.CrewStorageType.CREW_POKEMON));
        assertEquals(pokemonId, take(NetworkMessage.class, m -> m.getType() == Type.CrewStorageDetailsResponseMess)
                .getCrewStorageDetailsResponseMessage().getPokemons(0).getId());

        // The DEBUG_CLIENT server command, given as command text that names ash, makes the server
        // start crew wars; the start message is awaited before stats are asked for.
        ash.send(FACTORY.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client ash crewwars 30", 1));
        take(NetworkMessage.class, m -> m.getType() == Type.Crew_Wars_Start_Mess);
        ash.send(FACTORY.getInProgressCrewWarsStatsRequestMessage());
        // The first in-progress entry belongs to the crew created above.
        assertEquals("Kanto", take(NetworkMessage.class, m -> m.getType() == Type.CrewWarsStatsResponseMess)
                .getCrewWarsStatsResponseMessage().getCrewWarsStatsList(0).getCrewName());
    }

    @Test
    void tradeMovesAPokemonForCash() {
        // ash asks misty to trade; misty's queued request carries ash's database id.
        ash.send(FACTORY.getRequestMessage(misty.login().getId(), NetworkMessage.RequestType.TRADE));
        assertEquals(ash.login().getId(), take(NetworkMessage.class, m -> m.getType() == Type.Req_Mess).getRequestMessage().getDatabaseId());
        // misty sending a trade request back to ash opens the trade, and each side gets a
        // Trade_Init_Mess, so two are taken.
        misty.send(FACTORY.getRequestMessage(ash.login().getId(), NetworkMessage.RequestType.TRADE));
        take(NetworkMessage.class, m -> m.getType() == Type.Trade_Init_Mess);
        take(NetworkMessage.class, m -> m.getType() == Type.Trade_Init_Mess);

        // ash offers slot 0 of the party as it stood at login; misty's opponent action shows the
        // same id.
        NetworkMessage.OurPokemonMessage pokemon = ash.login().getParty(0);
        ash.send(FACTORY.getTradeActionPokemonSelectMessage(pokemon.getId()));
        assertEquals(pokemon.getId(), take(NetworkMessage.class, m -> m.getType() == Type.Opp_Trade_Action_Mess)
                .getOpponentTradeActionMessage().getPokemon().getId());
        // misty offers 1 cash; ash's opponent action for it is taken without being checked.
        misty.send(FACTORY.getTradeActionCashSelectMessage(1));
        take(NetworkMessage.class, m -> m.getType() == Type.Opp_Trade_Action_Mess);
        // Both sides lock before the server enables commit; only the first enable message is
        // taken.
        for (Client client : new Client[]{ash, misty}) {
            client.send(FACTORY.getSimpleTradeActionMessage(NetworkMessage.TradeActionType.LOCK));
        }
        take(NetworkMessage.class, m -> m.getType() == Type.Trade_Ena_Commit_Mess);
        // Both sides commit, which completes the trade.
        for (Client client : new Client[]{ash, misty}) {
            client.send(FACTORY.getSimpleTradeActionMessage(NetworkMessage.TradeActionType.COMMIT));
        }

        // misty receives the offered Pokémon, compared by Pokédex number.
        assertEquals(pokemon.getPokedexNum(), take(NetworkMessage.class, m -> m.getType() == Type.Trade_Poke_Rec_Mess)
                .getTradePokemonReceivedMessage().getOurPokemon().getPokedexNum());
        // The cash message carries ash's new total: with 500 at login, 501 is expected, which
        // holds only while ash's money is still what the login reported.
        assertEquals(ash.login().getMoney() + 1, take(NetworkMessage.class, m -> m.getType() == Type.Trade_Cash_Rec_Mess)
                .getTradeCashReceiveMessage().getCash());
        assertEquals(NetworkMessage.TradeResultMessage.TradeResultType.TR_SUCCESS,
                take(NetworkMessage.class, m -> m.getType() == Type.Trade_Result_Mess).getTradeResultMessage().getType());
    }

    @Test
    void partyTakesTheInvitedPlayer() {
        // This debug command first brings a party dialog open request, which is awaited before the
        // party is created.
        ash.send(FACTORY.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client ash party", 1));
        take(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.PlayerPartyDialogOpenRequestMess);
        ash.send(FACTORY.getCreatePlayerPartyRequestMessage("Pallet"));
        assertTrue(take(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.PartyCreateResponseMess).getPartyCreateResponseMessage().getSuccess());

        ash.send(FACTORY.getPlayerPartyInviteMessage("misty"));
        // misty's invite carries the party id she answers with.
        NetworkMessageV2.InvitedToPartyRequestMessage invite = take(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.InvitedToPartyRequestMess)
                .getInvitedToPartyRequestMessage();
        misty.send(FACTORY.getPartyInviteResponseMessage(true, invite.getPartyId()));
        take(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.InvitedToPartyResponseResultMess);

        // Sending the same command again brings party details; any details message that lists
        // fewer than two members is left queued, and only the one that includes misty is taken.
        ash.send(FACTORY.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client ash party", 1));
        NetworkMessageV2.ViewPartyDetailsResponse details = take(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.ViewPartyDetailsResponseMess
                && m.getViewPartyDetailsResponseMessage().getViewPartyDetailsResponse().getMembersCount() == 2)
                .getViewPartyDetailsResponseMessage().getViewPartyDetailsResponse();
        // The member at index 1 is the invited player; index 0 is not checked.
        assertEquals("misty", details.getMembers(1).getName());
    }
}
