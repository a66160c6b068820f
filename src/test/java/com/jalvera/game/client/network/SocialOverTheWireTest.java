package com.jalvera.game.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.google.protobuf.MessageLite;
import com.jalvera.common.data.RelationType;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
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
import java.util.Iterator;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import dagger.internal.Provider;

/**
 * Two players logged in to the stand-in at once, each through DefaultNetworkService and
 * NetworkHandler, make friends, a crew, a trade and a party with the requests MessageFactory
 * builds; the answers reach the queue the game screen reads.
 */
class SocialOverTheWireTest {
    private static final String HOST = "127.0.0.1";
    private static final long WAIT_MILLIS = 10_000;

    private static StandInServer server;
    private static final MessageFactory FACTORY = new MessageFactory();
    private static Client ash;
    private static Client misty;

    @BeforeAll
    static void logInTwoPlayers() throws Exception {
        new HeadlessApplication(new ApplicationAdapter() {
        });
        Properties settings = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("assets/server.properties"))) {
            settings.load(input);
        }
        provide("provideMapManagerProvider", mock(MapManager.class));
        provide("ourPlayerManagerProvider", mock(OurPlayerManager.class));
        server = new StandInServer(settings);
        int port = server.start(HOST, 0);
        ash = new Client("ash", port, settings);
        misty = new Client("misty", port, settings);
    }

    @AfterAll
    static void stopServer() {
        ash.network.disconnect();
        misty.network.disconnect();
        server.stop();
    }

    @Test
    void befriendThenListShowsTheFriend() {
        ash.send(FACTORY.getFriendActionRequestMessage(NetworkMessage.FriendActionType.P_ADD, "misty"));
        await(m -> m.getType() == Type.Friend_Req_Sent_Succ_Mess);
        NetworkMessage incoming = await(m -> m.getType() == Type.Inc_Friend_Request_Mess);
        assertEquals("ash", incoming.getFriendRequestMessage().getUsername());

        misty.send(FACTORY.getFriendRequestResponseMessage(true, incoming.getFriendRequestMessage()));
        await(m -> m.getType() == Type.Pending_Friend_Request_Response_Mess);
        ash.send(FACTORY.getFriendDetailRequestMessage());
        NetworkMessage.RelationshipPlayerDetailMessage friend = await(m -> m.getType() == Type.Relation_Data_Mess)
                .getRelationshipDataMessage().getRelationshipPlayerDetailMessage(0);
        assertEquals("misty", friend.getUsername());
        assertEquals(RelationType.FRIEND.id, friend.getRelationType());
        assertTrue(friend.getOnline());
    }

    @Test
    void crewStoresAPokemonAndShowsItInStorage() {
        ash.send(FACTORY.getCrewDetailsRequestMessage());
        await(m -> m.getType() == Type.Create_Crew_Info_Mess);
        ash.send(FACTORY.getCreateCrewMessage("Kanto"));
        await(m -> m.getType() == Type.Crew_Action_Succ_Mess);

        long pokemonId = ash.login.getParty(1).getId();
        ash.send(FACTORY.getCrewPokemonStorageRequestMessage(pokemonId));
        NetworkMessage.CrewActionSuccessMessage deposit = await(m -> m.getType() == Type.Crew_Action_Succ_Mess)
                .getCrewActionSuccessMessage();
        assertEquals(pokemonId, deposit.getCrewPokemonStorageSuccessPartyUpdateMessage().getPlacedPokemonId());
        ash.send(FACTORY.getCrewStorageDetailsRequestMessage(NetworkMessage.CrewStorageType.CREW_POKEMON));
        assertEquals(pokemonId, await(m -> m.getType() == Type.CrewStorageDetailsResponseMess)
                .getCrewStorageDetailsResponseMessage().getPokemons(0).getId());

        ash.send(FACTORY.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client ash crewwars 30", 1));
        await(m -> m.getType() == Type.Crew_Wars_Start_Mess);
        ash.send(FACTORY.getInProgressCrewWarsStatsRequestMessage());
        assertEquals("Kanto", await(m -> m.getType() == Type.CrewWarsStatsResponseMess)
                .getCrewWarsStatsResponseMessage().getCrewWarsStatsList(0).getCrewName());
    }

    @Test
    void tradeMovesAPokemonForCash() {
        ash.send(FACTORY.getRequestMessage(misty.login.getId(), NetworkMessage.RequestType.TRADE));
        assertEquals(ash.login.getId(), await(m -> m.getType() == Type.Req_Mess).getRequestMessage().getDatabaseId());
        misty.send(FACTORY.getRequestMessage(ash.login.getId(), NetworkMessage.RequestType.TRADE));
        await(m -> m.getType() == Type.Trade_Init_Mess);
        await(m -> m.getType() == Type.Trade_Init_Mess);

        NetworkMessage.OurPokemonMessage pokemon = ash.login.getParty(0);
        ash.send(FACTORY.getTradeActionPokemonSelectMessage(pokemon.getId()));
        assertEquals(pokemon.getId(), await(m -> m.getType() == Type.Opp_Trade_Action_Mess)
                .getOpponentTradeActionMessage().getPokemon().getId());
        misty.send(FACTORY.getTradeActionCashSelectMessage(1));
        await(m -> m.getType() == Type.Opp_Trade_Action_Mess);
        for (Client client : new Client[]{ash, misty}) {
            client.send(FACTORY.getSimpleTradeActionMessage(NetworkMessage.TradeActionType.LOCK));
        }
        await(m -> m.getType() == Type.Trade_Ena_Commit_Mess);
        for (Client client : new Client[]{ash, misty}) {
            client.send(FACTORY.getSimpleTradeActionMessage(NetworkMessage.TradeActionType.COMMIT));
        }

        assertEquals(pokemon.getPokedexNum(), await(m -> m.getType() == Type.Trade_Poke_Rec_Mess)
                .getTradePokemonReceivedMessage().getOurPokemon().getPokedexNum());
        assertEquals(ash.login.getMoney() + 1, await(m -> m.getType() == Type.Trade_Cash_Rec_Mess)
                .getTradeCashReceiveMessage().getCash());
        assertEquals(NetworkMessage.TradeResultMessage.TradeResultType.TR_SUCCESS,
                await(m -> m.getType() == Type.Trade_Result_Mess).getTradeResultMessage().getType());
    }

    @Test
    void partyTakesTheInvitedPlayer() {
        ash.send(FACTORY.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client ash party", 1));
        awaitV2(m -> m.getType() == NetworkMessageV2.Type.PlayerPartyDialogOpenRequestMess);
        ash.send(FACTORY.getCreatePlayerPartyRequestMessage("Pallet"));
        assertTrue(awaitV2(m -> m.getType() == NetworkMessageV2.Type.PartyCreateResponseMess).getPartyCreateResponseMessage().getSuccess());

        ash.send(FACTORY.getPlayerPartyInviteMessage("misty"));
        NetworkMessageV2.InvitedToPartyRequestMessage invite = awaitV2(m -> m.getType() == NetworkMessageV2.Type.InvitedToPartyRequestMess)
                .getInvitedToPartyRequestMessage();
        misty.send(FACTORY.getPartyInviteResponseMessage(true, invite.getPartyId()));
        awaitV2(m -> m.getType() == NetworkMessageV2.Type.InvitedToPartyResponseResultMess);

        ash.send(FACTORY.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client ash party", 1));
        NetworkMessageV2.ViewPartyDetailsResponse details = awaitV2(m -> m.getType() == NetworkMessageV2.Type.ViewPartyDetailsResponseMess
                && m.getViewPartyDetailsResponseMessage().getViewPartyDetailsResponse().getMembersCount() == 2)
                .getViewPartyDetailsResponseMessage().getViewPartyDetailsResponse();
        assertEquals("misty", details.getMembers(1).getName());
    }

    /** One logged-in player: its connection and its login success. */
    private static final class Client {
        final DefaultNetworkService network;
        final NetworkMessage.LoginSuccessMessage login;

        Client(String name, int port, Properties settings) {
            LoginScreen loginScreen = mock(LoginScreen.class);
            network = new DefaultNetworkService(new NetworkHandler(loginScreen, mock(ClientCreator.class)));
            assertTrue(network.connect(HOST, port));
            network.sendTcp(FACTORY.getRegistrationMessage(name, "secret", name + "@example.org", 0,
                    NetworkMessage.SpriteSelectionMessage.getDefaultInstance()));
            verify(loginScreen, timeout(WAIT_MILLIS)).showRegSuccess();
            DesktopDeviceDataProvider device = new DesktopDeviceDataProvider();
            network.sendTcp(FACTORY.getLoginMessage(name, "secret", settings.getProperty("version"),
                    device.getGetUniqueDeviceId(), device.getOs(), device.getPlatform(), 0, device));
            ArgumentCaptor<NetworkMessage.LoginSuccessMessage> success = ArgumentCaptor.forClass(NetworkMessage.LoginSuccessMessage.class);
            verify(loginScreen, timeout(WAIT_MILLIS)).setMainGameScreen(success.capture(), any(), any());
            login = success.getValue();
        }

        void send(MessageLite message) {
            network.sendTcp(message);
        }
    }

    private static NetworkMessage await(Predicate<NetworkMessage> wanted) {
        return (NetworkMessage) take(m -> m instanceof NetworkMessage v1 && wanted.test(v1));
    }

    private static NetworkMessageV2 awaitV2(Predicate<NetworkMessageV2> wanted) {
        return (NetworkMessageV2) take(m -> m instanceof NetworkMessageV2 v2 && wanted.test(v2));
    }

    /** Takes the first message the game screen would read that matches, waiting for it to come. */
    private static MessageLite take(Predicate<MessageLite> wanted) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            for (Iterator<MessageLite> it = ClientModule.HackInjector.NETWORK_MESSAGES.iterator(); it.hasNext(); ) {
                MessageLite message = it.next();
                if (wanted.test(message)) {
                    it.remove();
                    return message;
                }
            }
            Thread.onSpinWait();
        }
        throw new AssertionError("No such message arrived");
    }

    private static void provide(String binding, Object instance) throws ReflectiveOperationException {
        Object graph = ClientModule.getInstance();
        Field field = graph.getClass().getDeclaredField(binding);
        field.setAccessible(true);
        field.set(graph, (Provider<Object>) () -> instance);
    }
}
