/*
 * Stand-in for the game server's field moves (the server is not part of this project): an HM used
 * from the bag (BagHMUseRequestMess, the item named after the HM) or as a party Pokémon's move
 * (OutsideBattleMoveUsedMess) on what the player faces: Cut and Rock Smash on the hm NPC of that
 * kind in the server npc file, which then stays gone for that player; Strength readies the map's
 * boulders; Waterfall and Rock Climb a tile of the map's layer of that name. Anything else fails.
 * Surfing onto a tile of the map's Surf layer (with the Surf HM item the client reads or a Pokémon
 * knowing Surf) and off it, shown to the others on the map.
 */
package com.jalvera.standin;

import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.HMUseResponseMessage.HMType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.utils.HM;
import com.jalvera.common.data.SurfRequestFailureReason;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class FieldArea {
    /** The Surf HM item the client looks for in the bag (OurPlayer.SURF_HM_ITEM_ID). */
    static final int SURF_HM = 164;

    private final World world;
    private final SessionArea session;
    private final Map<Integer, ItemData> items = new ItemDataLoader().get();
    /** The hm NPCs each player has cleared (cut, smashed), by player id. */
    private final Map<Integer, Set<Long>> cleared = new HashMap<>();
    private final Set<Integer> surfing = new HashSet<>();

    FieldArea(World world, SessionArea session) {
        this.world = world;
        this.session = session;
        world.hideNpcs((player, npcId) -> cleared.getOrDefault(player.id, Set.of()).contains(npcId));
        world.on(Type.BagHMUseRequestMess, (player, message) -> {
            ItemData item = items.get(message.getBagHMUseRequestMessage().getItemId());
            String move = item == null || !player.bag.containsKey(item.getItemId()) ? null : HM.getMoveNameFromHMName(item.getName());
            if (!use(player, move)) {
                world.send(player, World.message(Type.HMUseResponseMess).setHMUseResponseMessage(
                        NetworkMessage.HMUseResponseMessage.newBuilder().setSuccess(false)));
            }
        });
        world.on(Type.OutsideBattleMoveUsedMess, (player, message) -> {
            NetworkMessage.OutsideBattleMoveUsedMessage used = message.getOutsideBattleMoveUsedMessage();
            String move = player.party.stream().filter(pokemon -> pokemon.getId() == used.getPokemonId())
                    .flatMap(pokemon -> pokemon.getMovesList().stream()).filter(known -> known.getSlotNum() == used.getSlotNum())
                    .map(NetworkMessage.PokemonMoveMessage::getName).findFirst().orElse(null);
            if (!use(player, move)) {
                world.send(player, World.message(Type.OutsideBattleMoveUseResMess));
            }
        });
        world.on(Type.SurfApplyRequestMess, (player, message) -> surf(player, message.getSurfApplyRequestMessage().getDirection(), true));
        world.on(Type.SurfRemoveRequestMess, (player, message) -> surf(player, message.getSurfRemoveRequestMessage().getDirection(), false));
        world.onLogout(player -> surfing.remove(player.id));
    }

    /** The HM of that move used on what the player faces; false if it does nothing there. */
    private boolean use(Player player, String move) {
        if (move == null) {
            return false;
        }
        HMType hm;
        try {
            hm = HMType.valueOf(move.toUpperCase().replace(' ', '_'));
        } catch (IllegalArgumentException notAnHm) {
            return false;
        }
        NetworkMessage.HMUseResponseMessage.Builder reply = NetworkMessage.HMUseResponseMessage.newBuilder().setHm(hm).setSuccess(true);
        int[] faced = faced(player, player.facing);
        long npcId = Npcs.at(player.mapId, faced[0], faced[1]);
        switch (hm) {
            case CUT, ROCK_SMASH -> {
                if (npcId == 0 || world.npcHidden(player, npcId) || !hmNpc(Npcs.of(player.mapId).get(npcId), hm)) {
                    return false;
                }
                cleared.computeIfAbsent(player.id, id -> new HashSet<>()).add(npcId);
                reply.setNpcId((int) npcId);
            }
            case STRENGTH -> Npcs.of(player.mapId).forEach((id, npc) -> {
                if (hmNpc(npc, hm)) {
                    reply.addStrengthNpcIds(id.intValue());
                }
            });
            default -> {
                if (!onLayer(player.mapId, move.replace(" ", ""), faced)) {
                    return false;
                }
            }
        }
        if (hm == HMType.STRENGTH && reply.getStrengthNpcIdsCount() == 0) {
            return false;
        }
        world.send(player, World.message(Type.HMUseResponseMess).setHMUseResponseMessage(reply));
        return true;
    }

    /** On (true) or off the water: the step goes onto a Surf tile, or off it onto one that is not. */
    private void surf(Player player, NetworkMessage.Direction direction, boolean apply) {
        boolean water = onLayer(player.mapId, "Surf", faced(player, direction));
        SurfRequestFailureReason failure = null;
        if (apply && surfing.contains(player.id)) {
            failure = SurfRequestFailureReason.ALREADY_SURFING;
        } else if (apply && !water) {
            failure = SurfRequestFailureReason.NOT_A_SURF_TILE;
        } else if (apply && !player.bag.containsKey(SURF_HM) && player.party.stream()
                .noneMatch(pokemon -> pokemon.getMovesList().stream().anyMatch(move -> move.getName().equals("Surf")))) {
            failure = SurfRequestFailureReason.UNKNOWN;
        } else if (!apply && !surfing.contains(player.id)) {
            failure = SurfRequestFailureReason.NOT_SURFING;
        } else if (!apply && water) {
            failure = SurfRequestFailureReason.SURF_TILE;
        }
        NetworkMessage.SurfChangeRequestResponseMessage.Builder reply = NetworkMessage.SurfChangeRequestResponseMessage.newBuilder()
                .setDirection(direction).setIsApply(apply).setAccepted(failure == null);
        if (failure != null) {
            world.send(player, World.message(Type.SurfChangeRequestResponseMess).setSurfChangeRequestResponseMessage(
                    reply.setSurfChangeFailureCode(failure.getCode())));
            return;
        }
        if (apply) {
            surfing.add(player.id);
        } else {
            surfing.remove(player.id);
        }
        world.send(player, World.message(Type.SurfChangeRequestResponseMess).setSurfChangeRequestResponseMessage(reply));
        world.sendToMap(player.mapId, World.message(Type.UpdateSurfingOnOpponentMess).setUpdateSurfingOnOpponentMessage(
                NetworkMessage.UpdateSurfingOnOpponentMessage.newBuilder().setPlayerId(player.id)
                        .setSurfDetailMessage(NetworkMessage.SurfDetailsMessage.newBuilder().setIsSurfing(apply))).build(), player);
    }

    private static boolean hmNpc(XmlReader.Element npc, HMType hm) {
        return "hm".equals(npc.getAttribute("type", "")) && hm.name().equalsIgnoreCase(npc.getAttribute("hmType", ""));
    }

    /** The tile in that direction of the player, x and y counted from the top left. */
    private int[] faced(Player player, NetworkMessage.Direction direction) {
        int height = session.map(player.mapId).getIntAttribute("height");
        return new int[]{player.posX / SessionArea.TILE + SessionArea.dx(direction),
                height - 1 - (player.posY / SessionArea.TILE + SessionArea.dy(direction))};
    }

    /** Whether the map's tile layer of that name has a tile there. */
    private boolean onLayer(int mapId, String layerName, int[] tile) {
        for (XmlReader.Element layer : session.map(mapId).getChildrenByName("layer")) {
            if (layerName.equals(layer.getAttribute("name"))) {
                String[] cells = layer.getChildByName("data").getText().trim().split("\\s*,\\s*");
                int index = tile[1] * layer.getIntAttribute("width") + tile[0];
                return tile[0] >= 0 && tile[1] >= 0 && index < cells.length && !"0".equals(cells[index]);
            }
        }
        return false;
    }
}
