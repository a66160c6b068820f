/*
 * Builds an EmbeddedChannel with the length framing and the custom protobuf codecs that
 * DefaultNetworkService uses. The tests send messages out and back in and expect them to come back
 * equal and of the same class. Outbound, CustomProtobufEncoder writes a short type id before the
 * message bytes, and LengthFieldPrepender puts a 4-byte length before that. Inbound, the frame
 * decoder strips the length and CustomProtobufDecoder reads the id to choose the message type. An
 * id with no registered type is rejected.
 */
package com.jalvera.game.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.MessageLite;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Sends messages through the same codecs, in the same order, that DefaultNetworkService puts in its
 * pipeline.
 */
class CustomProtobufCodecTest {

    /**
     * Netty runs inbound handlers in the order added and outbound handlers in reverse. So the
     * encoder runs before the prepender, and the frame decoder runs before the protobuf decoder.
     */
    private static EmbeddedChannel pipeline() {
        // Each id maps to a default instance, which sets the message type its bytes are parsed
        // into.
        Map<Short, MessageLite> typesForDecoder = new HashMap<>();
        typesForDecoder.put((short) 1, NetworkMessage.getDefaultInstance());
        typesForDecoder.put((short) 2, NetworkMessageV2.getDefaultInstance());
        Map<Class<?>, Short> typesForEncoder = new HashMap<>();
        typesForEncoder.put(NetworkMessage.class, (short) 1);
        // Builders are mapped too, so a Builder written to the channel is sent under the same id
        // as its built message.
        typesForEncoder.put(NetworkMessage.Builder.class, (short) 1);
        typesForEncoder.put(NetworkMessageV2.class, (short) 2);
        typesForEncoder.put(NetworkMessageV2.Builder.class, (short) 2);
        // The frame decoder accepts frames up to 1,048,576 bytes, reads the 4-byte length at
        // offset 0 with no adjustment, and strips those 4 bytes. The protobuf decoder then sees
        // only the type id and the body.
        return new EmbeddedChannel(
                new LengthFieldBasedFrameDecoder(1048576, 0, 4, 0, 4),
                new CustomProtobufDecoder(typesForDecoder),
                new LengthFieldPrepender(4),
                new CustomProtobufEncoder(typesForEncoder));
    }

    /** Writes the message out, then feeds the bytes that left the channel back in. */
    private static Object roundTrip(MessageLite message) {
        EmbeddedChannel channel = pipeline();
        channel.writeOutbound(message);
        // The outbound side may emit more than one buffer per message, such as the length and the
        // body separately. Each one is fed back in order, and the frame decoder joins them into
        // one frame.
        for (Object part; (part = channel.readOutbound()) != null; ) {
            channel.writeInbound(part);
        }
        Object received = channel.readInbound();
        // This releases any buffers still queued in the channel.
        channel.finishAndReleaseAll();
        return received;
    }

    @Test
    void networkMessageComesBackWhole() {
        NetworkMessage login = NetworkMessage.newBuilder()
                .setType(NetworkMessage.Type.Login_Mes)
                .setLoginMessage(NetworkMessage.LoginMessage.newBuilder()
                        .setUsername("ash")
                        .setPassword("pikachu")
                        .setClientVersion("1.0")
                        .addClientCapabilities(NetworkMessage.ClientCapabilities.FILE_NAME_FIX)
                        .addClientCapabilities(NetworkMessage.ClientCapabilities.LADDER_NOTIFICATION))
                .build();

        Object received = roundTrip(login);

        assertInstanceOf(NetworkMessage.class, received);
        // Protobuf messages compare by field values, so equality means every field came back.
        assertEquals(login, received);
    }

    @Test
    void networkMessageV2ComesBackWhole() {
        NetworkMessageV2 kick = NetworkMessageV2.newBuilder()
                .setType(NetworkMessageV2.Type.PartyActionMess)
                .setPartyActionMessage(NetworkMessageV2.PartyActionMessage.newBuilder()
                        .setAction(NetworkMessageV2.PartyAction.REQ_KICK)
                        .setMemberId(42L))
                .build();

        Object received = roundTrip(kick);

        assertInstanceOf(NetworkMessageV2.class, received);
        assertEquals(kick, received);
    }

    @Test
    void unknownTypeIdIsRejected() {
        EmbeddedChannel channel = pipeline();
        ByteBuf frame = Unpooled.buffer();
        // The length of 2 covers only the 2-byte type id that follows, so the frame has no body.
        // Id 7 is not registered.
        frame.writeInt(2);
        frame.writeShort(7);

        DecoderException e = assertThrows(DecoderException.class, () -> channel.writeInbound(frame));

        // The decoder's IllegalArgumentException reaches the test wrapped by Netty in a
        // DecoderException.
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        channel.finishAndReleaseAll();
    }
}
