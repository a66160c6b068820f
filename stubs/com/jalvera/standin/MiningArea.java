/*
 * Stand-in for the game server's mining radar (the server is not part of this project): with the
 * mining radar item in the bag, a radar scan (MiningDataInfoRequestMess) is answered with the
 * player's mining level and tier and the state of each mining site of the project's data, open
 * from the level it asks for.
 */
package com.jalvera.standin;

import com.jalvera.common.mining.MiningSiteType;
import com.jalvera.common.mining.PlayerMiningTier;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.HashMap;
import java.util.Map;

final class MiningArea {
    /** The item the client asks for before it opens the radar (TopRightPanel). */
    static final int MINING_RADAR = 2968;

    private final World world;
    /** When each player first scanned: the start of their mining cycle. */
    private final Map<Integer, Long> cycleStarts = new HashMap<>();

    MiningArea(World world) {
        this.world = world;
        world.on(Type.MiningDataInfoRequestMess, (player, message) -> scan(player));
    }

    /** A player who has not mined yet: level 1, no experience, the first tier, no pickaxe assigned. */
    private void scan(Player player) {
        if (!player.bag.containsKey(MINING_RADAR)) {
            return;
        }
        long cycleStart = cycleStarts.computeIfAbsent(player.id, id -> System.currentTimeMillis());
        int level = 1;
        NetworkMessage.MiningDataInfoResponseMessage.Builder radar = NetworkMessage.MiningDataInfoResponseMessage.newBuilder()
                .setPlayerMiningLevel(level).setPlayerMiningExperience(0).setPlayerMiningExperienceForNextLevel(level)
                .setPlayerMiningTierId(PlayerMiningTier.values()[0].getId()).setPickaxeItemId(-1);
        for (MiningSiteType site : MiningSiteType.values()) {
            if (site == MiningSiteType.UNKNOWN) {
                continue;
            }
            radar.addMiningSiteDataForPlayer(NetworkMessage.MiningDataInfoResponseMessage.MiningSiteDataForPlayer.newBuilder()
                    .setMiningSiteId(site.getSiteId())
                    .setMiningSiteState(level >= site.getLevelRequiredToAccess()
                            ? NetworkMessage.MiningSiteState.AVAILABLE : NetworkMessage.MiningSiteState.LOCKED)
                    .setFirstAttemptStartTimeEpoch(cycleStart).setAttemptInProgress(0).setMinedOres(0).setTotalOres(0));
        }
        world.send(player, World.message(Type.MiningDataInfoResponseMess).setMiningDataInfoResponseMessage(radar));
    }
}
