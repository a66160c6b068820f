/*
 * Stand-in for the game server's mining (the server is not part of this project): with the mining
 * radar item in the bag, a radar scan (MiningDataInfoRequestMess) is answered with the player's
 * mining level and tier, pickaxe and skin, and the state of each mining site of the project's data,
 * open from the level it asks for. A new account gets one of each pickaxe (PickaxeType) and pickaxe
 * skin (item/pickaxe_skin.csv); the radar's pickaxe and skin changes assign one from the bag (a
 * skin needs a pickaxe to go on). The ores of the server npc files (type "ore", as the editor's Add
 * Mining Ore writes them; what each sprite takes and gives in mining/ores.csv) are hammered with the
 * interact key: each hit is shown to the miner and the pickaxe to the others on the map, and the
 * last one breaks the ore, whose loot lands in the bag; mining level n takes n ores. Broken ores
 * come back when the player's map loads again, as the client is then shown them all.
 */
package com.jalvera.standin;

import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.data.PickaxeSkinDataLoader;
import com.jalvera.common.mining.MiningSiteType;
import com.jalvera.common.mining.PickaxeType;
import com.jalvera.common.mining.PlayerMiningTier;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.pass.GamePassKt;
import com.jalvera.common.utils.CSVKt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

final class MiningArea {
    /** The item the client asks for before it opens the radar (TopRightPanel). */
    static final int MINING_RADAR = 2968;
    /** The client's "none" for a pickaxe or a skin. */
    private static final int NONE = -1;

    /** What an ore of a sprite takes to break and gives (item 0: nothing). */
    private record Ore(int hits, int itemId, int quantity) {
    }

    /** A player's mining: pickaxe, skin, level, and the hits on the ores of the map as it loaded. */
    private static final class Miner {
        int pickaxe = NONE;
        int skin = NONE;
        int level = 1;
        int experience;
        final Map<Long, Integer> hits = new HashMap<>();
        final Set<Long> broken = new HashSet<>();
    }

    private final World world;
    /** When each player first scanned: the start of their mining cycle. */
    private final Map<Integer, Long> cycleStarts = new HashMap<>();
    private final Map<Integer, Miner> miners = new HashMap<>();
    private final Set<Integer> skins;
    /** Ores by sprite (mining/ores.csv), and the ore NPCs of each map. */
    private final Map<Integer, Ore> ores = new HashMap<>();
    private final Map<Integer, Set<Long>> oresByMap = new HashMap<>();

    MiningArea(World world) {
        this.world = world;
        ItemDataLoader items = new ItemDataLoader();
        skins = new PickaxeSkinDataLoader(items).get().keySet();
        CSVKt.loadCSVWithHeaders("mining/ores.csv", row -> {
            int itemId = row.get("Item").isEmpty() ? 0 : GamePassKt.getItemData(items.get(), row.get("Item")).getItemId();
            ores.put(Integer.parseInt(row.get("Sprite")), new Ore(Integer.parseInt(row.get("Hits")), itemId,
                    itemId == 0 ? 0 : Integer.parseInt(row.get("Quantity"))));
            return Unit.INSTANCE;
        });
        try {
            for (int mapId : new MapsMetadataLoader().get().keySet()) {
                Npcs.of(mapId).forEach((npcId, npc) -> {
                    Ore ore = ores.get(npc.getIntAttribute("spriteNum", 0));
                    if ("ore".equals(npc.getAttribute("type", "")) && ore != null) {
                        oresByMap.computeIfAbsent(mapId, id -> new HashSet<>()).add(npcId);
                        world.onNpc(npcId, player -> hammer(player, npcId, ore));
                    }
                });
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.onCreate(player -> {
            for (PickaxeType type : PickaxeType.values()) {
                type.getItemIds().stream().filter(itemId -> itemId != NONE).forEach(itemId -> player.addItem(itemId, 1));
            }
            skins.forEach(skin -> player.addItem(skin, 1));
        });
        world.on(Type.MiningDataInfoRequestMess, (player, message) -> scan(player));
        world.on(Type.PickAxeChangeRequestMess, this::changePickaxe);
        world.on(Type.PickAxeSkinChangeRequestMess, this::changeSkin);
        world.on(Type.Map_Load_Comp_Mess, (player, message) -> {
            miner(player).hits.clear();
            miner(player).broken.clear();
        });
    }

    private Miner miner(Player player) {
        return miners.computeIfAbsent(player.id, id -> new Miner());
    }

    /** The player's level and experience, tier, pickaxe and skin, and the sites. */
    private void scan(Player player) {
        if (!player.bag.containsKey(MINING_RADAR)) {
            return;
        }
        Miner miner = miner(player);
        long cycleStart = cycleStarts.computeIfAbsent(player.id, id -> System.currentTimeMillis());
        NetworkMessage.MiningDataInfoResponseMessage.Builder radar = NetworkMessage.MiningDataInfoResponseMessage.newBuilder()
                .setPlayerMiningLevel(miner.level).setPlayerMiningExperience(miner.experience)
                .setPlayerMiningExperienceForNextLevel(miner.level)
                .setPlayerMiningTierId(PlayerMiningTier.values()[0].getId()).setPickaxeItemId(miner.pickaxe)
                .setPickaxeSkinId(miner.skin);
        for (MiningSiteType site : MiningSiteType.values()) {
            if (site == MiningSiteType.UNKNOWN) {
                continue;
            }
            // A site is told by its map id (the radar names it after that map).
            radar.addMiningSiteDataForPlayer(NetworkMessage.MiningDataInfoResponseMessage.MiningSiteDataForPlayer.newBuilder()
                    .setMiningSiteId(site.getSiteId())
                    .setMiningSiteState(miner.level >= site.getLevelRequiredToAccess()
                            ? NetworkMessage.MiningSiteState.AVAILABLE : NetworkMessage.MiningSiteState.LOCKED)
                    .setFirstAttemptStartTimeEpoch(cycleStart).setAttemptInProgress(0)
                    .setMinedOres(site.getSiteId() == player.mapId ? miner.broken.size() : 0)
                    .setTotalOres(oresByMap.getOrDefault(site.getSiteId(), Set.of()).size()));
        }
        world.send(player, World.message(Type.MiningDataInfoResponseMess).setMiningDataInfoResponseMessage(radar));
    }

    /** A pickaxe of the bag becomes the player's. */
    private void changePickaxe(Player player, NetworkMessage message) {
        int itemId = message.getPickaxeChangeRequestMessage().getPickaxeItemId();
        boolean success = player.bag.containsKey(itemId) && PickaxeType.Companion.getPickaxeTypeByPickaxeItemId(itemId) != PickaxeType.UNKNOWN;
        if (success) {
            miner(player).pickaxe = itemId;
        }
        world.send(player, World.message(Type.PickAxeChangeResponseMess).setPickaxeChangeResponseMessage(
                NetworkMessage.PickaxeChangeResponseMessage.newBuilder().setPickaxeItemId(itemId).setSuccess(success)));
    }

    /** A skin of the bag goes on the player's pickaxe (none without a pickaxe); -1 or SET_TO_DEFAULT takes it off. */
    private void changeSkin(Player player, NetworkMessage message) {
        NetworkMessage.PickaxeSkinChangeRequestMessage request = message.getPickaxeSkinChangeRequestMessage();
        Miner miner = miner(player);
        NetworkMessage.PickaxeSkinChangeResponseMessage.Builder response = NetworkMessage.PickaxeSkinChangeResponseMessage.newBuilder();
        if (request.getType() == NetworkMessage.PickaxeSkinChangeRequestType.SET_TO_DEFAULT || request.getPickaxeSkinId() == NONE) {
            miner.skin = NONE;
            response.setSuccess(true);
        } else if (miner.pickaxe != NONE && skins.contains(request.getPickaxeSkinId()) && player.bag.containsKey(request.getPickaxeSkinId())) {
            miner.skin = request.getPickaxeSkinId();
            response.setSuccess(true).setPickaxeSkinId(miner.skin);
        }
        world.send(player, World.message(Type.PickAxeSkinChangeResponseMess).setPickaxeSkinChangeResponseMessage(response));
    }

    /** A hit on the ore with the player's pickaxe; the last one breaks it and loots it. */
    private void hammer(Player player, long oreId, Ore ore) {
        Miner miner = miner(player);
        if (miner.pickaxe == NONE) {
            world.send(player, World.message(Type.UnassignedPickaxeMess));
            return;
        }
        if (miner.broken.contains(oreId)) {
            return;
        }
        int hits = miner.hits.merge(oreId, 1, Integer::sum);
        world.send(player, World.message(Type.OreHammeredSuccessMess).setOreHammeredSuccessMessage(
                NetworkMessage.OreHammeredSuccessMessage.newBuilder().setNpcId(oreId).setPickaxeItemId(miner.pickaxe)
                        .setPickaxeSkinId(miner.skin).setTotalAttemptsRequiredToBreakTheRock(ore.hits()).setTotalTimesHammered(hits)));
        world.sendToMap(player.mapId, World.message(Type.EnemyOreHammerMess).setEnemyOreHammerMessage(
                NetworkMessage.EnemyOreHammerMessage.newBuilder().setEnemyId(player.id).setPickaxeItemId(miner.pickaxe)
                        .setPickaxeSkinId(miner.skin)).build(), player);
        if (hits < ore.hits()) {
            return;
        }
        miner.broken.add(oreId);
        world.send(player, World.message(Type.Enemy_Rem_Mess).setEnemyRemoveMessage(NetworkMessage.EnemyRemoveMessage.newBuilder()
                .setEnemyType(NetworkMessage.EnemyType.Npc).setPlayerId(oreId)));
        if (ore.itemId() == 0) {
            world.send(player, World.message(Type.OreLootFailureMess));
        } else {
            player.addItem(ore.itemId(), ore.quantity());
            world.send(player, World.message(Type.Item_Rec_Mess).setItemRecievedMessage(NetworkMessage.ItemRecievedMessage.newBuilder()
                    .setItemMessage(NetworkMessage.ItemMessage.newBuilder().setItemId(ore.itemId()).setQuantity(ore.quantity()))));
            world.send(player, World.message(Type.OreLootSuccessMess));
        }
        if (++miner.experience >= miner.level) {
            miner.level++;
            miner.experience = 0;
            world.send(player, World.message(Type.MinerLevelUpMess).setMinerLevelUpMessage(
                    NetworkMessage.MinerLevelUpMessage.newBuilder().setLevel(miner.level)));
        }
    }
}
