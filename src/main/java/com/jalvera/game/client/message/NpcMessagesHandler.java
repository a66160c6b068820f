/*
 * Carries out server-driven NPC script steps on the client and reports each finished step over TCP
 * with the NPC id and step id, and for most steps the NPC's facing. Some steps report at once.
 * Others report only after a dialog closes, after the disaster lights finish, or after the NPC's
 * queued server movement is used up. Any step that names an NPC looks it up on the current map and
 * throws IllegalStateException if it is absent. FORCE_MOVE_PLAYER_STEP and unknown step types send
 * no completion.
 */
package com.jalvera.game.client.message;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.speech.NpcSpeechEventListener;
import com.jalvera.game.client.ui.dialogs.speech.Speech;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;
import com.jalvera.game.client.ui.dialogs.speech.TriggeringSpeechDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpcMessagesHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(NpcMessagesHandler.class);
    /**
     * These are resolved once when the class is initialised, so ClientModule must be able to
     * supply both services by then.
     */
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private final MapManager mapManager;
    private final OurPlayer ourPlayer;
    private final Stage stage;
    private final Stage secondaryStage;
    private final SpeechManager speechManager;
    private OrthographicCamera gameCamera;

    public NpcMessagesHandler(final MapManager mapManager, final OurPlayer ourPlayer, final Stage stage, final Stage secondaryStage, final SpeechManager speechManager, final OrthographicCamera gameCamera) {
        this.mapManager = mapManager;
        this.ourPlayer = ourPlayer;
        this.stage = stage;
        this.secondaryStage = secondaryStage;
        this.speechManager = speechManager;
        this.gameCamera = gameCamera;
    }

    void handleStep(final NetworkProtocol.NetworkMessage.NpcStepMessage message) {
        LOGGER.info("Handling {} on map {}.", message, mapManager.getMapId());
        switch (message.getNpcStepType()) {
            case MOVEMENT_LOCK:
                mapManager.setKeyboardLock(true);
                sendStepCompleted(message);
                break;
            case MOVEMENT_UNLOCK:
                mapManager.setKeyboardLock(false);
                sendStepCompleted(message);
                break;
            case NPC_INIT:
                // The NPC is added first and then fetched back so that its facing can go into the
                // report.
                mapManager.addEnemyPlayer(gameCamera, message.getNpcInitMessage(), secondaryStage);
                final NetworkNpcPlayer npc = getNpc(message.getNpcId(), message);
                sendStepCompleted(message, npc.getFacing());
                break;
            case NPC_MOVEMENT:
                final NetworkNpcPlayer npcMovement = getNpc(message.getNpcId(), message);
                addMovementAndSendCallbackAfterCompletion(npcMovement, message);
                break;
            case CHANGE_DIRECTION_STEP:
                final NetworkNpcPlayer npcDirection = getNpc(message.getNpcId(), message);
                final NetworkProtocol.NetworkMessage.ChangeDirectionStep changeDirectionStep = message.getChangeDirectionStep();
                // A turn is queued only when the requested direction differs from the current
                // facing, which avoids a redundant movement entry.
                if (npcDirection.getFacing() != changeDirectionStep.getDirection()) {
                    npcDirection.queueServerMovement(changeDirectionStep.getDirection());
                }
                sendStepCompleted(message, npcDirection.getFacing());
                break;
            case FORCE_MOVE_PLAYER_STEP:
                // All forced directions are queued on the local player in message order, and no
                // completion is sent for this step.
                for (final NetworkProtocol.NetworkMessage.Direction direction : message.getForcedOurMovementMessage().getDirectionsList()) {
                    ourPlayer.queueMovement(direction);
                }
                break;
            case NPC_SPEECH:
                final NetworkProtocol.NetworkMessage.SpeechMessage speechMessage = message.getSpeechMessage();
                final NetworkNpcPlayer npcSpeech = getNpc(message.getNpcId(), message);
                // Completion is deferred to the dialog's close callback, which also tells the map
                // manager that the dialog is no longer shown.
                new TriggeringSpeechDialog(npcSpeech.getBaseSpriteId(), npcSpeech.getUserName(), speechManager.getSpeech(speechMessage, ourPlayer), stage, mapManager, true, () -> {
                    sendStepCompleted(message, npcSpeech.getFacing());
                    mapManager.dialogShown(false);
                }, new NpcSpeechEventListener(npcSpeech));
                break;
            case NPC_HIDE:
                // The NPC is fetched before removal so that its facing is still available for the
                // report.
                final NetworkNpcPlayer hidden = getNpc(message.getNpcId(), message);
                mapManager.removeNpc(message.getNpcId());
                sendStepCompleted(message, hidden.getFacing());
                break;
            case CHANGE_SPRITE_STEP:
                final NetworkNpcPlayer changeSpriteStepPlayer = getNpc(message.getNpcId(), message);
                changeSpriteStepPlayer.updateSprite(message.getChangeSpriteStep().getSpriteNum());
                sendStepCompleted(message, changeSpriteStepPlayer.getFacing());
                break;
            case EMPTY_STEP:
                sendStepCompleted(message);
                break;
            case DISASTER_STEP:
                // Completion is sent only when the disaster light sequence calls back.
                mapManager.showDisasterLights(new Runnable() {
                    @Override
                    public void run() {
                        sendStepCompleted(message);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Shows the NPC's speech and queues its server movements only once the dialog closes. No step
     * completion is sent here.
     */
    public void handle(final NetworkProtocol.NetworkMessage.NpcMovementAfterSpeechMessage message) {
        final Speech speech = speechManager.getSpeech(message, ourPlayer);
        final NetworkNpcPlayer npc = getNpc(message.getNpcId(), message);
        new TriggeringSpeechDialog(npc.getBaseSpriteId(), npc.getUserName(), speech, stage, mapManager, true, () -> {
            for (final NetworkProtocol.NetworkMessage.Direction direction : message.getDirectionsList()) {
                npc.queueServerMovement(direction);
            }
        }, new NpcSpeechEventListener(npc));
    }

    /**
     * The message is included only to make the exception text useful when the NPC is missing.
     */
    private NetworkNpcPlayer getNpc(final long npcId, final Object message) {
        return mapManager.getNpcPlayer(npcId).orElseThrow(
                () -> new IllegalStateException("Npc with id " + npcId + " suddenly went missing on map " + mapManager.getMapId() + " " + message));
    }

    private void addMovementAndSendCallbackAfterCompletion(final NetworkNpcPlayer npc, final NetworkProtocol.NetworkMessage.NpcStepMessage message) {
        for (final NetworkProtocol.NetworkMessage.Direction direction : message.getOpponentMovementMessage().getDirectionsList()) {
            npc.queueServerMovement(direction);
        }
        // The trigger reports completion only when the NPC's queued server movement is empty,
        // returning true then and false while moves remain.
        npc.addNpcTrigger((posX, posY) -> {
            if (!npc.hasServerMovement()) {
                sendStepCompleted(message, npc.getFacing());
                return true;
            }
            return false;
        });
    }

    private void sendStepCompleted(final NetworkProtocol.NetworkMessage.NpcStepMessage message) {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getNpcStepCompletedMessage(message.getNpcId(), message.getStepId()));
    }

    private void sendStepCompleted(final NetworkProtocol.NetworkMessage.NpcStepMessage message, final NetworkProtocol.NetworkMessage.Direction facing) {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getNpcStepCompletedMessage(message.getNpcId(), message.getStepId(), facing));
    }
}
