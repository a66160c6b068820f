/*
 * Checks that winning a wild battle raises the pass level and that the client's
 * GamePassDialogService shows the level-up notice. It then checks that a reward claimed for a
 * level above the one reached comes back as a failure, whose notice wraps the
 * INVALID_CLAIM_REQUEST text. The server, the client and the dialog service exist only inside the
 * single test, and the dialog service runs over a mocked player, stage, map manager and player
 * manager.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.notifications;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.sounds;
import static com.jalvera.game.client.network.StandInTestSupport.wildBattle;
import static com.jalvera.game.client.network.StandInTestSupport.win;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.pass.GamePassActionFailure;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.blazepass.GamePassDialogService;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.standin.StandInServer;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The pass gains a level from a battle won, told to the client's GamePassDialogService; a reward
 * of a level not reached yet is refused.
 */
class GamePassLevelOverTheWireTest {

    @Test
    void aBattleWonLevelsThePassAndALevelNotReachedIsRefused() throws Exception {
        Properties settings = setUp();
        sounds();
        StandInServer server = new StandInServer(settings);
        MessageFactory messageFactory = new MessageFactory();
        // Emptied before the login so that the level-up read later cannot be one left over from
        // another test.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        Client client = StandInTestSupport.logIn(server.start(HOST, 0), messageFactory, "passer", "pikachu", settings.getProperty("version"));
        GamePassDialogService pass = new GamePassDialogService(mock(OurPlayer.class), mock(Stage.class), mock(MapManager.class),
                mock(OurPlayerManager.class));
        LocaleService texts = LocaleService.of("shared_messages");

        // wildBattle starts a battle and win finishes it; the pass level-up is read only after
        // that.
        win(client, messageFactory, wildBattle(client, messageFactory));
        NetworkMessage levelUp = next(Type.GamePassLevelUpMess);
        pass.handle(levelUp.getGamePassLevelUpMessage());
        int level = levelUp.getGamePassLevelUpMessage().getLevel();
        // Built from the same locale key with the level the server reported, so the check holds
        // whatever that level is.
        verify(notifications()).showNotification(texts.get("game_pass_levelled_up", level));

        // One level past the one reached: for example, a pass at level 3 asks for the reward of
        // level 4, which the server refuses.
        client.send(messageFactory.getPassRewardClaimRequest(false, level + 1));
        pass.handle(next(Type.GamePassRewardClaimResponseMess).getGamePassClaimResponseMessage());
        // The failure notice nests the failure's own locale text inside pass_item_claim_failure.
        verify(notifications()).showNotification(texts.get("pass_item_claim_failure",
                texts.get(GamePassActionFailure.INVALID_CLAIM_REQUEST.getLocaleKey())));
        client.disconnect();
        server.stop();
    }
}
