/*
 * Stand-in for the game server's session and map handling (the server is not part of this
 * project): the position sync, the map-loaded acknowledgement, steps on the map, talking to NPCs
 * and chat commands, each handed to the area that registered it.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class SessionArea {
    static final int TILE = 32;

    private final World world;

    SessionArea(World world) {
        this.world = world;
        world.on(Type.Movement_Mess, this::move);
        world.on(Type.Map_Load_Comp_Mess, (player, message) -> world.send(player, World.message(Type.Ack_Map_Loading_Mess)
                .setAckMapLoadingMessage(NetworkMessage.AckMapLoadingMessage.newBuilder()
                        .setPosX(player.posX).setPosY(player.posY))));
        world.on(Type.ServerChatCommandMess, this::command);
    }

    private void move(Player player, NetworkMessage message) {
        NetworkMessage.MovementMessage movement = message.getMovementMessage();
        if (movement.getSync()) {
            world.send(player, World.message(Type.Sync_Upd_Mess).setSyncUpdateMessage(
                    NetworkMessage.SyncUpdateMessage.newBuilder().setPosX(player.posX).setPosY(player.posY)));
        } else if (movement.getIsNpcReq()) {
            player.facing = movement.getDirection();
            talk(player);
        } else {
            player.facing = movement.getDirection();
            player.posX += TILE * dx(movement.getDirection());
            player.posY += TILE * dy(movement.getDirection());
            world.stepped(player);
        }
    }

    /** The NPC on the tile the player faces answers through the area that registered it. */
    private void talk(Player player) {
        long npcId = Npcs.at(player.mapId, player.posX / TILE + dx(player.facing), player.posY / TILE + dy(player.facing));
        Consumer<Player> npc = world.npc(npcId);
        if (npc != null) {
            npc.accept(player);
        }
    }

    private void command(Player player, NetworkMessage message) {
        String text = message.getServerChatCommandMessage().getCommandWithParameters().trim();
        String[] words = text.replaceFirst("^/", "").split("\\s+", 2);
        BiConsumer<Player, String> command = world.command(words[0].toLowerCase());
        if (command != null) {
            command.accept(player, words.length > 1 ? words[1] : "");
        }
    }

    static int dx(NetworkMessage.Direction direction) {
        return direction == NetworkMessage.Direction.RIGHT ? 1 : direction == NetworkMessage.Direction.LEFT ? -1 : 0;
    }

    static int dy(NetworkMessage.Direction direction) {
        return direction == NetworkMessage.Direction.UP ? 1 : direction == NetworkMessage.Direction.DOWN ? -1 : 0;
    }
}
