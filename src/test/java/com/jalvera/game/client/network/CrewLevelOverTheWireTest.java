package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.poll;
import static com.jalvera.game.client.network.StandInTestSupport.wildBattle;
import static com.jalvera.game.client.network.StandInTestSupport.win;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.crew.CrewActionFailureType;
import com.jalvera.common.crew.CrewSkillTreeBranch;
import com.jalvera.common.crew.CrewSkillTreeBranchSubtype;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.crew.CrewDialogService;

import org.junit.jupiter.api.Test;

/**
 * A crew levelled up on the stand-in by its member's won wild battles, each answer handed to the
 * client's crew dialog service: the level-up notice, then a skill bought with the level's points, the
 * crew wars teleport, whose fast teleport is refused until crew wars run.
 */
class CrewLevelOverTheWireTest {
    private static final MessageFactory FACTORY = new MessageFactory();

    @Test
    void wonBattlesLevelTheCrewAndItsPointsBuyASkill() throws Exception {
        StandInTestSupport.Server server = StandInTestSupport.Server.start();
        ClientNotificationService notifications = StandInTestSupport.notifications();
        LocaleService texts = LocaleService.of("crew_manager");
        Client ash = server.logIn("ash");
        // Only the notifications from this service are checked, so the player, stage, map and
        // player manager are mocks.
        CrewDialogService crew = new CrewDialogService(mock(OurPlayer.class), mock(Stage.class), mock(MapManager.class), mock(OurPlayerManager.class));
        ash.send(FACTORY.getCreateCrewMessage("Pewter"));
        next(Type.Crew_Action_Succ_Mess);

        // Without skill points the teleport skill is refused.
        NetworkMessage teleport = FACTORY.getCrewSkillBuyMessage(CrewSkillTreeBranch.SPECIAL.getId(),
                CrewSkillTreeBranchSubtype.CREW_WAR_TELEPORT_UNLOCKS.getId(), 1);
        ash.send(teleport);
        crew.handleCrewActionFailureMessage(next(Type.Crew_Action_Fail_Mess).getCrewActionFailureMessage());
        // The refusal reason is INVALID_REQUEST.
        verify(notifications).showNotification(texts.get("crew_action_failure", texts.get(CrewActionFailureType.INVALID_REQUEST.getLocaleKey())));

        NetworkMessage levelUp = null;
        // The loop stops at the first level-up notice, polled for 200 ms after each win, or after
        // 10 wins. If no notice comes, levelUp stays null and the assertion below fails with its
        // message.
        for (int won = 0; levelUp == null && won < 10; won++) {
            win(ash, FACTORY, wildBattle(ash, FACTORY));
            levelUp = poll(Type.CrewLevelUpMess, 200);
        }
        assertNotNull(levelUp, "The crew never levelled up");
        crew.handleLevelUpMessage(levelUp.getCrewLevelUpMessage());
        // The level-up text gets the new level, 2, filled in.
        verify(notifications).showNotification(texts.get("crew_levelled_up", 2));

        ash.send(teleport);
        // With the level's points the same request now succeeds, and the service shows the
        // purchase text.
        crew.handleCrewActionSuccessMessage(next(Type.Crew_Action_Succ_Mess).getCrewActionSuccessMessage());
        verify(notifications).showNotification(texts.get("crew_skill_buy_success"));

        // The skill's fast teleport: refused while no crew wars run, then a map switch, then refused on that map.
        ash.send(FACTORY.getCwTravelRequestMessage());
        crew.handleCWFastTeleportFailureMessage(next(Type.CWFastTeleportFailureMess).getCWFastTeleportFailureMessage());
        verify(notifications).showNotification(texts.get("fast_teleport_failure", texts.get(CrewActionFailureType.NO_CW_RUNNING.getLocaleKey())));
        // The debug command starts crew wars for ash, so the next travel request is handled while
        // crew wars run.
        ash.send(FACTORY.getServerCommandMessage(ServerCommand.DEBUG_CLIENT.getId(), "/debug_client ash crewwars 30", 1));
        next(Type.Crew_Wars_Start_Mess);
        ash.send(FACTORY.getCwTravelRequestMessage());
        // The first travel during crew wars switches ash's map.
        next(Type.Swit_Map_Mess);
        ash.send(FACTORY.getCwTravelRequestMessage());
        // A second travel from the crew-wars map is refused with ALREADY_ON_CW_MAP.
        crew.handleCWFastTeleportFailureMessage(next(Type.CWFastTeleportFailureMess).getCWFastTeleportFailureMessage());
        verify(notifications).showNotification(texts.get("fast_teleport_failure", texts.get(CrewActionFailureType.ALREADY_ON_CW_MAP.getLocaleKey())));
        ash.disconnect();
        server.server().stop();
    }
}
