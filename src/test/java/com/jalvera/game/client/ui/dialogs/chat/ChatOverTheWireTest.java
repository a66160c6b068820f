package com.jalvera.game.client.ui.dialogs.chat;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.loadAssets;
import static com.jalvera.game.client.network.StandInTestSupport.logIn;
import static com.jalvera.game.client.network.StandInTestSupport.poll;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

import com.jalvera.common.chat.ChannelActionFailureType;
import com.jalvera.common.chat.ChatSystemActionFailureType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.game.client.entity.pokemon.StatsFactoryKt;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.trade.PokemonHoverDialogBuilder;
import com.jalvera.standin.StandInServer;
import com.kotcrab.vis.ui.widget.HorizontalCollapsibleWidget;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Private messages and chat channels between players logged in to the stand-in: the requests the
 * chat builds go out, and each answer is handed to the method ClientNetworkMessageHandler calls for
 * it (ChatDialog's or ChatService's), on a chat dialog whose channel state is real and whose widgets
 * (tabs, the config dialog) are mocks.
 */
class ChatOverTheWireTest {
    /**
     * One factory serves all players and tests.
     */
    private static final MessageFactory FACTORY = new MessageFactory();
    private static LocaleService locale;
    private static StandInServer server;
    private static int port;
    private static String version;

    /** One player's client and chat. */
    private record Side(Client client, ChatDialog dialog, ChatService service, ChannelConfigDialog config, ChatTab tab,
                        ChatMessageSender sender) {
        int id() {
            // The player id comes from the login reply, so it is fixed for the side's lifetime.
            return client.login().getId();
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        Properties settings = setUp();
        version = settings.getProperty("version");
        // The chat bundle resolves the system messages that the verify calls expect.
        locale = LocaleService.of("chat");
        // The chat's classes load fonts and atlases when first used.
        loadAssets();
        server = new StandInServer(settings);
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static Side side(String name) throws ReflectiveOperationException {
        // CALLS_REAL_METHODS runs the dialog's own logic without calling its constructor, so every
        // field the handlers read must be set by hand below.
        ChatDialog dialog = mock(ChatDialog.class, withSettings().defaultAnswer(CALLS_REAL_METHODS));
        // addSystemMessage is stubbed out so it needs no UI, but verify can still check the exact
        // text passed to it.
        doNothing().when(dialog).addSystemMessage(anyString());
        set(dialog, "chatConfigService", mock(ChatConfigService.class));
        set(dialog, "joinedChannelMap", new HashMap<>());
        set(dialog, "displayedChatChannels", new HashMap<>());
        set(dialog, "collapsibleWidget", mock(HorizontalCollapsibleWidget.class));
        ChatMessageSender sender = mock(ChatMessageSender.class);
        set(dialog, "chatMessageSender", sender);
        ChatTab tab = mock(ChatTab.class);
        // The nested DisplayedChatChannel class is named by its binary name with "$". Its mock
        // stands as the selected channel, and its tab field points at the tab mock, so the lines
        // shown land on the tab mock.
        Object shown = mock(Class.forName(ChatDialog.class.getName() + "$DisplayedChatChannel"));
        set(shown, "chatTab", tab);
        set(dialog, "currentSelectedChannel", shown);
        // The service is real and wired to this side's dialog, so its handlers change the dialog's
        // real channel maps.
        ChatService service = new ChatService(dialog, mock(ChatConfigService.class), mock(MapManager.class));
        ChannelConfigDialog config = mock(ChannelConfigDialog.class);
        set(service, "channelConfigDialog", config);
        // The login happens last, after the chat is wired up.
        return new Side(logIn(port, FACTORY, name, "secret", version), dialog, service, config, tab, sender);
    }

    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared by the object's own runtime class, not
        // inherited ones, so the name must be declared there.
        Field declared = target.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(target, value);
    }

    private static NetworkMessage next(Type type) {
        // Matching is by type alone, so the first queued message of that type is returned
        // whichever player it was meant for.
        return take(NetworkMessage.class, m -> m.getType() == type);
    }

    /** What a channel's member is told of another; the channel's own, as the tests leave some untaken. */
    private static NetworkMessage.ChannelMemberActionedMessage actioned(long channelId) {
        // Filtering by channel id keeps a test from taking another channel's member notice that is
        // still in the queue.
        return take(NetworkMessage.class, m -> m.getType() == Type.ChannelMemberActionedMess
                && m.getChannelMemberActionedMessage().getChannelId() == channelId).getChannelMemberActionedMessage();
    }

    private static void whisper(Side from, String to, String text) {
        from.client().send(new ChatRecipient.PrivateRecipient(to).createMessage(NetworkMessage.newBuilder(), text));
    }

    /** The player creates a channel of that name; the answer goes to its chat. */
    private static long create(Side admin, String name) {
        // GLOBAL_PERMANENT is the lifetime used for every channel these tests create.
        admin.client().send(FACTORY.getChatChannelCreateRequestMessage(name, NetworkMessage.ChannelLifetime.GLOBAL_PERMANENT));
        NetworkMessage.ChatSystemActionSuccessMessage created = next(Type.ChatSystemActionSuccessMess).getChatSystemActionSuccessMessage();
        // The success message goes to the creator's service, which records the channel in that
        // player's dialog so getChannelName can find it.
        admin.service().handleChatSystemActionSuccessMessage(created);
        return created.getChannelId();
    }

    private static void join(Side member, long channelId) {
        member.client().send(FACTORY.getChannelJoinRequestMessage(channelId));
        member.service().handleChatActionSuccessMessage(next(Type.ChatActionSuccessMess).getChatActionSuccessMessage());
    }

    /** A channel the first player made and the second joined (the first told of it). */
    private static long shared(Side admin, Side member, String name) {
        // The member joins only after the channel exists, and the creator's notice of the join is
        // taken right away so the queue is clear of it.
        long channelId = create(admin, name);
        join(member, channelId);
        actioned(channelId);
        return channelId;
    }

    @Test
    void privateMessageReachesBoth() throws Exception {
        Side ash = side("pm_ash");
        Side brock = side("pm_brock");
        whisper(ash, "pm_brock", "hello");
        for (int i = 0; i < 2; i++) {
            // The server sends two private messages, one marked as the sender's own. getIsSelf
            // chooses which side's dialog shows each.
            NetworkMessage.ChatPrivateMessage line = next(Type.ChatPrivateMess).getChatPrivateMessage();
            (line.getIsSelf() ? ash : brock).dialog().showMessage(line);
        }
        // The sender's tab gets the recipient's name with the self flag true, and the recipient's
        // tab gets the sender's name with false.
        verify(ash.tab()).addPrivateMessage("pm_brock", "hello", true);
        verify(brock.tab()).addPrivateMessage("pm_ash", "hello", false);
    }

    @Test
    void privateMessageToAPlayerOfflineOrBlockingTellsTheSender() throws Exception {
        Side ash = side("pmx_ash");
        Side brock = side("pmx_brock");
        // "nobody" is not logged in, so the server answers with the offline refusal.
        whisper(ash, "nobody", "hello");
        ash.dialog().handleWhisperNotPossible(next(Type.CannotPMUserOfflineMess).getType());
        verify(ash.dialog()).addSystemMessage(locale.get("whisper_user_offline"));

        brock.client().send(FACTORY.getFriendActionRequestMessage(NetworkMessage.FriendActionType.P_BLOCK, "pmx_ash"));
        // The block must be confirmed before the whisper is sent, or that whisper could still
        // pass.
        next(Type.Player_Blocked_Succ_Mess);
        whisper(ash, "pmx_brock", "hello");
        ash.dialog().handleWhisperNotPossible(next(Type.CannotPMUserBlockMess).getType());
        verify(ash.dialog()).addSystemMessage(locale.get("whisper_user_blocked"));
    }

    @Test
    void createdChannelIsListedForOthersAndJoined() throws Exception {
        Side ash = side("new_ash");
        Side brock = side("new_brock");
        long channelId = create(ash, "Newcomers");
        // The creator's dialog knows the channel right after handling the creation success.
        assertEquals("Newcomers", ash.dialog().getChannelName(channelId).get());

        brock.client().send(FACTORY.getNonJoinedChannelViewDataRequestMess());
        NetworkMessage.NonJoinedChannelDataMessage listed = next(Type.NonJoinedChannelDataMess).getNonJoinedChannelDataMessage();
        // The list of channels not yet joined goes to the config dialog mock unchanged.
        brock.service().handleNonJoinedChannelDataResponseMessage(listed);
        verify(brock.config()).updateView(listed);
        assertEquals("Newcomers", listed.getNonJoinedChannelList().stream().filter(c -> c.getChatChannel().getId() == channelId)
                .findFirst().orElseThrow().getChatChannel().getName());

        join(brock, channelId);
        assertEquals("Newcomers", brock.dialog().getChannelName(channelId).get());
        verify(brock.config()).handleChannelJoinSuccessMessage();
        // The creator learns of the join through the member notice, and the message names the
        // joiner by id.
        ash.service().handleChannelMemberActionedMessage(actioned(channelId));
        verify(ash.dialog()).addSystemMessage(locale.get("member_joined_channel", brock.id(), "Newcomers"));
    }

    @Test
    void repliesThatArriveAfterTheConfigDialogClosedStillReachTheChat() throws Exception {
        Side ash = side("shut_ash");
        Side brock = side("shut_brock");
        set(ash.service(), "channelConfigDialog", null);
        set(brock.service(), "channelConfigDialog", null);
        long channelId = create(ash, "Shut");
        assertEquals("Shut", ash.dialog().getChannelName(channelId).get());
        join(brock, channelId);
        assertEquals("Shut", brock.dialog().getChannelName(channelId).get());

        // "shut" clashes with "Shut", so the server's name check ignores case.
        brock.client().send(FACTORY.getChatChannelCreateRequestMessage("shut", NetworkMessage.ChannelLifetime.TEMPORARY));
        brock.service().handleChatSystemActionFailureMessage(next(Type.ChatSystemActionFailureMess).getChatSystemActionFailureMessage());
        verify(brock.dialog()).addSystemMessage(locale.get("channel_create_failure",
                locale.get(ChatSystemActionFailureType.CHANNEL_ALREADY_EXISTS.getMessageKey())));
    }

    @Test
    void channelLinesReachItsMembersOnly() throws Exception {
        Side ash = side("talk_ash");
        Side brock = side("talk_brock");
        // A third player is logged in but never joins, so any extra broadcast for it would stay in
        // the queue.
        side("talk_misty");
        long channelId = shared(ash, brock, "Talkers");
        for (Side member : new Side[]{ash, brock}) {
            ((HashMap<Long, Object>) field(member.dialog(), "displayedChatChannels")).put(channelId, field(member.dialog(), "currentSelectedChannel"));
        }

        brock.client().send(new ChatRecipient.WholeChannel(NetworkMessage.ChannelCategory.CC_DEFAULT, channelId)
                .createMessage(NetworkMessage.newBuilder(), "hi all"));
        for (Side member : new Side[]{ash, brock}) {
            // Exactly one broadcast for the channel is taken per member.
            NetworkMessage.BasicChatBroadcastMessage line = take(NetworkMessage.class, m -> m.getType() == Type.BasicChatBroadcastMess
                    && m.getBasicChatBroadcastMessage().getChannelId() == channelId).getBasicChatBroadcastMessage();
            member.dialog().showMessage(line);
            verify(member.tab()).addMessage("Talkers", line);
        }
        // Nothing else of that type may arrive within 500 ms, which shows the non-member got no
        // broadcast.
        assertNull(poll(NetworkMessage.class, m -> m.getType() == Type.BasicChatBroadcastMess, 500));
    }

    @Test
    void shownPokemonReachesTheChannelAndAShownItemBothPrivateSides() throws Exception {
        Side ash = side("show_ash");
        Side brock = side("show_brock");
        long channelId = shared(ash, brock, "Shows");
        ((HashMap<Long, Object>) field(brock.dialog(), "displayedChatChannels")).put(channelId, field(brock.dialog(), "currentSelectedChannel"));
        NetworkMessage.OurPokemonMessage lead = ash.client().login().getParty(0);
        ash.client().send(new ChatRecipient.WholeChannel(NetworkMessage.ChannelCategory.CC_DEFAULT, channelId).createShowPokemonMessage(lead.getId()));
        NetworkMessage.ChatPokemonBroadcastMessage line = next(Type.ChatPokemonBroadcastMess).getChatPokemonBroadcastMessage();
        brock.dialog().showMessage(line);
        // The tab gets the channel name and the sender's name along with the line.
        verify(brock.tab()).addMessage("Shows", "show_ash", line);
        NetworkMessage.ChatPokemon shown = line.getChatPokemon(0);
        assertEquals(lead.getPokedexNum(), shown.getPokedexNum());
        // The line's click opens the summary, which reads the Pokémon's stats and moves.
        new PokemonHoverDialogBuilder().forChat(shown, StatsFactoryKt.createClientPokemonStats(shown));

        int itemId = ash.client().login().getItems(0).getItemId();
        ash.client().send(new ChatRecipient.PrivateRecipient("show_brock").createShowItemMessage(itemId));
        for (int i = 0; i < 2; i++) {
            NetworkMessage.ChatPrivateMessage item = next(Type.ChatPrivateMess).getChatPrivateMessage();
            (item.getIsSelf() ? ash : brock).dialog().showMessage(item);
        }
        // Both sides' tabs receive the item id in place of text.
        verify(ash.tab()).addPrivateMessage("show_brock", itemId, true);
        verify(brock.tab()).addPrivateMessage("show_ash", itemId, false);
    }

    @Test
    void adminKicksAMemberWhoIsTold() throws Exception {
        Side ash = side("kick_ash");
        Side brock = side("kick_brock");
        long channelId = shared(ash, brock, "Kickers");

        ash.client().send(FACTORY.getChannelKickActionMessage(channelId, brock.id()));
        NetworkMessage.ChatActionSuccessMessage kicked = next(Type.ChatActionSuccessMess).getChatActionSuccessMessage();
        ash.service().handleChatActionSuccessMessage(kicked);
        // The kick success goes to the admin's config dialog mock, and it names the kicked member
        // by id.
        verify(ash.config()).handleChannelKickSuccess(kicked);
        assertEquals(brock.id(), kicked.getActionedMemberId());
        brock.service().handleKickedFromChannelMessage(next(Type.ChatChannelKickedMess).getChatChannelKickedMessage());
        // The kicked member's chat no longer knows the channel after handling the kick notice.
        assertFalse(brock.dialog().getChannelName(channelId).isPresent());
        verify(brock.dialog()).addSystemMessage(locale.get("kicked_from_channel", "Kickers", "kick_ash"));
    }

    @Test
    void adminMutesAndUnmutesAMemberWhoIsTold() throws Exception {
        Side ash = side("mute_ash");
        Side brock = side("mute_brock");
        long channelId = shared(ash, brock, "Mutes");

        ash.client().send(FACTORY.getChannelMuteActionMessage(channelId, brock.id()));
        ash.service().handleChatActionSuccessMessage(next(Type.ChatActionSuccessMess).getChatActionSuccessMessage());
        NetworkMessage.MutedMessage muted = next(Type.MutedMess).getMutedMessage();
        brock.service().handleMutedInChannelMessage(muted);
        // The sender mock must mark the channel as muted for the member.
        verify(brock.sender()).updateMuted(channelId, true);
        // A duration of zero hours would make the system message read wrongly, so a nonzero value
        // is required.
        assertFalse(muted.getDurationInHours() == 0, "the mute has no hours");
        verify(brock.dialog()).addSystemMessage(locale.get("muted_in_channel", "Mutes", "mute_ash", muted.getDurationInHours()));

        ash.client().send(FACTORY.getChannelUnMuteActionMessage(channelId, brock.id()));
        ash.service().handleChatActionSuccessMessage(next(Type.ChatActionSuccessMess).getChatActionSuccessMessage());
        brock.service().handleUnMutedInChannelMessage(next(Type.UnmutedMess).getUnMutedMessage());
        // Unmuting clears the sender's muted flag for that channel.
        verify(brock.sender()).updateMuted(channelId, false);
        verify(brock.dialog()).addSystemMessage(locale.get("un_muted_in_channel", "Mutes"));
    }

    @Test
    void adminDeletesTheChannelForEveryMember() throws Exception {
        Side ash = side("del_ash");
        Side brock = side("del_brock");
        long channelId = shared(ash, brock, "Deleted");

        ash.client().send(FACTORY.getChannelDeleteMessage(channelId));
        ash.service().handleChatSystemActionSuccessMessage(next(Type.ChatSystemActionSuccessMess).getChatSystemActionSuccessMessage());
        // The admin's own success reply removes the channel from the admin's chat, and the
        // member's removal comes through the deleted notice.
        assertFalse(ash.dialog().getChannelName(channelId).isPresent());
        brock.service().deleteChannel(next(Type.ChatChannelDeletedMess).getChatChannelDeletedMessage());
        assertFalse(brock.dialog().getChannelName(channelId).isPresent());
        verify(brock.dialog()).addSystemMessage(locale.get("channel_deleted", "Deleted"));
    }

    @Test
    void adminWhoLeavesHandsTheChannelOn() throws Exception {
        Side ash = side("left_ash");
        Side brock = side("left_brock");
        long channelId = shared(ash, brock, "Leavers");

        ash.client().send(FACTORY.getChannelLeaveRequestMessage(channelId));
        ash.service().handleChatActionSuccessMessage(next(Type.ChatActionSuccessMess).getChatActionSuccessMessage());
        // The leaving admin's chat forgets the channel, and the remaining member is named as the
        // new admin.
        assertFalse(ash.dialog().getChannelName(channelId).isPresent());
        brock.service().handleChannelAdminChangedMessage(next(Type.ChannelAdminChangeMess).getChannelAdminChangeMessage());
        verify(brock.dialog()).addSystemMessage(locale.get("admin_changed", "Leavers", "left_brock"));
    }

    @Test
    void takenNameAndAMemberKickingAreRefused() throws Exception {
        Side ash = side("no_ash");
        Side brock = side("no_brock");
        long channelId = shared(ash, brock, "Refusals");

        // "refusals" clashes with "Refusals" regardless of case.
        brock.client().send(FACTORY.getChatChannelCreateRequestMessage("refusals", NetworkMessage.ChannelLifetime.TEMPORARY));
        brock.service().handleChatSystemActionFailureMessage(next(Type.ChatSystemActionFailureMess).getChatSystemActionFailureMessage());
        verify(brock.dialog()).addSystemMessage(locale.get("channel_create_failure",
                locale.get(ChatSystemActionFailureType.CHANNEL_ALREADY_EXISTS.getMessageKey())));

        // A plain member trying to kick the admin gets the NOT_ADMIN refusal.
        brock.client().send(FACTORY.getChannelKickActionMessage(channelId, ash.id()));
        brock.service().handleChannelActionFailureMessage(next(Type.ChatChannelActionFailureMess).getChatChannelActionFailureMessage());
        // The refusal reaches the config dialog mock, and the chat shows its text too.
        verify(brock.config()).handleMemberActionFailure();
        verify(brock.dialog()).addSystemMessage(locale.get("action_failure", locale.get(ChannelActionFailureType.NOT_ADMIN.getMessageKey())));
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        // Like set(), this looks up only fields declared by the runtime class itself.
        Field declared = target.getClass().getDeclaredField(name);
        declared.setAccessible(true);
        return declared.get(target);
    }
}
