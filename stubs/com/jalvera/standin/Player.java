/*
 * Stand-in for the game server's player record (the server is not part of this project): what the
 * stand-in keeps of one account for the run, between its logins. Each area may keep more of its own, keyed by
 * the player's id.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Player {
    public final int id;
    public final String name;
    String password;
    /** The connection of the player's current login, null while logged out. */
    public Channel channel;
    /** Map id and position in pixels, as the client's LoginSuccess and sync messages carry them. */
    public int mapId;
    public int posX;
    public int posY;
    public NetworkMessage.Direction facing = NetworkMessage.Direction.DOWN;
    public final List<NetworkMessage.OurPokemonMessage.Builder> party = new ArrayList<>();
    /** Item id to quantity. */
    public final Map<Integer, Integer> bag = new LinkedHashMap<>();
    public int money;
    public int adminLevel;
    /** As registered; the account settings change it. */
    public String email = "";
    /** The clothes (paper doll item ids) worn, as the login and the trainer card set them; null before the first login. */
    public Set<Integer> clothes;

    Player(int id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }

    /** Adds (or, with a negative count, removes) items; an item that reaches 0 leaves the bag. */
    public void addItem(int itemId, int quantity) {
        int left = bag.getOrDefault(itemId, 0) + quantity;
        if (left > 0) {
            bag.put(itemId, left);
        } else {
            bag.remove(itemId);
        }
    }
}
