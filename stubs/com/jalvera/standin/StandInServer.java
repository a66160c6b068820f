/*
 * Stand-in for the game server, which is not part of this project. It registers and logs in
 * accounts, answers the ping test, and hands every other request to the area that answers it (one
 * class an area, each built in areas() and registered with the World). Accounts and their state
 * live in memory for the run. It speaks the client's framing through the client's own codecs.
 */
package com.jalvera.standin;

import com.google.protobuf.MessageLite;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.violation.AccessConstants;
import com.jalvera.game.client.network.CustomProtobufDecoder;
import com.jalvera.game.client.network.CustomProtobufEncoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandInServer.class);

    private static final AttributeKey<Player> PLAYER = AttributeKey.valueOf("player");

    private final Map<String, Player> accounts = new ConcurrentHashMap<>();
    private final World world;
    private final ChatArea chat;
    private final int mapId;
    private final int posX;
    private final int posY;
    private EventLoopGroup group;
    private Channel serverChannel;

    /**
     * Players start on the map and at the position (pixels) that test.client.map, posX and posY
     * name.
     */
    public StandInServer(Properties settings) {
        mapId = Integer.parseInt(settings.getProperty("test.client.map"));
        posX = (int) Float.parseFloat(settings.getProperty("test.client.posX"));
        posY = (int) Float.parseFloat(settings.getProperty("test.client.posY"));
        world = new World(settings);
        chat = areas(world);
    }

    /** Each area registers what it answers; the chat, whose init goes out before each login success, is returned. */
    private static ChatArea areas(World world) {
        SessionArea session = new SessionArea(world);
        FriendsArea friends = new FriendsArea(world);
        FishingArea fishing = new FishingArea(world, session);
        new MiningArea(world);
        new AltarArea(world);
        CrewArea crews = new CrewArea(world, session);
        TradeArea trade = new TradeArea(world);
        new PlayerPartyArea(world);
        new ShopArea(world);
        TradeHouseArea tradeHouse = new TradeHouseArea(world);
        BoxArea boxes = new BoxArea(world);
        new BankArea(world);
        new CasinoArea(world);
        RankedArea ranked = new RankedArea(world);
        GamePassArea pass = new GamePassArea(world);
        ChallengesArea challenges = new ChallengesArea(world);
        EventsArea events = new EventsArea(world, challenges);
        ChatArea chat = new ChatArea(world, friends, boxes, events);
        BattleArea battles = new BattleArea(world);
        ranked.onRankedMatch = (first, second) -> battles.startPvp(first, second, false);
        battles.onPvpOver = ranked::rankedBattleOver;
        battles.onCaughtToBox = boxes::store;
        battles.onTrainerDefeated = player -> challenges.trainerDefeated(player, player.mapId, Npcs.TRAINER);
        PokedexArea pokedex = new PokedexArea(world);
        battles.onSeen = pokedex::seen;
        BugContestArea bugContest = new BugContestArea(world);
        battles.onCaught = (player, species) -> {
            pokedex.caught(player, species);
            pass.counted(player);
            bugContest.caught(player, species);
        };
        fishing.onCaught = battles.onCaught;
        battles.onWon = player -> {
            pass.counted(player);
            crews.won(player);
        };
        TrainingArea training = new TrainingArea(world, battles.growth);
        battles.onBeaten = training::beaten;
        battles.growth.onMoveLeft = training::moveLeft;
        new AchievementsArea(world);
        new PlayerDialogsArea(world, pokedex);
        ItemUseArea itemUse = new ItemUseArea(world, battles.growth);
        battles.onWildBattle = itemUse::wildBattle;
        battles.repelled = itemUse::repelled;
        new ModeratorArea(world, trade, tradeHouse, crews);
        new FieldArea(world, session);
        new NpcTalkArea(world, session, battles.growth);
        new TriggerArea(world, session);
        return chat;
    }

    /** Listens on host and port (0 picks a free one) and returns the bound port. */
    public int start(String host, int port) throws InterruptedException {
        group = new NioEventLoopGroup();
        Map<Short, MessageLite> typesForDecoder = Map.of((short) 1, NetworkMessage.getDefaultInstance(),
                (short) 2, NetworkMessageV2.getDefaultInstance());
        Map<Class<?>, Short> typesForEncoder = Map.of(NetworkMessage.class, (short) 1, NetworkMessageV2.class, (short) 2);
        CustomProtobufEncoder encoder = new CustomProtobufEncoder(typesForEncoder);
        Handler handler = new Handler();
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1048576, 0, 4, 0, 4));
                        ch.pipeline().addLast(new CustomProtobufDecoder(typesForDecoder));
                        ch.pipeline().addLast(new LengthFieldPrepender(4));
                        ch.pipeline().addLast(encoder);
                        ch.pipeline().addLast(handler);
                    }
                });
        serverChannel = bootstrap.bind(host, port).sync().channel();
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully();
    }

    /** Reads assets/server.properties from the working directory and serves on its host and port. */
    public static void main(String[] args) throws IOException, InterruptedException {
        Properties settings = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("assets/server.properties"))) {
            settings.load(input);
        }
        StandInServer server = new StandInServer(settings);
        String host = settings.getProperty("host");
        int port = server.start(host, Integer.parseInt(settings.getProperty("port")));
        LOGGER.info("Stand-in server listening on {}:{}", host, port);
        server.serverChannel.closeFuture().sync();
    }

    @ChannelHandler.Sharable
    private final class Handler extends SimpleChannelInboundHandler<MessageLite> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MessageLite received) {
            Player player = ctx.channel().attr(PLAYER).get();
            if (!(received instanceof NetworkMessage message)) {
                if (player != null) {
                    world.dispatch(player, received);
                }
                return;
            }
            switch (message.getType()) {
                case Reg_Mes -> register(ctx, message.getRegisterMessage());
                case Login_Mes -> login(ctx, message.getLoginMessage());
                case PingTestMess -> ctx.writeAndFlush(NetworkMessage.newBuilder().setType(Type.PingTestMess)
                        .setPingTestMessage(message.getPingTestMessage()).build());
                default -> {
                    if (player != null) {
                        world.dispatch(player, message);
                    }
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            Player player = ctx.channel().attr(PLAYER).get();
            if (player != null) {
                world.loggedOut(player);
            }
        }

        private void register(ChannelHandlerContext ctx, NetworkMessage.RegisterMessage request) {
            boolean taken;
            synchronized (accounts) {
                taken = accounts.containsKey(request.getUserName());
                if (!taken) {
                    Player player = new Player(accounts.size() + 1, request.getUserName(), request.getPassword());
                    player.mapId = mapId;
                    player.posX = posX;
                    player.posY = posY;
                    player.email = request.getEmailAddress();
                    world.created(player);
                    accounts.put(request.getUserName(), player);
                }
            }
            if (!taken) {
                ctx.writeAndFlush(NetworkMessage.newBuilder().setType(Type.Reg_Succ_Mess).build());
            } else {
                ctx.writeAndFlush(NetworkMessage.newBuilder().setType(Type.Reg_Fail_Mes)
                        .setRegistrationFailure(NetworkMessage.RegistrationFailure.newBuilder()
                                .setId(AccessConstants.USERNAME_TAKEN.ordinal()))
                        .build());
            }
        }

        private void login(ChannelHandlerContext ctx, NetworkMessage.LoginMessage request) {
            Player account = accounts.get(request.getUsername());
            if (account == null || !account.password.equals(request.getPassword())) {
                ctx.writeAndFlush(NetworkMessage.newBuilder().setType(Type.Log_Fail_Mes)
                        .setLoginFailure(NetworkMessage.LoginFailure.newBuilder()
                                .setId(AccessConstants.WRONG_CREDENTIALS.ordinal()))
                        .build());
                return;
            }
            // The client keeps the chat init and builds the game screen once the success arrives.
            ctx.write(NetworkMessage.newBuilder().setType(Type.UserChatInitMess)
                    .setUserChatInitMessage(chat.init(account)).build());
            NetworkMessage.LoginSuccessMessage.Builder success = NetworkMessage.LoginSuccessMessage.newBuilder()
                    .setId(account.id)
                    .setUserName(request.getUsername())
                    .setMapId(account.mapId)
                    .setPosX(account.posX)
                    .setPoxY(account.posY)
                    .setFacing(account.facing)
                    // Clothes, eyes and skin whose sheets are in assets/ui/sprite/paperdolls.
                    .setPaperDollMessage(NetworkMessage.PaperDollMessage.newBuilder()
                            .addPaperDolls(628).addPaperDolls(629).addPaperDolls(630)
                            .setEyesId(19).setSkinId(1));
            synchronized (world) {
                Player previous = ctx.channel().attr(PLAYER).get();
                if (previous != null) {
                    world.loggedOut(previous);
                }
                if (account.channel != null) {
                    // A second login of the same account takes over; the old connection ends.
                    Channel old = account.channel;
                    world.loggedOut(account);
                    old.attr(PLAYER).set(null);
                    old.close();
                }
                account.channel = ctx.channel();
                ctx.channel().attr(PLAYER).set(account);
                world.fillLogin(account, success);
                ctx.writeAndFlush(NetworkMessage.newBuilder().setType(Type.Login_Succ_Mess)
                        .setLoginSuccessMessage(success).build());
                world.loggedIn(account);
            }
        }

        /** The login screen's probe socket connects and closes at once; a reset is no fault. */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.debug("Connection closed: {}", cause.toString());
            ctx.close();
        }
    }
}
