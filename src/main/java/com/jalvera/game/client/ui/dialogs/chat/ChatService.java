/*
 * Turns server chat messages into updates of the chat dialog and of the optional channel config
 * dialog. Each public handler takes one network message and usually shows a localized system line
 * through the chat dialog. Where the message concerns a channel action, it also adds or removes
 * the channel, or passes the result to the config dialog if one is open. The config dialog is
 * built lazily by the first joined-channel data response. It clears this service's reference
 * through a callback when it disposes itself. setStage must be called before that first response,
 * since the new dialog is added to the stage.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.chat.ChannelActionFailureType;
import com.jalvera.common.chat.ChatSystemActionFailureType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.LocaleService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChatService {

    /**
     * Shared by all instances. The arguments after each key are passed in a fixed order that the
     * matching template is written against, so reordering them changes the shown text.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("chat");

    private final ChatDialog chatDialog;
    private final ChatConfigService chatConfigService;
    private final MapManager mapManager;
    /**
     * Null until the first joined-channel data response arrives, and null again once the dialog
     * disposes itself. Every handler checks it before calling it.
     */
    private ChannelConfigDialog channelConfigDialog;
    /**
     * Set through setStage and used only when the config dialog is first built, which adds the
     * dialog to it.
     */
    private Stage stage;
    /**
     * Set through setPlayer and handed to the config dialog at construction. A later setPlayer
     * call replaces only this field, not the reference the dialog already got.
     */
    private OurPlayer player;

    @Inject
    public ChatService(final ChatDialog chatDialog, final ChatConfigService chatConfigService,
             final MapManager mapManager) {
        this.chatDialog = chatDialog;
        this.chatConfigService = chatConfigService;
        this.mapManager = mapManager;
    }


    /**
     * Handles being added to a channel by someone else. The channel is added to the chat dialog
     * before the line naming the channel and the inviter is shown.
     */
    public void addNewChatChannel(final NetworkProtocol.NetworkMessage.NewChatChannelMessage newChatChannelMessage) {
        final NetworkProtocol.NetworkMessage.UserChatChannel userChatChannel = newChatChannelMessage.getUserChatChannel();
        final NetworkProtocol.NetworkMessage.ChatChannel chatChannel = userChatChannel.getChatChannel();
        chatDialog.addChannel(userChatChannel);
        chatDialog.addSystemMessage(LOCALE_SERVICE.get("added_to_channel", chatChannel.getName(), newChatChannelMessage.getInvitedBy()));
    }

    public void handleChatSystemActionSuccessMessage(final NetworkProtocol.NetworkMessage.ChatSystemActionSuccessMessage chatSystemActionSuccessMessage) {
        // Only channel create and delete results have a branch. For any other action type neither
        // branch runs, but the config view is still refreshed below.
        switch (chatSystemActionSuccessMessage.getChatSystemActionType()) {
            case CHAT_CHANNEL_CREATE:
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("channel_create_success"));
                if (channelConfigDialog != null) {
                    // Closes the create sub-dialog once the server confirms, then adds the channel
                    // object the server returned.
                    channelConfigDialog.removeChannelCreateDialog();
                }
                chatDialog.addChannel(chatSystemActionSuccessMessage.getCreatedChannel());
                break;
            case CHAT_CHANNEL_DELETE:
                chatDialog.addSystemMessage(LOCALE_SERVICE.get("channel_delete_success"));
                if (channelConfigDialog != null) {
                    // A successful delete closes the member sub-dialog before the channel is
                    // removed from the chat dialog.
                    channelConfigDialog.removeChannelMemberDialog();
                }
                chatDialog.removeChannel(chatSystemActionSuccessMessage.getChannelId());

        }
        // Runs after every outcome, including unlisted action types, so an open config dialog
        // redraws from the new state.
        if (channelConfigDialog != null) {
            channelConfigDialog.forceUpdateCurrentView();
        }
    }

    public void handleChatSystemActionFailureMessage(final NetworkProtocol.NetworkMessage.ChatSystemActionFailureMessage chatSystemActionFailureMessage) {
        switch (chatSystemActionFailureMessage.getChatSystemActionType()) {
            case CHAT_CHANNEL_CREATE:
                // The failure code is mapped to its own message key and translated first. That
                // text is then inserted into the outer failure template. The create sub-dialog is
                // closed on failure as well as on success.
                chatDialog.addSystemMessage(LOCALE_SERVICE.get(
                        "channel_create_failure",
                        LOCALE_SERVICE.get(ChatSystemActionFailureType.byCode(chatSystemActionFailureMessage.getFailureCode()).getMessageKey())));
                if (channelConfigDialog != null) {
                    channelConfigDialog.removeChannelCreateDialog();
                }
                break;
            case CHAT_CHANNEL_DELETE:
                chatDialog.addSystemMessage(LOCALE_SERVICE.get(
                        "channel_delete_failure",
                        LOCALE_SERVICE.get(ChatSystemActionFailureType.byCode(chatSystemActionFailureMessage.getFailureCode()).getMessageKey())));
                if (channelConfigDialog != null) {
                    channelConfigDialog.removeChannelMemberDialog();
                }
        }
        // Refreshes an open config dialog whatever the action type, as the success handler does.
        if (channelConfigDialog != null) {
            channelConfigDialog.forceUpdateCurrentView();
        }
    }

    public void deleteChannel(final NetworkProtocol.NetworkMessage.ChatChannelDeletedMessage chatChannelDeletedMessage) {
        // removeChannel yields the removed channel only if it was held, so a deletion notice for
        // an unknown channel shows nothing.
        chatDialog.removeChannel(chatChannelDeletedMessage.getChannelId())
                .ifPresent(chatChannel -> chatDialog.addSystemMessage(LOCALE_SERVICE.get("channel_deleted", chatChannel.getName())));
    }

    public void handleChatActionSuccessMessage(final NetworkProtocol.NetworkMessage.ChatActionSuccessMessage chatActionSuccessMessage) {
        // Results of the local player's own channel actions. Any type not listed falls to the
        // default branch and is ignored.
        switch (chatActionSuccessMessage.getChatChannelActionType()) {
            case CHANNEL_JOIN:
                handleChannelJoinActionSuccess(chatActionSuccessMessage);
                break;
            case CHANNEL_LEAVE:
                handleChannelLeaveActionSuccess(chatActionSuccessMessage.getChannelId());
                break;
            case CHANNEL_KICK_MEMBER:
                handleChannelMemberKickActionSuccess(chatActionSuccessMessage);
                break;
            case CHANNEL_MUTE:
                handleChannelMuteActionSuccess(chatActionSuccessMessage);
                break;
            case CHANNEL_UN_MUTE:
                handleChannelUnMuteActionSuccess(chatActionSuccessMessage);
                break;
            default:
                break;
        }
    }

    public void handleChannelMemberActionedMessage(final NetworkProtocol.NetworkMessage.ChannelMemberActionedMessage channelMemberActionedMessage) {
        // Notices about another member's action in a channel. With no default branch, any other
        // action type is ignored.
        switch (channelMemberActionedMessage.getChatChannelActionType()) {
            case CHANNEL_JOIN:
                handleMemberJoinedChannel(channelMemberActionedMessage);
                break;
            case CHANNEL_LEAVE:
                handleMemberLeftChannel(channelMemberActionedMessage);
                break;
            case CHANNEL_KICK_MEMBER:
                handleMemberKickedFromChannel(channelMemberActionedMessage);
                break;
            case CHANNEL_MUTE:
                handleMemberMutedInChannel(channelMemberActionedMessage);
                break;
            case CHANNEL_UN_MUTE:
                handleMemberUnMutedInChannel(channelMemberActionedMessage);
        }
    }

    public void handleChannelActionFailureMessage(final NetworkProtocol.NetworkMessage.ChatChannelActionFailureMessage chatChannelActionFailureMessage) {
        // The localized failure line is shown for every action type before the switch decides
        // whether the config dialog also needs telling. A leave failure, for example, produces
        // only this line.
        chatDialog.addSystemMessage(LOCALE_SERVICE.get("action_failure", LOCALE_SERVICE.get(
                ChannelActionFailureType.byCode(chatChannelActionFailureMessage.getFailureCode()).getMessageKey())));
        switch (chatChannelActionFailureMessage.getActionType()) {
            case CHANNEL_JOIN:
                if (channelConfigDialog != null) {
                    channelConfigDialog.handleChannelJoinFailureMessage();
                }
                break;
            case CHANNEL_KICK_MEMBER:
            case CHANNEL_MUTE:
            case CHANNEL_UN_MUTE:
                if (channelConfigDialog != null) {
                    channelConfigDialog.handleMemberActionFailure();
                }
                break;
            default:
                break;
        }
    }

    private void handleMemberKickedFromChannel(final NetworkProtocol.NetworkMessage.ChannelMemberActionedMessage channelMemberActionedMessage) {
        // Nothing is shown if the chat dialog does not know the channel id. Template arguments are
        // the actioned member, the channel name, then who acted.
        chatDialog.getChannelName(channelMemberActionedMessage.getChannelId())
                .ifPresent(channelName ->
                        chatDialog.addSystemMessage(LOCALE_SERVICE.get("member_kicked_from_channel",
                                channelMemberActionedMessage.getMemberActioned(),
                                channelName,
                                channelMemberActionedMessage.getActionedBy())));
    }

    private void handleMemberMutedInChannel(final NetworkProtocol.NetworkMessage.ChannelMemberActionedMessage channelMemberActionedMessage) {
        // Same lookup and argument order as the kick handler, with the mute duration appended as a
        // fourth argument.
        chatDialog.getChannelName(channelMemberActionedMessage.getChannelId())
                .ifPresent(channelName ->
                        chatDialog.addSystemMessage(LOCALE_SERVICE.get("member_muted_in_channel",
                                channelMemberActionedMessage.getMemberActioned(),
                                channelName,
                                channelMemberActionedMessage.getActionedBy(),
                                channelMemberActionedMessage.getDuration())));
    }

    private void handleMemberUnMutedInChannel(final NetworkProtocol.NetworkMessage.ChannelMemberActionedMessage channelMemberActionedMessage) {
        chatDialog.getChannelName(channelMemberActionedMessage.getChannelId())
                .ifPresent(channelName ->
                        chatDialog.addSystemMessage(LOCALE_SERVICE.get("member_unmuted_in_channel",
                                channelMemberActionedMessage.getMemberActioned(),
                                channelName,
                                channelMemberActionedMessage.getActionedBy())));
    }

    private void handleMemberLeftChannel(final NetworkProtocol.NetworkMessage.ChannelMemberActionedMessage channelMemberActionedMessage) {
        chatDialog.getChannelName(channelMemberActionedMessage.getChannelId())
                .ifPresent(channelName -> chatDialog.addSystemMessage(LOCALE_SERVICE.get("member_left_channel",
                        channelMemberActionedMessage.getMemberActioned(),
                        channelName)));
    }

    private void handleMemberJoinedChannel(final NetworkProtocol.NetworkMessage.ChannelMemberActionedMessage channelMemberActionedMessage) {
        chatDialog.getChannelName(channelMemberActionedMessage.getChannelId())
                .ifPresent(channelName -> chatDialog.addSystemMessage(LOCALE_SERVICE.get("member_joined_channel",
                        channelMemberActionedMessage.getMemberActioned(),
                        channelName)));
    }

    /**
     * This handler and the two below only forward to the config dialog, so while it is closed
     * these successes are not shown anywhere.
     */
    private void handleChannelMuteActionSuccess(final NetworkProtocol.NetworkMessage.ChatActionSuccessMessage chatActionSuccessMessage) {
        if (channelConfigDialog != null) {
            channelConfigDialog.handleChannelMuteSuccess(chatActionSuccessMessage);
        }
    }

    private void handleChannelUnMuteActionSuccess(final NetworkProtocol.NetworkMessage.ChatActionSuccessMessage chatActionSuccessMessage) {
        if (channelConfigDialog != null) {
            channelConfigDialog.handleChannelUnMuteSuccess(chatActionSuccessMessage);
        }
    }

    private void handleChannelMemberKickActionSuccess(final NetworkProtocol.NetworkMessage.ChatActionSuccessMessage chatActionSuccessMessage) {
        if (channelConfigDialog != null) {
            channelConfigDialog.handleChannelKickSuccess(chatActionSuccessMessage);
        }
    }


    /**
     * The channel is added before the success line. An open config dialog is notified after both.
     */
    private void handleChannelJoinActionSuccess(final NetworkProtocol.NetworkMessage.ChatActionSuccessMessage chatActionSuccessMessage) {
        chatDialog.addChannel(chatActionSuccessMessage.getUserChatChannel());
        chatDialog.addSystemMessage(LOCALE_SERVICE.get("channel_join_success",
                chatActionSuccessMessage.getUserChatChannel().getChatChannel().getName()));
        if (channelConfigDialog != null) {
            channelConfigDialog.handleChannelJoinSuccessMessage();
        }
    }

    public void handleKickedFromChannelMessage(final NetworkProtocol.NetworkMessage.ChatChannelKickedMessage chatChannelKickedMessage) {
        // The kick notice appears only if the channel was still held locally; either way the
        // channel is gone afterwards.
        chatDialog.removeChannel(chatChannelKickedMessage.getChannelId())
                .ifPresent(joinedChannel -> chatDialog.addSystemMessage(LOCALE_SERVICE.get("kicked_from_channel",
                        joinedChannel.getName(), chatChannelKickedMessage.getKickerName())));
    }

    /**
     * Guards against a missing config dialog, so leaving still works while
     * that dialog is closed.
     */
    private void handleChannelLeaveActionSuccess(final long channelId) {
        if (channelConfigDialog != null) {
            channelConfigDialog.handleChannelLeaveSuccess();
        }
        chatDialog.removeChannel(channelId)
        .ifPresent(chatChannel -> chatDialog.addSystemMessage(LOCALE_SERVICE.get("channel_left_success",
                chatChannel.getName())));
    }


    /**
     * Announces a channel's new admin by username, but only for a channel the chat dialog knows.
     */
    public void handleChannelAdminChangedMessage(final NetworkProtocol.NetworkMessage.ChannelAdminChangeMessage channelAdminChangeMessage) {
        chatDialog.getChannelName(channelAdminChangeMessage.getChannelId())
                .ifPresent(channelName ->
                        chatDialog.addSystemMessage(LOCALE_SERVICE.get("admin_changed", channelName, channelAdminChangeMessage.getAdminUsername())));
    }

    public void handleMutedInChannelMessage(final NetworkProtocol.NetworkMessage.MutedMessage mutedMessage) {
        // The muted flag is set even when the name lookup below finds nothing. Only the notice
        // depends on the lookup.
        chatDialog.setMuted(mutedMessage.getChannelId());
        chatDialog.getChannelName(mutedMessage.getChannelId())
                .ifPresent(channelName ->
                        chatDialog.addSystemMessage(LOCALE_SERVICE.get("muted_in_channel",
                                channelName, mutedMessage.getMuterName(), mutedMessage.getDurationInHours())));
    }

    public void handleUnMutedInChannelMessage(final NetworkProtocol.NetworkMessage.UnMutedMessage unMutedMessage) {
        // Mirrors the mute handler. The flag is cleared unconditionally, and the notice appears
        // only for a known channel.
        chatDialog.setUnMuted(unMutedMessage.getChannelId());
        chatDialog.getChannelName(unMutedMessage.getChannelId())
                .ifPresent(channelName ->
                        chatDialog.addSystemMessage(LOCALE_SERVICE.get("un_muted_in_channel", channelName)));
    }

    public void handleOpponentMutedInSystemChannelMessage(final NetworkProtocol.NetworkMessage.MutedInSystemChannelMessage mutedInSystemChannelMessage) {
        // Needs no channel lookup. The text takes the muted user, the muter and the hours, in that
        // order.
        chatDialog.addSystemMessage(LOCALE_SERVICE.get("opponent_muted", mutedInSystemChannelMessage.getUsername(), mutedInSystemChannelMessage.getMuterName(), mutedInSystemChannelMessage.getHours()));
    }

    public void handleOpponentUnMutedInSystemChannelMessage(final NetworkProtocol.NetworkMessage.UnMutedInSystemChannelMessage unMutedInSystemChannelMessage) {
        chatDialog.addSystemMessage(LOCALE_SERVICE.get("opponent_un_muted", unMutedInSystemChannelMessage.getUsername(), unMutedInSystemChannelMessage.getUnMuterName()));
    }

    public void handleJoinedChannelDataResponseMessage(final NetworkProtocol.NetworkMessage.JoinedChannelDataMessage joinedChannelDataMessage) {
        // The first response builds the dialog with this service's dispose and tab-rebuild methods
        // as callbacks and puts it on the stage. Later responses, while the dialog lives, only
        // refresh it. If stage is still null, addActor throws here.
        if (channelConfigDialog == null) {
            channelConfigDialog = new ChannelConfigDialog(stage, player, mapManager, joinedChannelDataMessage, chatConfigService, this::dispose, this::updateDisplayedTabs);
            stage.addActor(channelConfigDialog);
        } else {
            channelConfigDialog.updateView(joinedChannelDataMessage);
        }
    }

    /**
     * Only updates an open config dialog; a response that arrives after it closed is dropped.
     */
    public void handleNonJoinedChannelDataResponseMessage(final NetworkProtocol.NetworkMessage.NonJoinedChannelDataMessage nonJoinedChannelDataMessage) {
        if (channelConfigDialog != null) {
            channelConfigDialog.updateView(nonJoinedChannelDataMessage);
        }
    }


    public void setStage(final Stage stage) {
        this.stage = stage;
    }

    /**
     * Callback from the config dialog when it closes. Clearing the field makes every handler skip
     * the dialog, and lets the next joined-channel data response build a fresh one.
     */
    private void dispose() {
        channelConfigDialog = null;
    }

    /**
     * Lets the config dialog rebuild the chat dialog's tabs from a list of channel ids without
     * holding the chat dialog itself.
     */
    private void updateDisplayedTabs(final List<Long> channelIds) {
        chatDialog.rebuildDisplayedTabs(channelIds);
    }

    public void setPlayer(final OurPlayer player) {
        this.player = player;
    }
}
