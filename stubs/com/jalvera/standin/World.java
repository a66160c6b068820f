/*
 * Stand-in for the game server's shared state and routing (the server is not part of this
 * project): the players online, and which area answers which request. StandInServer hands each
 * decoded message here; each area registers its handlers when it is built.
 */
package com.jalvera.standin;

import com.google.protobuf.MessageLite;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class World {
    private static final Logger LOGGER = LoggerFactory.getLogger(World.class);

    public final Properties settings;
    /** What happened in the run, for the moderator viewers and the player's own dialogs. */
    public final Records records = new Records();
    private final Map<Integer, Player> online = new ConcurrentHashMap<>();
    private final Map<NetworkMessage.Type, BiConsumer<Player, NetworkMessage>> handlers =
            new EnumMap<>(NetworkMessage.Type.class);
    private final Map<NetworkMessageV2.Type, BiConsumer<Player, NetworkMessageV2>> handlersV2 =
            new EnumMap<>(NetworkMessageV2.Type.class);
    private final Map<Long, Consumer<Player>> npcs = new HashMap<>();
    private final Map<String, BiConsumer<Player, String>> commands = new HashMap<>();
    private final List<Consumer<Player>> createHooks = new ArrayList<>();
    private final List<BiConsumer<Player, NetworkMessage.LoginSuccessMessage.Builder>> loginFillers = new ArrayList<>();
    private final List<Consumer<Player>> loginHooks = new ArrayList<>();
    private final List<Consumer<Player>> logoutHooks = new ArrayList<>();
    private final List<Consumer<Player>> stepHooks = new ArrayList<>();
    private final List<Consumer<Player>> partyHooks = new ArrayList<>();
    private final List<BiPredicate<Player, Long>> npcHiders = new ArrayList<>();
    private long lastPokemonId;

    World(Properties settings) {
        this.settings = settings;
    }

    /** A second handler of the same type runs after the first (e.g. Req_Mess: trade and PvP). */
    public void on(NetworkMessage.Type type, BiConsumer<Player, NetworkMessage> handler) {
        handlers.merge(type, handler, BiConsumer::andThen);
    }

    public void on(NetworkMessageV2.Type type, BiConsumer<Player, NetworkMessageV2> handler) {
        handlersV2.put(type, handler);
    }

    /** What talking to the NPC with this id (Movement_Mess with isNpcReq) does. */
    public void onNpc(long npcId, Consumer<Player> handler) {
        npcs.put(npcId, handler);
    }

    /**
     * A chat command, its name without the slash; the handler gets the words after it. Several
     * areas may share a command name (the client only sends the names it knows): each handler
     * runs and ignores the words that are not its own.
     */
    public void onCommand(String name, BiConsumer<Player, String> handler) {
        commands.merge(name, handler, BiConsumer::andThen);
    }

    /** Runs once for a new account: its starting state. */
    public void onCreate(Consumer<Player> hook) {
        createHooks.add(hook);
    }

    /** Adds the area's part of the player's state to the login success. */
    public void onLoginMessage(BiConsumer<Player, NetworkMessage.LoginSuccessMessage.Builder> filler) {
        loginFillers.add(filler);
    }

    /** Runs after the login success has gone out. */
    public void onLogin(Consumer<Player> hook) {
        loginHooks.add(hook);
    }

    public void onLogout(Consumer<Player> hook) {
        logoutHooks.add(hook);
    }

    /** Runs each time a player steps onto a new tile. */
    public void onStep(Consumer<Player> hook) {
        stepHooks.add(hook);
    }

    /** Runs after a change that may put another Pokémon in the player's slot 0 or change the one there. */
    public void onPartyChange(Consumer<Player> hook) {
        partyHooks.add(hook);
    }

    public void partyChanged(Player player) {
        partyHooks.forEach(hook -> hook.accept(player));
    }

    /** An NPC the predicate holds for is neither shown to that player nor talked to (e.g. a cut tree). */
    public void hideNpcs(BiPredicate<Player, Long> hidden) {
        npcHiders.add(hidden);
    }

    public boolean npcHidden(Player player, long npcId) {
        return npcHiders.stream().anyMatch(hidden -> hidden.test(player, npcId));
    }

    public Consumer<Player> npc(long npcId) {
        return npcs.get(npcId);
    }

    public BiConsumer<Player, String> command(String name) {
        return commands.get(name);
    }

    void stepped(Player player) {
        stepHooks.forEach(hook -> hook.accept(player));
    }

    void created(Player player) {
        createHooks.forEach(hook -> hook.accept(player));
    }

    void fillLogin(Player player, NetworkMessage.LoginSuccessMessage.Builder login) {
        loginFillers.forEach(filler -> filler.accept(player, login));
    }

    void loggedIn(Player player) {
        online.put(player.id, player);
        loginHooks.forEach(hook -> hook.accept(player));
    }

    void loggedOut(Player player) {
        if (online.remove(player.id, player)) {
            logoutHooks.forEach(hook -> hook.accept(player));
            player.channel = null;
        }
    }

    void dispatch(Player player, MessageLite message) {
        synchronized (this) {
            if (message instanceof NetworkMessage v1) {
                BiConsumer<Player, NetworkMessage> handler = handlers.get(v1.getType());
                if (handler != null) {
                    handler.accept(player, v1);
                    return;
                }
                LOGGER.debug("Stand-in ignores {}", v1.getType());
            } else if (message instanceof NetworkMessageV2 v2) {
                BiConsumer<Player, NetworkMessageV2> handler = handlersV2.get(v2.getType());
                if (handler != null) {
                    handler.accept(player, v2);
                    return;
                }
                LOGGER.debug("Stand-in ignores V2 {}", v2.getType());
            }
        }
    }

    public Player player(int id) {
        return online.get(id);
    }

    public Player player(String name) {
        return online.values().stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<Player> players() {
        return new ArrayList<>(online.values());
    }

    /** Sends to the player if logged in. */
    public void send(Player player, MessageLite message) {
        if (player.channel != null) {
            player.channel.writeAndFlush(message);
        }
    }

    public void send(Player player, NetworkMessage.Builder message) {
        send(player, message.build());
    }

    public void send(Player player, NetworkMessageV2.Builder message) {
        send(player, message.build());
    }

    /** Sends to every player on that map but the one left out (null for none). */
    public void sendToMap(int mapId, MessageLite message, Player except) {
        for (Player other : online.values()) {
            if (other.mapId == mapId && other != except) {
                other.channel.writeAndFlush(message);
            }
        }
    }

    public void sendToAll(MessageLite message) {
        online.values().forEach(other -> other.channel.writeAndFlush(message));
    }

    public static NetworkMessage.Builder message(NetworkMessage.Type type) {
        return NetworkMessage.newBuilder().setType(type);
    }

    public static NetworkMessageV2.Builder message(NetworkMessageV2.Type type) {
        return NetworkMessageV2.newBuilder().setType(type);
    }

    /** A Pokémon id not given before in this run. */
    public synchronized long newPokemonId() {
        return ++lastPokemonId;
    }
}
