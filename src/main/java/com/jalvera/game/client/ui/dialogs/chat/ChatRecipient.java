/*
 * Turns a chat destination into protobuf NetworkMessage requests. One implementation targets a
 * channel by its id and a category mapped from the channel's category; the other targets a named
 * player with the private category. Each request nests a BasicChatRequestMessage that carries this
 * routing. Only createMessage also carries text, and only it takes a builder from the caller,
 * while the show requests start from a new builder. ChatMessageSender picks the method and sends
 * the result.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChannelCategory;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MessageCategory;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ShareType;

import java.util.List;

public interface ChatRecipient {
    /**
     * The caller's builder gets the type and payload set on it, so a fresh builder is needed for
     * each call.
     */
    NetworkMessage createMessage(NetworkMessage.Builder builder, String message);

    NetworkMessage createShowItemMessage(int itemId);

    NetworkMessage createShowPokemonMessage(int boxNumber, long databaseId);

    NetworkMessage createShowPokemonMessage(long databaseId);

    NetworkMessage createShowPokemonMessage(List<Long> databaseIds);

    /**
     * journalIndex may be null; implementations then leave the journal entry index unset.
     */
    NetworkMessage createShowShinyTrackerMessage(ShareType shareType, Integer journalIndex);

    /**
     * ChatMessageSender compares this against a channel id to decide whether a mute update
     * applies.
     */
    long getId();

    /**
     * Routes requests to a channel: each one carries channelId and the category chosen at
     * construction.
     */
    class WholeChannel implements ChatRecipient {

        private final MessageCategory messageCategory;
        private final long channelId;

        /**
         * The category is mapped once here, so an unsupported channel category fails when the
         * object is built, not when it sends.
         */
        WholeChannel(ChannelCategory channelCategory, long channelId) {
            this.messageCategory = map(channelCategory);
            this.channelId = channelId;
        }

        @Override
        public NetworkMessage createMessage(NetworkMessage.Builder builder, String message) {
            // The text and the routing go into one BasicChatRequestMessage, which is wrapped in a
            // NetworkMessage tagged with the matching type.
            return builder.setType(NetworkMessage.Type.BasicChatRequestMess)
                    .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                            .setCategory(messageCategory)
                            .setMessage(message)
                            .setChannelId(channelId)
                            .build())
                    .build();
        }

        @Override
        public NetworkMessage createShowPokemonMessage(List<Long> databaseIds) {
            // The list is added as given; an empty list yields a request with no ids, and
            // protobuf's addAll rejects null elements.
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatPokemonShowRequestMess)
                    .setChatPokemonShowRequestMessage(NetworkMessage.ChatPokemonShowRequestMessage.newBuilder()
                            .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                                    .setChannelId(channelId)
                                    .setCategory(messageCategory).build())
                            .addAllPokemonIds(databaseIds)
                            .build()).build();
        }

        @Override
        public NetworkMessage createShowPokemonMessage(int boxNumber, long databaseId) {
            // Instead of the id list, this sends a box sub-message that holds both the box number
            // and the database id.
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatPokemonShowRequestMess)
                    .setChatPokemonShowRequestMessage(NetworkMessage.ChatPokemonShowRequestMessage.newBuilder()
                            .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                                    .setChannelId(channelId)
                                    .setCategory(messageCategory).build())
                            .setBoxChatPokemon(NetworkMessage.BoxChatPokemon.newBuilder()
                                    .setBoxNumber(boxNumber)
                                    .setDatabaseId(databaseId)
                                    .build())
                            .build()).build();
        }

        @Override
        public NetworkMessage createShowItemMessage(int itemId) {
            // The nested request has routing but no text; the item id travels beside it.
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatItemShowRequestMess)
                    .setChatItemShowRequestMessage(NetworkMessage.ChatItemShowRequestMessage.newBuilder()
                            .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                                    .setChannelId(channelId)
                                    .setCategory(messageCategory).build())
                            .setItemId(itemId)
                            .build()).build();
        }

        @Override
        public NetworkMessage createShowPokemonMessage(long databaseId) {
            // Sends a one-element id list, the same field the list overload fills.
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatPokemonShowRequestMess)
                    .setChatPokemonShowRequestMessage(NetworkMessage.ChatPokemonShowRequestMessage.newBuilder()
                            .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                                    .setChannelId(channelId)
                                    .setCategory(messageCategory).build())
                            .addPokemonIds(databaseId)
                            .build()).build();
        }

        @Override
        public long getId() {
            return channelId;
        }

        @Override
        public NetworkMessage createShowShinyTrackerMessage(ShareType shareType, Integer journalIndex) {
            // The routing request is built first and the share type is always set; the journal
            // index is added only when present.
            NetworkMessage.ChatShinyTrackerShowRequestMessage.Builder builder = NetworkMessage.ChatShinyTrackerShowRequestMessage.newBuilder()
                    .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                            .setChannelId(channelId)
                            .setCategory(messageCategory)
                            .build())
                    .setShareType(shareType);
            // The null check also avoids unboxing a null Integer, which would throw
            // NullPointerException.
            if(journalIndex != null) {
                builder.setJournalEntryIndex(journalIndex);
            }
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatShinyTrackerShowRequestMess)
                    .setChatShinyTrackerShowRequestMessage(builder.build())
                    .build();
        }

        /**
         * Only CC_DEFAULT and CC_CREW have a mapping; any other category falls out of the switch
         * into the exception. A null category throws NullPointerException from the switch itself.
         */
        private static MessageCategory map(ChannelCategory channelCategory) {
            switch (channelCategory) {
                case CC_DEFAULT:
                    return MessageCategory.M_DEFAULT;
                case CC_CREW:
                    return MessageCategory.M_CREW;
            }
            throw new IllegalArgumentException("No message category for type : " + channelCategory);
        }
    }

    /**
     * Routes requests to one player by name, always with M_PRIVATE and never with a channel id.
     */
    class PrivateRecipient implements ChatRecipient {

        private final String name;

        PrivateRecipient(String name) {
            this.name = name;
        }

        @Override
        public NetworkMessage createMessage(NetworkMessage.Builder builder, String message) {
            // The recipient field is set where the channel version sets a channel id, so the
            // request names the player.
            return builder.setType(NetworkMessage.Type.BasicChatRequestMess)
                    .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                            .setCategory(MessageCategory.M_PRIVATE)
                            .setMessage(message)
                            .setRecipient(name)
                            .build())
                    .build();
        }


        @Override
        public NetworkMessage createShowPokemonMessage(long databaseId) {
            // As in the channel version, a single id becomes a one-element id list.
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatPokemonShowRequestMess)
                    .setChatPokemonShowRequestMessage(NetworkMessage.ChatPokemonShowRequestMessage.newBuilder()
                            .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                                    .setRecipient(name)
                                    .setCategory(MessageCategory.M_PRIVATE).build())
                            .addPokemonIds(databaseId)
                            .build()).build();
        }

        @Override
        public NetworkMessage createShowItemMessage(int itemId) {
            // Item show requests reuse the same private routing with no text.
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatItemShowRequestMess)
                    .setChatItemShowRequestMessage(NetworkMessage.ChatItemShowRequestMessage.newBuilder()
                            .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                                    .setRecipient(name)
                                    .setCategory(MessageCategory.M_PRIVATE).build())
                            .setItemId(itemId)
                            .build()).build();
        }

        @Override
        public NetworkMessage createShowPokemonMessage(List<Long> databaseIds) {
            // The list is added as given, so an empty list sends no ids.
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatPokemonShowRequestMess)
                    .setChatPokemonShowRequestMessage(NetworkMessage.ChatPokemonShowRequestMessage.newBuilder()
                            .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                                    .setRecipient(name)
                                    .setCategory(MessageCategory.M_PRIVATE).build())
                            .addAllPokemonIds(databaseIds)
                            .build()).build();
        }

        @Override
        public NetworkMessage createShowPokemonMessage(int boxNumber, long databaseId) {
            // Sends the box sub-message, with box number and database id, under private routing.
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatPokemonShowRequestMess)
                    .setChatPokemonShowRequestMessage(NetworkMessage.ChatPokemonShowRequestMessage.newBuilder()
                            .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                                    .setRecipient(name)
                                    .setCategory(MessageCategory.M_PRIVATE).build())
                            .setBoxChatPokemon(NetworkMessage.BoxChatPokemon.newBuilder()
                                    .setBoxNumber(boxNumber)
                                    .setDatabaseId(databaseId)
                                    .build())
                            .build()).build();
        }

        @Override
        public long getId() {
            // A private recipient has no channel, so it reports the fixed id -1.
            return -1;
        }

        @Override
        public NetworkMessage createShowShinyTrackerMessage(ShareType shareType, Integer journalIndex) {
            // The share type is always set; the name and M_PRIVATE routing match the other private
            // requests.
            NetworkMessage.ChatShinyTrackerShowRequestMessage.Builder builder = NetworkMessage.ChatShinyTrackerShowRequestMessage.newBuilder()
                    .setBasicChatRequestMessage(NetworkMessage.BasicChatRequestMessage.newBuilder()
                            .setRecipient(name)
                            .setCategory(MessageCategory.M_PRIVATE)
                            .build())
                    .setShareType(shareType);
            // The index is set only when non-null, which also keeps a null Integer from being
            // unboxed.
            if(journalIndex != null) {
                builder.setJournalEntryIndex(journalIndex);
            }
            return NetworkMessage.newBuilder()
                    .setType(NetworkMessage.Type.ChatShinyTrackerShowRequestMess)
                    .setChatShinyTrackerShowRequestMessage(builder.build())
                    .build();
        }
    }
}
