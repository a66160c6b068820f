/*
 * Opens one TCP connection with Netty, sets up the framing and protobuf pipeline, and watches for
 * the connection to close. connect builds a new event loop group and bootstrap, blocks until the
 * socket is up, then submits a close watcher to a single-thread executor. That watcher shuts the
 * group down and clears the connected flag once the channel closes. sendTcp writes only while
 * connected, and disconnect closes the pipeline and waits for the watcher.
 */
package com.jalvera.game.client.network;

import com.google.protobuf.MessageLite;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultNetworkService implements NetworkService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNetworkService.class);
    /**
     * Volatile because the close watcher clears it on the executor thread while callers read it on
     * their own threads.
     */
    private volatile boolean connected;
    /**
     * With only one thread, the watcher for an earlier connection must end before a later one can
     * run.
     */
    private final ExecutorService networkPool = Executors.newSingleThreadExecutor();
    private final NetworkHandler networkHandler;
    private Channel channel;
    private EventLoopGroup workerGroup;
    private Future<?> closeWatcher;

    @Inject
    public DefaultNetworkService(NetworkHandler networkHandler) {
        this.networkHandler = networkHandler;
    }

    @Override
    public boolean connect(String host, int port) {
        if (connected) {
            throw new IllegalStateException("Cannot invoke this method once the connection is established.");
        }
        try {
            Bootstrap bootstrap = configureAndGetNewBootstrap();
            // sync blocks until the attempt ends and rethrows a failure into the catch below,
            // which leaves connected false.
            ChannelFuture connectFuture = bootstrap.connect(host, port).sync();
            channel = connectFuture.channel();
            connected = true;
            closeWatcher = networkPool.submit(() -> {
                try {
                    connectFuture.channel().closeFuture().sync().get();
                } catch (InterruptedException e) {
                    connected = false;
                } catch (ExecutionException e) {
                    LOGGER.error("Disconnected from server", e);
                } finally {
                    workerGroup.shutdownGracefully();
                    connected = false;
                }
            });
        } catch (Exception e) {
            LOGGER.error("Disconnected from server.", e);
            connected = false;
        } finally {
            // A failed attempt shuts down its new event loop group here; after a success, the
            // watcher's finally block does it instead.
            if (!connected) workerGroup.shutdownGracefully();
        }
        return connected;
    }

    private Bootstrap configureAndGetNewBootstrap() {
        Bootstrap bootstrap = new Bootstrap();
        workerGroup = new NioEventLoopGroup();
        bootstrap.group(workerGroup);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        Short messageTypeV1 = 1;
        Short messageTypeV2 = 2;
        // Id 1 stands for the first protocol's message and id 2 for the second. The encoder map
        // reuses these ids and also lists each builder class, since the encoder matches exact
        // classes.
        Map<Short, MessageLite> typesForDecoder = new HashMap<>(1);
        typesForDecoder.put(messageTypeV1, NetworkProtocol.NetworkMessage.getDefaultInstance());
        typesForDecoder.put(messageTypeV2, NetworkProtocolV2.NetworkMessageV2.getDefaultInstance());
        Map<Class<?>, Short> messageTypeMappingForEncoder = new HashMap<>(2);
        messageTypeMappingForEncoder.put(NetworkProtocol.NetworkMessage.class, messageTypeV1);
        messageTypeMappingForEncoder.put(NetworkProtocol.NetworkMessage.Builder.class, messageTypeV1);
        messageTypeMappingForEncoder.put(NetworkProtocolV2.NetworkMessageV2.class, messageTypeV2);
        messageTypeMappingForEncoder.put(NetworkProtocolV2.NetworkMessageV2.Builder.class, messageTypeV2);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast("LOGGER", new LoggingHandler(LogLevel.TRACE));
                // Inbound frames carry a four-byte length that is stripped before decoding; frames
                // over 1048576 bytes are rejected.
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1048576, 0, 4, 0, 4));
                ch.pipeline().addLast("protobufDecoder", new CustomProtobufDecoder(typesForDecoder));
                // Outbound handlers run from the end of the pipeline backwards, so encoder output
                // gets its length prefix here. For example, a 10-byte type-2 payload leaves as
                // length 12, then id 2, then the payload.
                ch.pipeline().addLast(new LengthFieldPrepender(4));
                ch.pipeline().addLast("protobufEncoder", new CustomProtobufEncoder(messageTypeMappingForEncoder));
                // The one singleton handler is added to the pipeline of every channel this service
                // opens.
                ch.pipeline().addLast(networkHandler);
            }
        });
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        return bootstrap;
    }

    @Override
    public void sendTcp(MessageLite messageLite) {
        // Writes made while disconnected are dropped without notice; a message class absent from
        // the encoder map fails inside the encoder, not at this call.
        if (isConnected()) channel.writeAndFlush(messageLite);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        // Without a connection ever made there is nothing to close.
        if (channel == null) {
            return;
        }
        // Closing the channel completes the close watcher, whose finally block shuts down the event loop group;
        // waiting for it leaves connected false, so connect may be called again at once.
        channel.pipeline().close();
        try {
            closeWatcher.get();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("Disconnected from server", e);
        }
    }
}
