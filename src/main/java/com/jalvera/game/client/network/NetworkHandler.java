/*
 * Last inbound handler of the client pipeline: it routes decoded server messages to the login
 * screen, the chat dialog or a shared message queue. It shuts the client down when the channel
 * fails or goes inactive. First-protocol messages are switched on their type. Login and
 * registration failures, registration success and ping results are posted to the libGdx render
 * thread, while the other login-screen calls run directly on the Netty I/O thread. Every
 * second-protocol message, and every first-protocol type without a case here, goes into the queue.
 */
package com.jalvera.game.client.network;

import com.badlogic.gdx.Gdx;
import com.google.protobuf.MessageLite;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.screens.LoginScreen;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Queue;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked sharable because, as a singleton, the one instance is added to the pipeline of every
 * channel the network service opens.
 */
@Singleton
@ChannelHandler.Sharable
public class NetworkHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkHandler.class);
    private int pingTestCounter = 0;
    private final ClientCreator gameClient;
    private final LoginScreen loginScreen;
    private final Queue<MessageLite> networkQueue;

    @Inject
    public NetworkHandler(LoginScreen loginScreen, ClientCreator clientCreator) {
        this.gameClient = clientCreator;
        this.loginScreen = loginScreen;
        // The queue comes from a static field in ClientModule, so it is shared with any code that
        // reads that field.
        this.networkQueue = ClientModule.HackInjector.NETWORK_MESSAGES;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof NetworkProtocol.NetworkMessage) {
            NetworkProtocol.NetworkMessage message = (NetworkProtocol.NetworkMessage) msg;
            switch (message.getType()) {
                case UserChatInitMess:
                    loginScreen.initialiseChatSystem(message.getUserChatInitMessage());
                    break;
                case Login_Succ_Mess:
                    loginScreen.setMainGameScreen(message.getLoginSuccessMessage(), ClientModule.getInstance(MapManager.class),
                            ClientModule.getInstance(OurPlayerManager.class));
                    break;
                case Log_Fail_Mes:
                    Gdx.app.postRunnable(() -> loginScreen.showLoginFailureDialog(message.getLoginFailure()));
                    break;
                case Reg_Fail_Mes:
                    Gdx.app.postRunnable(() -> loginScreen.showRegistrationFailureDialog(message.getRegistrationFailure().getId()));
                    break;
                case Reg_Succ_Mess:
                    Gdx.app.postRunnable(loginScreen::showRegSuccess);
                    break;
                case Old_Client_Version_Mess:
                    loginScreen.showOldClientVersionMessage(message.getOldClientVersionMessage());
                    break;
                case Client_Upd_Res_Mess:
                    LOGGER.warn("Server sent a update client message");
                    break;
                case PingTestMess:
                    // Round-trip time in milliseconds, computed from the request time carried in
                    // the reply.
                    final long ping = System.currentTimeMillis() - message.getPingTestMessage().getRequestMillis();
                    // Replies 1 to 5 of a round raise the counter and each sends another ping. The
                    // sixth reply finds the counter at 5, resets it to 0 and sends none, so one
                    // round shows six results in chat.
                    if (pingTestCounter == 5) {
                        pingTestCounter = 0;
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                ClientModule.getChatDialog().addSystemMessage(LocaleService.COMMON.get("ping_test", ping));
                            }
                        });
                    } else {
                        pingTestCounter++;
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                ClientModule.getChatDialog().addSystemMessage(LocaleService.COMMON.get("ping_test", ping));
                            }
                        });
                        ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getPingMessage());
                    }
                    break;
                default:
                    // If this controller doesn't know about a specific message type it just offers it
                    // to the network queue for other services to process it.
                    networkQueue.offer(message);
                    break;
            }
        } else if (msg instanceof NetworkProtocolV2.NetworkMessageV2) {
            networkQueue.offer((NetworkProtocolV2.NetworkMessageV2) msg);
        }
        // Passes the message on to the next handler, so it continues down the pipeline after being
        // routed here.
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The exception is passed down the pipeline first, then logged, and then the client is
        // told to shut down.
        super.exceptionCaught(ctx, cause);
        LOGGER.error("A fatal error has occurred.", cause);
        gameClient.shutDownAfterNotification();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Fires for any channel close, including one started by disconnect, so the client shuts
        // down in every case.
        gameClient.shutDownAfterNotification();
    }
}
