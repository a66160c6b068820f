/*
 * Sits after the frame decoder in the inbound pipeline and emits one parsed protobuf message per
 * frame, using a type id table the caller supplies and this class only reads.
 */
package com.jalvera.game.client.network;

import com.google.protobuf.MessageLite;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.Map;

/**
 * Reverse of CustomProtobufEncoder: each frame is a two-byte type id followed by the protobuf
 * bytes, and the id picks the prototype that parses them. The frame decoder before it has already
 * stripped the length prefix.
 */
public class CustomProtobufDecoder extends MessageToMessageDecoder<ByteBuf> {

    private final Map<Short, MessageLite> messageTypeMapping;

    public CustomProtobufDecoder(Map<Short, MessageLite> messageTypeMapping) {
        this.messageTypeMapping = messageTypeMapping;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // readShort takes the first two bytes big-endian, e.g. a frame starting 0x00 0x05 looks up
        // type 5; the short is boxed to a Short, matching the map's key type.
        short messageType = msg.readShort();
        MessageLite prototype = messageTypeMapping.get(messageType);
        if (prototype == null) {
            // MessageToMessageDecoder wraps this in a DecoderException and passes it along the
            // pipeline's exception path.
            throw new IllegalArgumentException("Unknown message type id: " + messageType);
        }
        // The rest of the frame is the message body; the stream reads only the readable bytes.
        out.add(prototype.getParserForType().parseFrom(new ByteBufInputStream(msg)));
    }
}
