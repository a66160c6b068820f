/*
 * Stand-in for the game server's chat (the server is not part of this project): the channels a
 * player joins at login (all, system and map, and the player's own channels), a line said in a
 * channel shown to everyone in it (the map channel is the players on the sender's map, a player's
 * channel its members), private messages to a player online (not to one who blocks the sender),
 * and the channel settings: the joined and the other channels, creating (no cost, badges or limits
 * asked), deleting, joining, leaving, and the admin's kick, mute and unmute. The admin who leaves
 * hands the channel to the next member; a channel nobody is left in ends. A party or box Pokémon,
 * the team, a bag item or the shiny tracker shown in the chat goes the same way as a line.
 */
package com.jalvera.standin;

import com.google.protobuf.ByteString;
import com.jalvera.common.chat.ChannelActionFailureType;
import com.jalvera.common.chat.ChatActionValidator;
import com.jalvera.common.chat.ChatSystemActionFailureType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatChannelActionType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatSystemActionType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

final class ChatArea {
    static final long ALL = 1;
    static final long SYSTEM = 2;
    static final long MAP = 3;
    private static final String[] NAMES = {"All", "System", "Map"};
    /** The hours a channel admin's mute is told to last (the client asks for none); it holds until the unmute. */
    private static final int MUTE_HOURS = EconomyData.row("chat_mute")[0];

    private final World world;
    private final FriendsArea friends;
    private final BoxArea boxes;
    private final EventsArea events;
    /** The players' channels by id, the ids after the three above. */
    private final Map<Long, Channel> channels = new LinkedHashMap<>();
    private long lastChannelId = MAP;

    private static final class Channel {
        final long id;
        final String name;
        final NetworkMessage.ChannelLifetime lifetime;
        final String passcode;
        Player admin;
        /** By player id, in the order they joined. */
        final Map<Integer, Player> members = new LinkedHashMap<>();
        final Set<Integer> muted = new HashSet<>();

        Channel(long id, String name, NetworkMessage.ChannelLifetime lifetime, String passcode, Player admin) {
            this.id = id;
            this.name = name;
            this.lifetime = lifetime;
            this.passcode = passcode;
            this.admin = admin;
            members.put(admin.id, admin);
        }

        NetworkMessage.ChatChannel.Builder chatChannel() {
            return NetworkMessage.ChatChannel.newBuilder().setId(id).setName(name)
                    .setChannelCategory(NetworkMessage.ChannelCategory.CC_DEFAULT);
        }

        NetworkMessage.UserChatChannel.Builder of(Player player) {
            return NetworkMessage.UserChatChannel.newBuilder().setChatChannel(chatChannel())
                    .setUserMuted(muted.contains(player.id));
        }
    }

    ChatArea(World world, FriendsArea friends, BoxArea boxes, EventsArea events) {
        this.world = world;
        this.friends = friends;
        this.boxes = boxes;
        this.events = events;
        world.on(Type.BasicChatRequestMess, this::say);
        world.on(Type.JoinedChannelDataRequestMess, this::joined);
        world.on(Type.NonJoinedChannelDataRequestMess, this::notJoined);
        world.on(Type.ChatSystemActionMess, this::system);
        world.on(Type.ChatChannelActionMess, this::action);
        world.on(Type.ChatPokemonShowRequestMess, this::showPokemon);
        world.on(Type.ChatItemShowRequestMess, this::showItem);
        world.on(Type.ChatShinyTrackerShowRequestMess, this::showTracker);
    }

    /** The global, system and map channels, joined and shown as tabs in that order, then the player's own channels. */
    NetworkMessage.UserChatInitMessage init(Player player) {
        NetworkMessage.UserChatInitMessage.Builder builder = NetworkMessage.UserChatInitMessage.newBuilder()
                .setAllChatId(ALL).setSysChatId(SYSTEM).setMapChatId(MAP).setTabsToDisplay(NAMES.length);
        for (int i = 0; i < NAMES.length; i++) {
            builder.addJoinedChannels(NetworkMessage.UserChatChannel.newBuilder().setChatChannel(channel(i)));
            builder.addDefaultChannelsByPriority(NetworkMessage.ChatChannelPriority.newBuilder()
                    .setId(i + 1).setPriority(i + 1));
        }
        synchronized (world) {
            channels.values().stream().filter(c -> c.members.containsKey(player.id))
                    .forEach(c -> builder.addJoinedChannels(c.of(player)));
        }
        return builder.build();
    }

    private static NetworkMessage.ChatChannel.Builder channel(int index) {
        return NetworkMessage.ChatChannel.newBuilder().setId(index + 1).setName(NAMES[index])
                .setChannelCategory(NetworkMessage.ChannelCategory.CC_DEFAULT);
    }

    private void say(Player player, NetworkMessage message) {
        NetworkMessage.BasicChatRequestMessage request = message.getBasicChatRequestMessage();
        say(player, request, line -> World.message(Type.BasicChatBroadcastMess).setBasicChatBroadcastMessage(line.setMessage(request.getMessage())),
                line -> line.setMessage(request.getMessage()));
    }

    /**
     * A line to the request's channel, the broadcast made from its channel, sender and admin level;
     * or, privately, to the player the request names, the private line with what it shows.
     */
    private void say(Player player, NetworkMessage.BasicChatRequestMessage request,
                     Function<NetworkMessage.BasicChatBroadcastMessage.Builder, NetworkMessage.Builder> broadcastOf,
                     UnaryOperator<NetworkMessage.ChatPrivateMessage.Builder> shown) {
        if (request.getCategory() == NetworkMessage.MessageCategory.M_PRIVATE) {
            whisper(player, request, shown);
            return;
        }
        long id = request.getChannelId();
        Channel channel = channels.get(id);
        boolean member = channel != null && channel.members.containsKey(player.id) && !channel.muted.contains(player.id);
        if (request.getCategory() != NetworkMessage.MessageCategory.M_DEFAULT || (id < ALL || id > MAP) && !member) {
            return;
        }
        NetworkMessage broadcast = broadcastOf.apply(NetworkMessage.BasicChatBroadcastMessage.newBuilder().setChannelId((int) id)
                        .setSender(player.name).setAdminLevel(player.adminLevel)).build();
        if (channel != null) {
            channel.members.values().forEach(other -> world.send(other, broadcast));
        } else if (id == MAP) {
            world.sendToMap(player.mapId, broadcast, null);
        } else {
            world.sendToAll(broadcast);
        }
    }

    /** A private line to the player named, shown to both: "To" the recipient for the sender, "From" the sender for the recipient. */
    private void whisper(Player player, NetworkMessage.BasicChatRequestMessage request, UnaryOperator<NetworkMessage.ChatPrivateMessage.Builder> shown) {
        Player recipient = world.player(request.getRecipient().trim());
        if (recipient == null) {
            world.send(player, World.message(Type.CannotPMUserOfflineMess));
        } else if (friends.blocks(recipient, player)) {
            world.send(player, World.message(Type.CannotPMUserBlockMess));
        } else {
            NetworkMessage.ChatPrivateMessage.Builder line = shown.apply(NetworkMessage.ChatPrivateMessage.newBuilder());
            world.send(recipient, World.message(Type.ChatPrivateMess).setChatPrivateMessage(line.setSender(player.name).setIsSelf(false)));
            world.send(player, World.message(Type.ChatPrivateMess).setChatPrivateMessage(line.setSender(recipient.name).setIsSelf(true)));
        }
    }

    /** A party Pokémon, the team (the party's ids) or a box's Pokémon; those the player does not hold are left out. */
    private void showPokemon(Player player, NetworkMessage message) {
        NetworkMessage.ChatPokemonShowRequestMessage request = message.getChatPokemonShowRequestMessage();
        NetworkMessage.BoxChatPokemon boxed = request.getBoxChatPokemon();
        List<NetworkMessage.ChatPokemon> pokemon = (request.hasBoxChatPokemon()
                ? Stream.of(boxes.boxed(player, boxed.getBoxNumber(), boxed.getDatabaseId()))
                : request.getPokemonIdsList().stream().map(id -> TradeArea.pokemon(player, id)))
                .filter(Objects::nonNull).map(p -> BoxArea.chatPokemon(p).build()).toList();
        if (!pokemon.isEmpty()) {
            say(player, request.getBasicChatRequestMessage(), line -> World.message(Type.ChatPokemonBroadcastMess).setChatPokemonBroadcastMessage(
                    NetworkMessage.ChatPokemonBroadcastMessage.newBuilder().setMessage(line).addAllChatPokemon(pokemon)),
                    line -> line.addAllChatPokemon(pokemon));
        }
    }

    /** An item of the player's bag. */
    private void showItem(Player player, NetworkMessage message) {
        NetworkMessage.ChatItemShowRequestMessage request = message.getChatItemShowRequestMessage();
        int itemId = request.getItemId();
        if (player.bag.containsKey(itemId)) {
            say(player, request.getBasicChatRequestMessage(), line -> World.message(Type.ChatItemBroadcastMess).setChatItemBroadcastMessage(
                    NetworkMessage.ChatItemBroadcastMessage.newBuilder().setMessage(line).setItemId(itemId)), line -> line.setItemId(itemId));
        }
    }

    /** The player's shiny tracker as its dialog reads it: the current hunt, or only the journal entry of that index. */
    private void showTracker(Player player, NetworkMessage message) {
        NetworkMessage.ChatShinyTrackerShowRequestMessage request = message.getChatShinyTrackerShowRequestMessage();
        NetworkMessageV2.ShinyTrackerDataResponseMessage tracker = events.shinyTracker(player);
        NetworkMessage.ShareType type = request.getShareType();
        if (type == NetworkMessage.ShareType.JOURNAL_ENTRY) {
            if (request.getJournalEntryIndex() >= tracker.getJournalEntriesCount()) {
                return;
            }
            tracker = NetworkMessageV2.ShinyTrackerDataResponseMessage.newBuilder()
                    .addJournalEntries(tracker.getJournalEntries(request.getJournalEntryIndex())).build();
        }
        ByteString data = tracker.toByteString();
        say(player, request.getBasicChatRequestMessage(), line -> World.message(Type.ChatShinyTrackerBroadcastMess).setChatShinyTrackerBroadcastMessage(
                NetworkMessage.ChatShinyTrackerBroadcastMessage.newBuilder().setMessage(line).setShareType(type).setTrackerData(data)),
                line -> line.setShareType(type).setTrackerData(data));
    }

    private void joined(Player player, NetworkMessage message) {
        NetworkMessage.JoinedChannelDataMessage.Builder data = NetworkMessage.JoinedChannelDataMessage.newBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            data.addAllChannels(NetworkMessage.ConfigurableChatChannel.newBuilder()
                    .setChatChannel(channel(i)).setChannelLifeTime(NetworkMessage.ChannelLifetime.GLOBAL_PERMANENT)
                    .setSystem(true));
        }
        for (Channel channel : channels.values()) {
            if (channel.members.containsKey(player.id)) {
                NetworkMessage.ConfigurableChatChannel.Builder entry = NetworkMessage.ConfigurableChatChannel.newBuilder()
                        .setChatChannel(channel.chatChannel()).setChannelLifeTime(channel.lifetime).setAdminId(channel.admin.id);
                channel.members.values().forEach(member -> entry.addMembers(NetworkMessage.ChannelMember.newBuilder()
                        .setId(member.id).setUsername(member.name).setMuted(channel.muted.contains(member.id))));
                data.addAllChannels(entry);
            }
        }
        world.send(player, World.message(Type.JoinedChannelDataMess).setJoinedChannelDataMessage(data));
    }

    private void notJoined(Player player, NetworkMessage message) {
        NetworkMessage.NonJoinedChannelDataMessage.Builder data = NetworkMessage.NonJoinedChannelDataMessage.newBuilder()
                .setChannelCreationLimit(Integer.MAX_VALUE).setChannelJoinLimit(Integer.MAX_VALUE);
        for (Channel channel : channels.values()) {
            if (channel.members.containsKey(player.id)) {
                data.setCurrentlyJoinedNonCrewAndSystemChannels(data.getCurrentlyJoinedNonCrewAndSystemChannels() + 1);
                data.setCurrentlyOwnedChannel(data.getCurrentlyOwnedChannel() + (channel.admin == player ? 1 : 0));
            } else {
                data.addNonJoinedChannel(NetworkMessage.NonJoinedChannel.newBuilder().setChatChannel(channel.chatChannel())
                        .setMemberCount(channel.members.size()).setRequiresPasscode(!channel.passcode.isEmpty()));
            }
        }
        world.send(player, World.message(Type.NonJoinedChannelDataMess).setNonJoinedChannelDataMessage(data));
    }

    private void system(Player player, NetworkMessage message) {
        NetworkMessage.ChatSystemActionMessage request = message.getChatSystemActionMessage();
        ChatSystemActionType type = request.getChatSystemActionType();
        NetworkMessage.ChatSystemActionSuccessMessage.Builder success = NetworkMessage.ChatSystemActionSuccessMessage.newBuilder()
                .setChatSystemActionType(type);
        if (type == ChatSystemActionType.CHAT_CHANNEL_CREATE) {
            NetworkMessage.ChatChannelCreateRequest create = request.getChatChannelCreateRequest();
            String name = create.getChannelName().trim();
            boolean locked = create.getChannelLifetime() == NetworkMessage.ChannelLifetime.PRIVATE_PERMANENT;
            if (!ChatActionValidator.isValidChannelName(name)) {
                systemFailure(player, type, ChatSystemActionFailureType.INVALID_CHANNEL_NAME);
            } else if (locked && !ChatActionValidator.isValidPasscode(create.getPasscode())) {
                systemFailure(player, type, ChatSystemActionFailureType.INVALID_PASSCODE);
            } else if (Arrays.stream(NAMES).anyMatch(name::equalsIgnoreCase)
                    || channels.values().stream().anyMatch(c -> c.name.equalsIgnoreCase(name))) {
                systemFailure(player, type, ChatSystemActionFailureType.CHANNEL_ALREADY_EXISTS);
            } else {
                Channel channel = new Channel(++lastChannelId, name, create.getChannelLifetime(),
                        locked ? create.getPasscode() : "", player);
                channels.put(channel.id, channel);
                world.send(player, World.message(Type.ChatSystemActionSuccessMess).setChatSystemActionSuccessMessage(
                        success.setChannelId(channel.id).setCreatedChannel(channel.of(player))));
            }
            return;
        }
        long id = request.getChatChannelDeleteRequest().getChannelId();
        Channel channel = channels.get(id);
        if (channel == null) {
            systemFailure(player, type, ChatSystemActionFailureType.CHANNEL_DOES_NOT_EXIST);
        } else if (channel.admin != player) {
            systemFailure(player, type, ChatSystemActionFailureType.NOT_ADMIN);
        } else {
            channels.remove(id);
            world.send(player, World.message(Type.ChatSystemActionSuccessMess).setChatSystemActionSuccessMessage(success.setChannelId(id)));
            tellMembers(channel, player, World.message(Type.ChatChannelDeletedMess).setChatChannelDeletedMessage(
                    NetworkMessage.ChatChannelDeletedMessage.newBuilder().setChannelId(id)).build());
        }
    }

    private void systemFailure(Player player, ChatSystemActionType type, ChatSystemActionFailureType failure) {
        world.send(player, World.message(Type.ChatSystemActionFailureMess).setChatSystemActionFailureMessage(
                NetworkMessage.ChatSystemActionFailureMessage.newBuilder().setChatSystemActionType(type)
                        .setFailureCode(code(failure))));
    }

    /** The failure's code, as the client's byCode reads it (the type shows no getter). */
    private static int code(ChatSystemActionFailureType failure) {
        return IntStream.rangeClosed(0, ChatSystemActionFailureType.values().length)
                .filter(code -> ChatSystemActionFailureType.byCode(code) == failure).findFirst().orElseThrow();
    }

    private void action(Player player, NetworkMessage message) {
        NetworkMessage.ChatChannelActionMessage request = message.getChatChannelActionMessage();
        ChatChannelActionType type = request.getChatChannelActionType();
        Channel channel = channels.get(request.getChannelId());
        if (channel == null) {
            actionFailure(player, type, request.getChannelId() <= MAP && request.getChannelId() >= ALL
                    ? ChannelActionFailureType.PROTECTED_CHANNEL : ChannelActionFailureType.CHANNEL_DOES_NOT_EXIST);
            return;
        }
        NetworkMessage.ChatActionSuccessMessage.Builder success = NetworkMessage.ChatActionSuccessMessage.newBuilder()
                .setChannelId(channel.id).setChatChannelActionType(type);
        switch (type) {
            case CHANNEL_JOIN -> {
                if (channel.members.containsKey(player.id)) {
                    actionFailure(player, type, ChannelActionFailureType.ALREADY_IN_CHANNEL);
                } else if (!channel.passcode.equals(request.getChannelJoinRequestMessage().getPasscode())) {
                    actionFailure(player, type, ChannelActionFailureType.INVALID_PASSCODE);
                } else {
                    channel.members.put(player.id, player);
                    world.send(player, World.message(Type.ChatActionSuccessMess).setChatActionSuccessMessage(
                            success.setUserChatChannel(channel.of(player))));
                    tellMembers(channel, player, actioned(channel, type, player, player));
                }
            }
            case CHANNEL_LEAVE -> {
                if (channel.members.remove(player.id) == null) {
                    actionFailure(player, type, ChannelActionFailureType.MEMBER_NOT_IN_CHANNEL);
                    return;
                }
                channel.muted.remove(player.id);
                world.send(player, World.message(Type.ChatActionSuccessMess).setChatActionSuccessMessage(success));
                tellMembers(channel, player, actioned(channel, type, player, player));
                if (channel.members.isEmpty()) {
                    channels.remove(channel.id);
                } else if (channel.admin == player) {
                    channel.admin = channel.members.values().iterator().next();
                    tellMembers(channel, null, World.message(Type.ChannelAdminChangeMess).setChannelAdminChangeMessage(
                            NetworkMessage.ChannelAdminChangeMessage.newBuilder().setChannelId(channel.id)
                                    .setAdminUsername(channel.admin.name)).build());
                }
            }
            default -> adminAction(player, channel, type, request, success);
        }
    }

    /** Kick, mute and unmute: the admin's, on another member. */
    private void adminAction(Player player, Channel channel, ChatChannelActionType type,
                             NetworkMessage.ChatChannelActionMessage request, NetworkMessage.ChatActionSuccessMessage.Builder success) {
        long targetId = switch (type) {
            case CHANNEL_KICK_MEMBER -> request.getChannelKickRequestMessage().getUserToBeActionedId();
            case CHANNEL_MUTE -> request.getChannelMuteRequestMessage().getUserToBeActionedId();
            default -> request.getChannelUnMuteReqeustMessage().getUserToBeActionedId();
        };
        Player target = channel.members.get((int) targetId);
        ChannelActionFailureType failure = channel.admin != player ? ChannelActionFailureType.NOT_ADMIN
                : target == null ? ChannelActionFailureType.MEMBER_NOT_IN_CHANNEL
                : target == player ? ChannelActionFailureType.ACTIONING_ADMIN
                : type == ChatChannelActionType.CHANNEL_MUTE && channel.muted.contains(target.id) ? ChannelActionFailureType.MEMBER_ALREADY_MUTED
                : type == ChatChannelActionType.CHANNEL_UN_MUTE && !channel.muted.contains(target.id) ? ChannelActionFailureType.MEMBER_NOT_MUTED
                : null;
        if (failure != null) {
            actionFailure(player, type, failure);
            return;
        }
        NetworkMessage.Builder told;
        if (type == ChatChannelActionType.CHANNEL_KICK_MEMBER) {
            channel.members.remove(target.id);
            channel.muted.remove(target.id);
            told = World.message(Type.ChatChannelKickedMess).setChatChannelKickedMessage(
                    NetworkMessage.ChatChannelKickedMessage.newBuilder().setChannelId(channel.id).setKickerName(player.name));
        } else if (type == ChatChannelActionType.CHANNEL_MUTE) {
            channel.muted.add(target.id);
            told = World.message(Type.MutedMess).setMutedMessage(
                    NetworkMessage.MutedMessage.newBuilder().setChannelId(channel.id).setMuterName(player.name).setDurationInHours(MUTE_HOURS));
        } else {
            channel.muted.remove(target.id);
            told = World.message(Type.UnmutedMess).setUnMutedMessage(NetworkMessage.UnMutedMessage.newBuilder().setChannelId(channel.id));
        }
        world.send(player, World.message(Type.ChatActionSuccessMess).setChatActionSuccessMessage(success.setActionedMemberId(target.id)));
        world.send(target, told);
        tellMembers(channel, target, actioned(channel, type, player, target));
    }

    private static NetworkMessage actioned(Channel channel, ChatChannelActionType type, Player by, Player member) {
        return World.message(Type.ChannelMemberActionedMess).setChannelMemberActionedMessage(
                NetworkMessage.ChannelMemberActionedMessage.newBuilder().setChannelId(channel.id)
                        .setChatChannelActionType(type).setActionedBy(by.id).setMemberActioned(member.id)
                        .setDuration(type == ChatChannelActionType.CHANNEL_MUTE ? MUTE_HOURS : 0)).build();
    }

    /** To every member but the one left out (null for none). */
    private void tellMembers(Channel channel, Player except, NetworkMessage message) {
        channel.members.values().stream().filter(member -> member != except).forEach(member -> world.send(member, message));
    }

    private void actionFailure(Player player, ChatChannelActionType type, ChannelActionFailureType failure) {
        world.send(player, World.message(Type.ChatChannelActionFailureMess).setChatChannelActionFailureMessage(
                NetworkMessage.ChatChannelActionFailureMessage.newBuilder().setActionType(type).setFailureCode(failure.getCode())));
    }
}
