/*
 * Turns outgoing protobuf messages or builders into buffers that hold a two-byte type id followed
 * by the serialized bytes. The id comes from a class-to-short map given at construction. It is
 * looked up by the message's exact runtime class, so each builder class needs its own entry. It
 * keeps no per-channel state, so one instance may sit in several pipelines.
 */
package com.jalvera.game.client.network;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;
import java.util.Map;

@ChannelHandler.Sharable
public class CustomProtobufEncoder extends MessageToMessageEncoder<MessageLiteOrBuilder> {

    private final Map<Class<?>, Short> messageTypeMapping;

    public CustomProtobufEncoder(Map<Class<?>, Short> messageTypeMapping) {
        this.messageTypeMapping = messageTypeMapping;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, MessageLiteOrBuilder msg, List<Object> out) throws Exception {
        Short messageType = messageTypeMapping.get(msg.getClass());
        if (messageType == null) {
            throw new IllegalArgumentException("Unknown message type for: " + msg.getClass());
        }
        // Once the buffer is added to out, Netty owns and releases it; before that point, any
        // failure releases it in the catch so it is not leaked.
        ByteBuf buffer = ctx.alloc().buffer();
        try {
            buffer.writeShort(messageType);
            byte[] serializedMessage;
            if (msg instanceof MessageLite) {
                serializedMessage = ((MessageLite) msg).toByteArray();
            } else if (msg instanceof MessageLite.Builder) {
                serializedMessage = ((MessageLite.Builder) msg).build().toByteArray();
            } else {
                throw new IllegalArgumentException("Unsupported message type: " + msg.getClass());
            }
            buffer.writeBytes(serializedMessage);
            out.add(buffer);
        } catch (Exception e) {
            buffer.release();
            throw e;
        }
    }
}
