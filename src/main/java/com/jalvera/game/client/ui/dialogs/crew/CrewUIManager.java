/*
 * Turns crew-related server messages into client UI. One message opens the create-crew dialog on
 * the stage, others become system lines in the shared chat dialog, and a few become notifications.
 * All text comes from the "crew_manager" locale keys and is filled with fields from the message.
 * Crew-wars start text picks its key from the war format, and the end message prints one line per
 * crew that earned tokens.
 */
package com.jalvera.game.client.ui.dialogs.crew;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.crew.CrewWarsFormat;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;

import java.util.Locale;

public class CrewUIManager {

    private static final ChatDialog CHAT_DIALOG = ClientModule.getInstance(ChatDialog.class);

    /**
     * Holds the most recently opened create-crew window; each new info message replaces this
     * reference.
     */
    private VisWindow currentWindow;
    private final MapManager mapManager;
    private final Stage stage;
    private final LocaleService localeService;

    public CrewUIManager(MapManager mapManager, Stage stage) {
        this.mapManager = mapManager;
        this.stage = stage;
        this.localeService = LocaleService.of("crew_manager");
    }

    public void handleCrewCreateInfoMessage(NetworkProtocol.NetworkMessage.CreateCrewInfoMessage msg) {
        currentWindow = new CreateCrewDialog(mapManager, msg).getContainerWindows();
        // fadeIn is chained here, so the window animates in as it is added to the stage.
        stage.addActor(currentWindow.fadeIn());
    }

    public void handleCrewLeaderUpdateMessage(NetworkProtocol.NetworkMessage.CrewLeaderUpdateMessage crewLeaderUpdateMessage) {
        CHAT_DIALOG.addSystemMessage(localeService.get("crew_leader_updated", crewLeaderUpdateMessage.getNewLeaderName()));
    }

    public void handleCrewLeftMessage(NetworkProtocol.NetworkMessage.CrewLeftMessage crewLeftMessage) {
        CHAT_DIALOG.addSystemMessage(localeService.get("crew_member_left", crewLeftMessage.getUsername()));
    }

    public void handleCrewWarsStartMessage(NetworkProtocol.NetworkMessage.CrewWarsStartMessage crewWarsStartMessage) {
        // Reads the format id from the message metadata, and the key and the argument list below
        // both depend on it.
        CrewWarsFormat format = CrewWarsFormat.getById(crewWarsStartMessage.getFormatMetadata().getFormatId());

        String localekeyForFormat;
        if (format == CrewWarsFormat.UNKNOWN) {
            localekeyForFormat = "crew_wars_start";
        } else {
            // Locale.ENGLISH keeps the lowercasing independent of the device locale. For example,
            // BASE_CAPTURE becomes the key "crew_wars_start_base_capture".
            localekeyForFormat = "crew_wars_start_" + format.name().toLowerCase(Locale.ENGLISH);
        }

        final String messageToShow;
        // These two formats pass the boss list as the first argument and the end time as the
        // second, so their locale strings must expect the arguments in that order. Every other
        // format, including UNKNOWN, passes only the end time.
        if (format == CrewWarsFormat.BASE_CAPTURE || format == CrewWarsFormat.HARD_POINT) {
            messageToShow = localeService.get(localekeyForFormat,
                    crewWarsStartMessage.getFormatMetadata().getBaseCaptureBossesList(),
                    DateTimeProvider.formatToClientTime(crewWarsStartMessage.getEndTimeMillis()));
        } else {
            messageToShow = localeService.get(localekeyForFormat,
                    DateTimeProvider.formatToClientTime(crewWarsStartMessage.getEndTimeMillis()));
        }
        CHAT_DIALOG.addSystemMessage(messageToShow);
    }

    public void handleCrewWarsEndMessage(NetworkProtocol.NetworkMessage.CrewWarsEndMessage crewWarsEndMessage) {
        // The header line is always added, even when no crew qualifies for a result line.
        CHAT_DIALOG.addSystemMessage(localeService.get("crew_wars_end"));
        for (NetworkProtocol.NetworkMessage.CrewWarResult crewWarResult : crewWarsEndMessage.getCrewWarsResultsList()) {
            // Crews with zero tokens are skipped. For example, a crew at 2 wins, 1 loss and 0
            // tokens prints nothing.
            if (crewWarResult.getTotalTokens() > 0) {
                CHAT_DIALOG.addSystemMessage(localeService.get("crew_wars_result",
                        crewWarResult.getCrewName(),
                        crewWarResult.getTotalVictory(),
                        crewWarResult.getTotalLoss(),
                        crewWarResult.getTotalTokens()));
            }
        }
    }

    public void handleCrewWarsBaseCapturedMessage(NetworkProtocol.NetworkMessage.CrewWarsBaseCapturedMessage message) {
        String notificationMessage = localeService.get(
                "crew_wars_base_captured", message.getCrewName(), message.getBossName());
        // Goes to the chat-style notification, whereas point updates below use the plain
        // showNotification.
        ClientModule.getClientNotificationService().showChatNotification(notificationMessage);
    }

    public void handleCrewWarsHardPointBaseChangedMessage(NetworkProtocol.NetworkMessage.BaseCaptureHardModeBossUpdateMessage message) {
        String notificationMessage = localeService.get(
                "crew_wars_hard_point_boss_update", message.getBossName());
        ClientModule.getClientNotificationService().showChatNotification(notificationMessage);
    }

    public void handleCrewWarsPointAddedMessage(NetworkProtocol.NetworkMessage.CrewWarsPointAddedMessage message) {
        // The arguments are points gained, boss name and new total, in that order, to match the
        // placeholders of the crew_wars_points_added key.
        String notificationMessage = localeService.get("crew_wars_points_added",
                message.getPointsQuantity(), message.getBossName(), message.getTotalPoints());
        ClientModule.getClientNotificationService().showNotification(notificationMessage);
    }
}
