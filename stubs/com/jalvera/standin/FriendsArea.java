/*
 * Stand-in for the game server's friend list (the server is not part of this project): friend
 * requests between players online, their answers, the friends and blocked lists the friend dialog
 * shows (O), removing, blocking and unblocking. Kept in memory for the run.
 */
package com.jalvera.standin;

import com.jalvera.common.data.RelationType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class FriendsArea {
    private final World world;
    /** Every account seen logged in, by id, so friends show while offline. */
    private final Map<Integer, Player> known = new HashMap<>();
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();
    private final Map<Integer, Set<Integer>> blocked = new HashMap<>();
    /** Requests waiting for an answer: receiver id to the ids that asked. */
    private final Map<Integer, Set<Integer>> requests = new HashMap<>();
    private final Map<Integer, Long> lastOnline = new HashMap<>();

    FriendsArea(World world) {
        this.world = world;
        world.onLogin(player -> known.put(player.id, player));
        world.onLogout(player -> lastOnline.put(player.id, System.currentTimeMillis()));
        world.on(Type.Friend_Action_Request_Mess, this::action);
        world.on(Type.Friend_Request_Resp_Mess, this::answer);
    }

    private void action(Player player, NetworkMessage message) {
        NetworkMessage.FriendActionRequestMessage request = message.getFriendActionRequestMessage();
        switch (request.getFriendActionType()) {
            case P_DETAILS -> details(player);
            case P_ADD -> add(player, find(request));
            case P_REMOVE -> {
                Player other = find(request);
                if (other == null || !set(friends, player.id).contains(other.id)) {
                    fail(player, "Not on your friend list.");
                    return;
                }
                unfriend(player, other);
                world.send(player, World.message(Type.Friend_Succ_Removed_Mess));
            }
            case P_BLOCK -> {
                Player other = find(request);
                if (other == null || other == player) {
                    fail(player, "No such player.");
                    return;
                }
                unfriend(player, other);
                set(blocked, player.id).add(other.id);
                set(requests, player.id).remove(other.id);
                world.send(player, World.message(Type.Player_Blocked_Succ_Mess));
            }
            case P_UNBLOCK -> {
                Player other = find(request);
                if (other == null || !set(blocked, player.id).remove(other.id)) {
                    fail(player, "Not on your blocked list.");
                    return;
                }
                world.send(player, World.message(Type.Player_UnBlocked_Succ_Mess));
            }
            default -> fail(player, "Unknown friend action.");
        }
    }

    private void add(Player player, Player other) {
        if (other == null || other.channel == null) {
            fail(player, "No player online with that name or id.");
        } else if (other == player) {
            fail(player, "You cannot befriend yourself.");
        } else if (set(friends, player.id).contains(other.id)) {
            fail(player, other.name + " is already your friend.");
        } else if (set(blocked, other.id).contains(player.id) || set(blocked, player.id).contains(other.id)) {
            fail(player, "A block stands between you and " + other.name + ".");
        } else {
            set(requests, other.id).add(player.id);
            world.send(player, World.message(Type.Friend_Req_Sent_Succ_Mess));
            world.send(other, World.message(Type.Inc_Friend_Request_Mess).setFriendRequestMessage(
                    NetworkMessage.FriendRequestMessage.newBuilder().setUsername(player.name)));
        }
    }

    /** The receiver's yes or no to a request, which names the player who asked. */
    private void answer(Player player, NetworkMessage message) {
        NetworkMessage.FriendRequestResponseMessage response = message.getFriendRequestResponseMessage();
        String askerName = response.getOriginalRequest().getUsername();
        Player asker = known.values().stream().filter(p -> p.name.equalsIgnoreCase(askerName)).findFirst().orElse(null);
        if (asker == null || !set(requests, player.id).remove(asker.id)) {
            tell(player, "No friend request from " + askerName + " is waiting.");
            return;
        }
        if (response.getResponse()) {
            set(friends, player.id).add(asker.id);
            set(friends, asker.id).add(player.id);
            tell(player, "You and " + asker.name + " are now friends.");
            tell(asker, player.name + " accepted your friend request.");
        } else {
            tell(asker, player.name + " declined your friend request.");
        }
    }

    private void details(Player player) {
        NetworkMessage.RelationshipDataMessage.Builder data = NetworkMessage.RelationshipDataMessage.newBuilder();
        set(friends, player.id).forEach(id -> data.addRelationshipPlayerDetailMessage(entry(id, RelationType.FRIEND)));
        set(blocked, player.id).forEach(id -> data.addRelationshipPlayerDetailMessage(entry(id, RelationType.BLOCKED)));
        world.send(player, World.message(Type.Relation_Data_Mess).setRelationshipDataMessage(data));
    }

    private NetworkMessage.RelationshipPlayerDetailMessage.Builder entry(int id, RelationType type) {
        Player other = known.get(id);
        return NetworkMessage.RelationshipPlayerDetailMessage.newBuilder()
                .setDatabaseId(id)
                .setUsername(other.name)
                .setOnline(other.channel != null)
                .setLastOnlineEpoch(lastOnline.getOrDefault(id, 0L))
                .setRelationType(type.id);
    }

    private void unfriend(Player player, Player other) {
        set(friends, player.id).remove(other.id);
        set(friends, other.id).remove(player.id);
    }

    /** The player a request names, by id or else by name, among the accounts seen this run. */
    private Player find(NetworkMessage.FriendActionRequestMessage request) {
        if (request.hasId()) {
            return known.get((int) request.getId());
        }
        return known.values().stream().filter(p -> p.name.equalsIgnoreCase(request.getUsername().trim()))
                .findFirst().orElse(null);
    }

    private void fail(Player player, String reason) {
        world.send(player, World.message(Type.Friend_Action_Failure_Mess).setFriendActionFailureMessage(
                NetworkMessage.FriendActionFailureMessage.newBuilder().setReason(reason)));
    }

    private void tell(Player player, String text) {
        world.send(player, World.message(Type.Pending_Friend_Request_Response_Mess)
                .setFriendRequestResponseProcessingMessage(
                        NetworkMessage.FriendRequestResponseProcessingMessage.newBuilder().setMessage(text)));
    }

    /** Whether the first player has the second on the blocked list (the chat's private messages ask). */
    boolean blocks(Player player, Player other) {
        return set(blocked, player.id).contains(other.id);
    }

    private static Set<Integer> set(Map<Integer, Set<Integer>> map, int id) {
        return map.computeIfAbsent(id, key -> new LinkedHashSet<>());
    }
}
