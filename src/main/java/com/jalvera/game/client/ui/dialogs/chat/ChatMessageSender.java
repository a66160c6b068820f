/*
 * Sends chat requests over TCP, building each one from the current ChatRecipient and skipping the
 * send when a mute flag is set. updateRecipient sets the recipient and both flags together, and it
 * must run before the first unmuted send because currentRecipient starts as null.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ShareType;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;

import java.util.List;

class ChatMessageSender {

    /**
     * Looked up once, when the class is initialised, so ClientModule must be able to supply
     * NetworkService before this class is first used.
     */
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private boolean playerMuted;
    private boolean channelMuted;
    private ChatRecipient currentRecipient;
    private final Runnable onPlayerMuteRunnable;
    private final Runnable channelMuteRunnable;

    ChatMessageSender(Runnable onPlayerMuteRunnable, Runnable channelMuteRunnable) {
        this.onPlayerMuteRunnable = onPlayerMuteRunnable;
        this.channelMuteRunnable = channelMuteRunnable;
    }

    void sendMessage(String message) {
        // The lambda delays building the message, so nothing is built when a mute blocks the send.
        send(() -> NETWORK_SERVICE.sendTcp(currentRecipient.createMessage(NetworkMessage.newBuilder(), message)));
    }

    void sendShowPokemonMessage(long databaseId) {
        send(() -> NETWORK_SERVICE.sendTcp(currentRecipient.createShowPokemonMessage(databaseId)));
    }

    void sendShowPokemonMessage(int boxNumber, long databaseId) {
        send(() -> NETWORK_SERVICE.sendTcp(currentRecipient.createShowPokemonMessage(boxNumber, databaseId)));
    }

    void sendShowPokemonMessage(List<Long> databaseIds) {
        send(() -> NETWORK_SERVICE.sendTcp(currentRecipient.createShowPokemonMessage(databaseIds)));
    }

    public void sendShowItemMessage(int itemId) {
        send(() -> NETWORK_SERVICE.sendTcp(currentRecipient.createShowItemMessage(itemId)));
    }

    void sendShowShinyTrackerMessage(ShareType shareType, Integer journalIndex) {
        send(() -> NETWORK_SERVICE.sendTcp(currentRecipient.createShowShinyTrackerMessage(shareType, journalIndex)));
    }

    /**
     * The channel mute is checked first, so when both flags are set only channelMuteRunnable runs.
     */
    private void send(Runnable sendTask) {
        if (channelMuted) {
            channelMuteRunnable.run();
        } else if (playerMuted) {
            onPlayerMuteRunnable.run();
        } else {
            sendTask.run();
        }
    }


    void updateRecipient(boolean isMuted, boolean channelMuted, ChatRecipient recipient) {
        this.playerMuted = isMuted;
        this.channelMuted = channelMuted;
        this.currentRecipient = recipient;
    }

    /**
     * A change is applied only when channelId equals the current recipient's id; a change for any
     * other channel is dropped until updateRecipient sets the flag again.
     */
    void updateMuted(long channelId, boolean isMuted) {
        if(currentRecipient.getId() == channelId) {
            playerMuted = isMuted;
        }
    }

}
