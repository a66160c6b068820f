/*
 * Stand-in for the game server's chat (the server is not part of this project): the channels a
 * player joins at login (all, system and map), a line said in a channel shown to everyone in it (the
 * map channel is the players on the sender's map), and the joined channels' data for the channel
 * configuration dialog.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

final class ChatArea {
    static final long ALL = 1;
    static final long SYSTEM = 2;
    static final long MAP = 3;
    private static final String[] NAMES = {"All", "System", "Map"};

    private final World world;

    ChatArea(World world) {
        this.world = world;
        world.on(Type.BasicChatRequestMess, this::say);
        world.on(Type.JoinedChannelDataRequestMess, (player, message) -> {
            NetworkMessage.JoinedChannelDataMessage.Builder data = NetworkMessage.JoinedChannelDataMessage.newBuilder();
            for (int i = 0; i < NAMES.length; i++) {
                NetworkMessage.ConfigurableChatChannel.Builder channel = NetworkMessage.ConfigurableChatChannel.newBuilder()
                        .setChatChannel(channel(i)).setChannelLifeTime(NetworkMessage.ChannelLifetime.GLOBAL_PERMANENT)
                        .setSystem(true);
                data.addAllChannels(channel);
            }
            world.send(player, World.message(Type.JoinedChannelDataMess).setJoinedChannelDataMessage(data));
        });
    }

    /** The global, system and map channels, joined and shown as tabs in that order. */
    static NetworkMessage.UserChatInitMessage init() {
        NetworkMessage.UserChatInitMessage.Builder builder = NetworkMessage.UserChatInitMessage.newBuilder()
                .setAllChatId(ALL).setSysChatId(SYSTEM).setMapChatId(MAP).setTabsToDisplay(NAMES.length);
        for (int i = 0; i < NAMES.length; i++) {
            builder.addJoinedChannels(NetworkMessage.UserChatChannel.newBuilder().setChatChannel(channel(i)));
            builder.addDefaultChannelsByPriority(NetworkMessage.ChatChannelPriority.newBuilder()
                    .setId(i + 1).setPriority(i + 1));
        }
        return builder.build();
    }

    private static NetworkMessage.ChatChannel.Builder channel(int index) {
        return NetworkMessage.ChatChannel.newBuilder().setId(index + 1).setName(NAMES[index])
                .setChannelCategory(NetworkMessage.ChannelCategory.CC_DEFAULT);
    }

    private void say(Player player, NetworkMessage message) {
        NetworkMessage.BasicChatRequestMessage request = message.getBasicChatRequestMessage();
        long channel = request.getChannelId();
        if (request.getCategory() != NetworkMessage.MessageCategory.M_DEFAULT || channel < ALL || channel > MAP) {
            return;
        }
        NetworkMessage broadcast = World.message(Type.BasicChatBroadcastMess).setBasicChatBroadcastMessage(
                NetworkMessage.BasicChatBroadcastMessage.newBuilder().setChannelId((int) channel)
                        .setSender(player.name).setMessage(request.getMessage()).setAdminLevel(player.adminLevel)).build();
        if (channel == MAP) {
            world.sendToMap(player.mapId, broadcast, null);
        } else {
            world.sendToAll(broadcast);
        }
    }
}
