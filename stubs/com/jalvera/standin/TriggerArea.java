/*
 * Stand-in for the game server's map triggers and scripted NPC steps (the server is not part of
 * this project): stepping onto an object of the map's TriggerLayer (its npcId property names a
 * server NPC of that map) has that NPC walk up to the player and say its npc file's trigger lines
 * (Npc_Trig_Mess), once per player in the run; once the player has read them (Npc_Trig_Com_Mess)
 * the NPC walks back to its tile in scripted steps, each sent when the client reports the one
 * before done (NpcStepMess, NpcStepExecutedOnClientMess): lock the player, walk back, unlock.
 */
package com.jalvera.standin;

import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.NpcStepMessage.NpcStepType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TriggerArea {
    private final World world;
    private final SessionArea session;
    /** The trigger objects (by id) each player has set off. */
    private final Map<Integer, Set<String>> fired = new HashMap<>();
    /** Per player, the scripted steps still to send, and the walk each NPC owes back. */
    private final Map<Integer, List<NetworkMessage.NpcStepMessage>> steps = new HashMap<>();
    private final Map<Integer, List<Direction>> walks = new HashMap<>();

    TriggerArea(World world, SessionArea session) {
        this.world = world;
        this.session = session;
        world.onStep(this::stepped);
        world.on(Type.Npc_Trig_Com_Mess, (player, message) -> {
            NetworkMessage.NpcTriggerCompletedMessage done = message.getNpcTriggerCompletedMessage();
            List<Direction> walk = walks.remove(player.id);
            if (walk == null) {
                return;
            }
            List<NetworkMessage.NpcStepMessage> script = new ArrayList<>();
            script.add(step(done.getNpcId(), 0, NpcStepType.MOVEMENT_LOCK).build());
            script.add(step(done.getNpcId(), 1, NpcStepType.NPC_MOVEMENT).setOpponentMovementMessage(
                    NetworkMessage.OpponentMovementMessage.newBuilder().setId((int) done.getNpcId()).addAllDirections(walk)).build());
            script.add(step(done.getNpcId(), 2, NpcStepType.MOVEMENT_UNLOCK).build());
            steps.put(player.id, script);
            next(player);
        });
        world.on(Type.NpcStepExecutedOnClientMess, (player, message) -> next(player));
        world.onLogout(player -> {
            steps.remove(player.id);
            walks.remove(player.id);
        });
    }

    private static NetworkMessage.NpcStepMessage.Builder step(long npcId, int stepId, NpcStepType type) {
        return NetworkMessage.NpcStepMessage.newBuilder().setNpcId((int) npcId).setStepId(stepId).setNpcStepType(type);
    }

    private void next(Player player) {
        List<NetworkMessage.NpcStepMessage> script = steps.getOrDefault(player.id, List.of());
        if (!script.isEmpty()) {
            world.send(player, World.message(Type.NpcStepMess).setNpcStepMessage(script.remove(0)));
        }
    }

    /** A trigger object on the tile the player stepped onto sets off its NPC, when it stands in line with it. */
    private void stepped(Player player) {
        XmlReader.Element map = session.map(player.mapId);
        int height = map.getIntAttribute("height");
        int tileX = player.posX / SessionArea.TILE;
        int tileY = height - 1 - player.posY / SessionArea.TILE;
        for (XmlReader.Element group : map.getChildrenByName("objectgroup")) {
            if (!"TriggerLayer".equals(group.getAttribute("name"))) {
                continue;
            }
            for (XmlReader.Element trigger : group.getChildrenByName("object")) {
                if (trigger.getIntAttribute("x") / SessionArea.TILE != tileX || trigger.getIntAttribute("y") / SessionArea.TILE != tileY
                        || !fired.computeIfAbsent(player.id, id -> new HashSet<>()).add(player.mapId + ":" + trigger.getAttribute("id"))) {
                    continue;
                }
                XmlReader.Element property = trigger.getChildByName("properties").getChildByName("property");
                long npcId = Long.parseLong(property.getAttribute("value"));
                XmlReader.Element npc = Npcs.of(player.mapId).get(npcId);
                if (npc != null) {
                    walkUp(player, npcId, npc, tileX, tileY, height);
                }
            }
        }
    }

    /**
     * The NPC turns towards the player and walks to the tile next to it (x or y alike); its way
     * back turns it round, retraces the steps and faces it as the npc file does.
     */
    private void walkUp(Player player, long npcId, XmlReader.Element npc, int tileX, int tileY, int height) {
        int npcX = npc.getIntAttribute("x");
        int npcY = npc.getIntAttribute("y");
        Direction toward = tileX > npcX ? Direction.RIGHT : tileX < npcX ? Direction.LEFT : tileY > npcY ? Direction.DOWN : Direction.UP;
        Direction back = toward == Direction.RIGHT ? Direction.LEFT : toward == Direction.LEFT ? Direction.RIGHT
                : toward == Direction.DOWN ? Direction.UP : Direction.DOWN;
        Direction facing = Direction.valueOf(npc.getAttribute("direction", "DOWN"));
        int steps = Math.abs(tileX - npcX) + Math.abs(tileY - npcY) - 1;
        List<Direction> walk = new ArrayList<>();
        // A queued step the other way round only turns the NPC, as the client moves it.
        if (facing != toward) {
            walk.add(toward);
        }
        List<Direction> walkBack = new ArrayList<>(List.of(back));
        for (int i = 0; i < steps; i++) {
            walk.add(toward);
            walkBack.add(back);
        }
        if (facing != back) {
            walkBack.add(facing);
        }
        walks.put(player.id, walkBack);
        int endX = npcX + SessionArea.dx(toward) * steps;
        int endY = npcY - SessionArea.dy(toward) * steps;
        NetworkMessage.NpcMovementTriggerMessage.Builder trigger = NetworkMessage.NpcMovementTriggerMessage.newBuilder()
                .setMapId(player.mapId).setNpcId(npcId).setSendMessageOnTriggerDone(true)
                .setType(NetworkMessage.SpeechMessageType.SERVER_SPEECH)
                .setOpponentMovementMessage(NetworkMessage.OpponentMovementMessage.newBuilder().setId((int) npcId).addAllDirections(walk))
                .setTriggerPosX(endX * SessionArea.TILE).setTriggerPosY((height - 1 - endY) * SessionArea.TILE);
        npc.getChildrenByName("trigger").forEach(line -> trigger.addSpeeches(line.getText()));
        world.send(player, World.message(Type.Npc_Trig_Mess).setNpcMovementTriggerMessage(trigger));
    }
}
