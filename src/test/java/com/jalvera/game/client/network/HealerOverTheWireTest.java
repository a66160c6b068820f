/*
 * Walks a fresh client to the tile below the healer of the shipped map, interacts while facing up
 * and waits for Heal_Team_Mess. It then checks on the client side that OurPlayerManager's
 * healOurPlayerTeam heals the party of a mocked player. The server and the client are created and
 * stopped inside the single test.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.walk;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.audio.Music;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.standin.StandInServer;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The healer NPC of the shipped map: talking to it (the interact key) is answered with
 * Heal_Team_Mess, which the client's OurPlayerManager turns into a healed party.
 */
class HealerOverTheWireTest {

    @Test
    void theHealerHealsTheParty() throws Exception {
        Properties settings = setUp();
        StandInServer server = new StandInServer(settings);
        MessageFactory messageFactory = new MessageFactory();
        // Emptied before the login so that next sees only answers to this client.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        Client client = StandInTestSupport.logIn(server.start(HOST, 0), messageFactory, "nurse", "pikachu", settings.getProperty("version"));
        // From the start tile to the one below the Healer (18, 10), then facing it.
        walk(client, messageFactory, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT,
                Direction.RIGHT, Direction.RIGHT, Direction.RIGHT, Direction.RIGHT, Direction.DOWN, Direction.DOWN,
                Direction.DOWN, Direction.DOWN, Direction.DOWN);
        // The walk ends below the healer, so the check faces UP toward it.
        client.send(messageFactory.getNpcCheckMessage(Direction.UP));
        next(Type.Heal_Team_Mess);

        // The heal sound, which the game screen's loading has loaded by then (headless audio plays none).
        ClientModule.getInjector().getMainAssetLoader().loadAsset("assets/sound/sfx/others/heal.mp3", Music.class);
        // The manager gets a mocked map manager, player and toaster. healOurPlayerTeam is called
        // directly rather than fed the server's message, and verify checks that the call reaches
        // the player's healParty.
        OurPlayerManager playerManager = new OurPlayerManager(mock(MapManager.class));
        OurPlayer player = mock(OurPlayer.class);
        playerManager.setPlayer(player);
        playerManager.setToaster(mock(Toaster.class));
        playerManager.healOurPlayerTeam();
        verify(player).healParty();

        client.disconnect();
        server.stop();
    }
}
