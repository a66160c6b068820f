/*
 * Shows dialogs that the server requests on behalf of an NPC, either a choice among options or a
 * yes/no question, and sends the player's answer back over TCP. The NPC is optional: if it is not
 * on the current map, the dialog uses sprite id 1000 and an empty name. Each answer message
 * carries the NPC id and NPC map id from the request so the server can match it to the right NPC.
 */
package com.jalvera.game.client.message;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.util.dialog.OptionDialogListener;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayer;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.speech.OptionDialog;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.ui.dialogs.speech.QuestionAnswerDialog;
import com.jalvera.game.client.ui.dialogs.speech.SelectOptionCreatingAfterSpeechDialog;
import com.jalvera.game.client.ui.dialogs.speech.SelectOptionDialogListener;
import com.jalvera.game.client.ui.dialogs.speech.Speech;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;
import com.jalvera.game.client.util.Optional;

public class SpeechMessageRequestHandler {
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("shared_messages");
    private final MapManager mapManager;
    private final OurPlayer ourPlayer;
    private final Stage stage;
    private final SpeechManager speechManager;
    private final NetworkService networkService;
    private final MessageFactory messageFactory;

    public SpeechMessageRequestHandler(final MapManager mapManager, final OurPlayer ourPlayer, final Stage stage, final SpeechManager speechManager, final NetworkService networkService, final MessageFactory messageFactory) {
        this.mapManager = mapManager;
        this.ourPlayer = ourPlayer;
        this.stage = stage;
        this.speechManager = speechManager;
        this.networkService = networkService;
        this.messageFactory = messageFactory;
    }

    public void handle(final NetworkProtocol.NetworkMessage.SelectOptionRequestMessage message) {
        final Speech speech = speechManager.getSpeech(message, ourPlayer);
        final Optional<NetworkNpcPlayer> npcPlayer = mapManager.getNpcPlayer(message.getNpcId());
        // Choosing an option sends its id followed by map id and NPC id. Cancelling sends a
        // separate cancelled response, so the server always gets a reply whichever way the dialog
        // ends.
        new SelectOptionCreatingAfterSpeechDialog(speech, mapManager, stage,
                npcPlayer.map(NetworkNpcPlayer::getBaseSpriteId).orElse(1000),
                npcPlayer.map(NetworkNpcPlayer::getUserName).orElse(""), true,
                createOptionDialogItemsArray(message), new SelectOptionDialogListener() {
            @Override
            public void selected(final int selectedOptionId) {
                networkService.sendTcp(messageFactory.getSelectOptionResponseMessage(selectedOptionId,message.getNpcMapId(), message.getNpcId()));
            }

            @Override
            public void cancel() {
                networkService.sendTcp(messageFactory.getSelectOptionCancelledResponseMessage(message.getNpcMapId(), message.getNpcId()));
            }
        });
    }

    /**
     * Builds the dialog items in message order, and an empty item list yields an empty array.
     * COMMON_ENUM wraps each whole item as an enum option; any other type uses the server-supplied
     * option id and display value.
     */
    private Array<OptionDialog.OptionDialogOptionItem> createOptionDialogItemsArray(final NetworkProtocol.NetworkMessage.SelectOptionRequestMessage message) {
        final Array<OptionDialog.OptionDialogOptionItem> toReturn = new Array<>();
        for (final NetworkProtocol.NetworkMessage.SelectOptionItem selectOptionItem : message.getItemsList()) {
            if (message.getSelectOptionType() == NetworkProtocol.NetworkMessage.SelectOptionType.COMMON_ENUM) {
                toReturn.add(OptionDialog.OptionDialogOptionItem.forEnum(selectOptionItem));
            } else {
                toReturn.add(OptionDialog.OptionDialogOptionItem.forServerValues(selectOptionItem.getOptionId(), selectOptionItem.getValue()));
            }
        }

        return toReturn;
    }

    public void handle(final NetworkProtocol.NetworkMessage.YesNoQuestionMessage message) {
        final Speech speech = speechManager.getSpeech(message, ourPlayer);
        final Optional<NetworkNpcPlayer> npcPlayer = mapManager.getNpcPlayer(message.getNpcId());
        final int baseSpriteId = npcPlayer.map(NetworkNpcPlayer::getBaseSpriteId).orElse(1000);
        // The yes/no dialog is built by a factory that receives the question. Yes and no each send
        // the answer with the NPC id before the map id, the reverse of the option response order.
        // Cancel sends nothing.
        new QuestionAnswerDialog(speech, mapManager, stage, baseSpriteId, npcPlayer.map(NetworkNpcPlayer::getUserName).orElse(""), ques -> {
            return new PBOYesNoDialog(LOCALE_SERVICE.get("question_string"), ques, new OptionDialogListener() {
                @Override
                public void yes() {
                    networkService.sendTcp(messageFactory.getYesNoQuestionResponseMessage(true, message.getNpcId(), message.getNpcMapId()));
                }

                @Override
                public void no() {
                    networkService.sendTcp(messageFactory.getYesNoQuestionResponseMessage(false, message.getNpcId(), message.getNpcMapId()));
                }

                @Override
                public void cancel() {
                }
            }, baseSpriteId);
        });
    }
}
