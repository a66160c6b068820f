package com.jalvera.game.client.network;

import com.google.protobuf.MessageLite;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.Map;

/**
 * Reverse of {@link CustomProtobufEncoder}: each frame body is a two-byte type id followed by the
 * protobuf bytes, and the id picks the prototype that parses them.
 */
public class CustomProtobufDecoder extends MessageToMessageDecoder<ByteBuf> {

    private final Map<Short, MessageLite> prototypes;

    public CustomProtobufDecoder(Map<Short, MessageLite> prototypes) {
        this.prototypes = prototypes;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        short messageType = msg.readShort();
        MessageLite prototype = prototypes.get(messageType);
        if (prototype == null) {
            throw new IllegalArgumentException("Unknown message type id: " + messageType);
        }
        byte[] body = ByteBufUtil.getBytes(msg, msg.readerIndex(), msg.readableBytes(), false);
        out.add(prototype.getParserForType().parseFrom(body));
    }
}
