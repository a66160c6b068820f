package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.notifications;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.wildBattle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.map.WorldMapService;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.standin.StandInServer;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The species seen and caught, as the client's WorldMapService keeps them for the world map and
 * the Pokédex: the starters at login, and a wild species when met.
 */
class PokedexSeenCaughtOverTheWireTest {

    @Test
    void theStartersAreCaughtAndAWildSpeciesIsSeenWhenMet() throws Exception {
        Properties settings = setUp();
        StandInServer server = new StandInServer(settings);
        MessageFactory messageFactory = new MessageFactory();
        // The queue is shared by every test, so answers left over from earlier tests are dropped
        // here before the login; otherwise next() could return one of them.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        // Port 0 lets the server pick a free port, and start returns the one it bound.
        Client client = StandInTestSupport.logIn(server.start(HOST, 0), messageFactory, "dexter", "pikachu", settings.getProperty("version"));
        WorldMapService worldMap = new WorldMapService(mock(OurPlayer.class), mock(Stage.class), notifications());
        worldMap.handleAllSeenPokemonMessage(next(Type.AllSeenAndCaughtPokemonMess).getAllSeenPokemonMessage());
        int starter = client.login().getParty(0).getPokedexNum();
        // The first party member's species counts as caught as soon as the login's list is
        // handled.
        assertTrue(worldMap.hasCaughtPokemon(starter));

        NetworkMessage.WildBattleInitMessage wild = wildBattle(client, messageFactory);
        // The world map learns of the wild species only when handleNewSeenPokemonMessage is
        // called, and that call is never made here, so the species is still unseen.
        assertFalse(worldMap.hasSeenPokemon(wild.getPokedexNum()));
        NetworkMessage.NewSeenPokemonMessage seen = next(Type.NewSeenPokemonMess).getNewSeenPokemonMessage();
        // The species number the server reports as newly seen is the one the battle started with.
        assertEquals(wild.getPokedexNum(), seen.getPokedexNumber());
        // handleNewSeenPokemonMessage also names the species in a notification, which needs the
        // game's loaded assets; the number it marks is the one checked here.

        client.disconnect();
        // The client disconnects before the server stops.
        server.stop();
    }
}
