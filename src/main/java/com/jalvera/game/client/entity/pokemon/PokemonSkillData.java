/*
 * Client-side copy of one Pokémon's skill-tree state: reset count, skill points, nine per-skill
 * levels and the set of move names held in its move bank. Instances are created only from a
 * network message through fromNetworkPokemonSkillData. They are refreshed in place by
 * updateSkillTreeData or updateSkillPoints and written back out with toNetworkMessage. Move-bank
 * queries pair the current moveBankLevel with the per-level BoostMetadata in the skill-tree
 * metadata to find how many slots that level grants.
 */
package com.jalvera.game.client.entity.pokemon;

import com.jalvera.common.network.message.NetworkProtocol;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PokemonSkillData {

    /**
     * Holds move names as a set, so duplicates in an incoming list collapse and its size can be
     * smaller than the list received. The same set is refilled by update and handed out live by
     * getMovebankMoves.
     */
    private final Set<String> movebankMoves = new HashSet<>();
    private int totalResets;
    private int skillPoints;

    /**
     * Per-skill levels read by getLevelForType; moveBankLevel also selects which BoostMetadata
     * entry the move-bank queries use.
     */
    private int moveBankLevel;
    private int hpRefreshLevel;
    private int ppRefreshLevel;
    private int commonUncommonSyncLevel;
    private int rareSyncLevel;
    private int vrSyncLevel;
    private int urSyncLevel;
    private int legendarySyncLevel;
    private int itemGatheringLevel;

    /**
     * Private, so fromNetworkPokemonSkillData is the only way to build one; the incoming list is
     * copied into the set, not kept.
     */
    private PokemonSkillData(
            int totalResets,
            int skillPoints,
            int moveBankLevel,
            int hpRefreshLevel,
            int ppRefreshLevel,
            int commonUncommonSyncLevel,
            int rareSyncLevel,
            int vrSyncLevel,
            int urSyncLevel,
            int legendarySyncLevel,
            int itemGatheringLevel,
            List<String> movebankMoves) {
        this.totalResets = totalResets;
        this.skillPoints = skillPoints;
        this.moveBankLevel = moveBankLevel;
        this.hpRefreshLevel = hpRefreshLevel;
        this.ppRefreshLevel = ppRefreshLevel;
        this.commonUncommonSyncLevel = commonUncommonSyncLevel;
        this.rareSyncLevel = rareSyncLevel;
        this.vrSyncLevel = vrSyncLevel;
        this.urSyncLevel = urSyncLevel;
        this.legendarySyncLevel = legendarySyncLevel;
        this.itemGatheringLevel = itemGatheringLevel;
        this.movebankMoves.addAll(movebankMoves);
    }

    /**
     * Maps each protobuf field one to one in the constructor's parameter order; the message's
     * singular getSkillPoint feeds skillPoints.
     */
    public static PokemonSkillData fromNetworkPokemonSkillData(NetworkProtocol.NetworkMessage.PokemonSkillData data) {
       return  new PokemonSkillData(
                data.getTotalResets(),
                data.getSkillPoint(),
                data.getMoveBankLevel(),
                data.getHpRefreshLevel(),
                data.getPpRefreshLevel(),
                data.getCommonUncommonSyncLevel(),
                data.getRareSyncLevel(),
                data.getVrSyncLevel(),
                data.getUrSyncLevel(),
                data.getLegendarySyncLevel(),
                data.getItemGatheringLevel(),
                data.getMovebankMovesList()
                );
    }

    /**
     * Inverse of fromNetworkPokemonSkillData, but moves are added in HashSet iteration order, so
     * the order of the list first received is not kept across a round trip.
     */
    public NetworkProtocol.NetworkMessage.PokemonSkillData toNetworkMessage() {
        return NetworkProtocol.NetworkMessage.PokemonSkillData.newBuilder()
                .setTotalResets(totalResets)
                .setSkillPoint(skillPoints)
                .setMoveBankLevel(moveBankLevel)
                .setHpRefreshLevel(hpRefreshLevel)
                .setPpRefreshLevel(ppRefreshLevel)
                .setCommonUncommonSyncLevel(commonUncommonSyncLevel)
                .setRareSyncLevel(rareSyncLevel)
                .setVrSyncLevel(vrSyncLevel)
                .setUrSyncLevel(urSyncLevel)
                .setLegendarySyncLevel(legendarySyncLevel)
                .setItemGatheringLevel(itemGatheringLevel)
                .addAllMovebankMoves(movebankMoves)
                .build();
    }

    /**
     * Changes only the reset count and points; levels and move-bank contents keep their current
     * values.
     */
    public void updateSkillPoints(NetworkProtocol.NetworkMessage.PokemonResetResponseMessage message) {
        this.totalResets = message.getTotalResets();
        this.skillPoints = message.getSkillPoints();
    }

    /**
     * Overwrites every field of this same object, so anything already holding a reference sees the
     * new values without swapping instances.
     */
    public void updateSkillTreeData(NetworkProtocol.NetworkMessage.PokemonSkillData updated) {
        update(
                updated.getTotalResets(),
                updated.getSkillPoint(),
                updated.getMoveBankLevel(),
                updated.getHpRefreshLevel(),
                updated.getPpRefreshLevel(),
                updated.getCommonUncommonSyncLevel(),
                updated.getRareSyncLevel(),
                updated.getVrSyncLevel(),
                updated.getUrSyncLevel(),
                updated.getLegendarySyncLevel(),
                updated.getItemGatheringLevel(),
                updated.getMovebankMovesList()
        );
    }

    private void update(
            int totalResets,
            int skillPoints,
            int moveBankLevel,
            int hpRefreshLevel,
            int ppRefreshLevel,
            int commonUncommonSyncLevel,
            int rareSyncLevel,
            int vrSyncLevel,
            int urSyncLevel,
            int legendarySyncLevel,
            int itemGatheringLevel,
            List<String> movebankMoves) {
        this.totalResets = totalResets;
        this.skillPoints = skillPoints;
        this.moveBankLevel = moveBankLevel;
        this.hpRefreshLevel = hpRefreshLevel;
        this.ppRefreshLevel = ppRefreshLevel;
        this.commonUncommonSyncLevel = commonUncommonSyncLevel;
        this.rareSyncLevel = rareSyncLevel;
        this.vrSyncLevel = vrSyncLevel;
        this.urSyncLevel = urSyncLevel;
        this.legendarySyncLevel = legendarySyncLevel;
        this.itemGatheringLevel = itemGatheringLevel;
        // Clearing first makes the set match the update exactly; without it, moves removed on the
        // other side would stay here as a union of old and new.
        this.movebankMoves.clear();
        this.movebankMoves.addAll(movebankMoves);
    }

    /**
     * Maps a skill-tree type to the level field for that branch.
     */
    public int getLevelForType(NetworkProtocol.NetworkMessage.PokemonSkillTreeType type) {
        switch (type) {
            case SKILL_MOVE_BANK: {
                return moveBankLevel;
            }
            case SKILL_HP_REFRESH: {
                return hpRefreshLevel;
            }
            case SKILL_PP_REFRESH: {
                return ppRefreshLevel;
            }
            case SKILL_COMMON_UNCOMMON_SYNC: {
                return commonUncommonSyncLevel;
            }
            case SKILL_RARE_SYNC: {
                return rareSyncLevel;
            }
            case SKILL_VR_SYNC: {
                return vrSyncLevel;
            }
            case SKILL_UR_SYNC: {
                return urSyncLevel;
            }
            case SKILL_LEGENDARY_SYNC: {
                return legendarySyncLevel;
            }
            case SKILL_ITEM_GATHERING: {
                return itemGatheringLevel;
            }
            // Any type with no field here gets Integer.MAX_VALUE rather than 0.
            default: {
                return Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Scans the metadata for the entry whose level equals moveBankLevel and compares its
     * totalBoost with the number of stored moves. Example: level 2, entry {level 2, totalBoost 4}
     * and 3 moves gives 4 > 3, true; with 4 moves it is false. If no entry matches the current
     * level, the result is false.
     */
    public boolean hasEmptyMoveBankSlots(NetworkProtocol.NetworkMessage.PokemonSkillTreeMetadata pokemonSkillTreeMetadata) {
        List<NetworkProtocol.NetworkMessage.BoostMetadata> moveBankMetadataList = pokemonSkillTreeMetadata.getMoveBankMetadataList();
        for (NetworkProtocol.NetworkMessage.BoostMetadata boostMetadata : moveBankMetadataList) {
            if (boostMetadata.getLevel() != moveBankLevel) {
                continue;
            }
            // Returns on the first matching level, so any later entry with the same level is
            // ignored.
            return boostMetadata.getTotalBoost() > movebankMoves.size();
        }
        return false;
    }

    public int getSkillPoints() {
        return skillPoints;
    }

    public int getTotalResets() {
        return totalResets;
    }

    public void setTotalResets(int totalResets) {
        this.totalResets = totalResets;
    }

    public void setSkillPoints(int skillPoints) {
        this.skillPoints = skillPoints;
    }

    /**
     * Returns the backing set itself, so a caller's additions or removals change this object and
     * what toNetworkMessage sends.
     */
    public Set<String> getMovebankMoves() {
        return movebankMoves;
    }

    /**
     * Any positive level answers true without reading the metadata. At level 0 it is true only
     * when the level-0 entry grants more slots than the moves held.
     */
    public boolean hasMoveBankLevelMoreThanZero(NetworkProtocol.NetworkMessage.PokemonSkillTreeMetadata pokemonSkillTreeMetadata) {
        if (moveBankLevel > 0) {
            return true;
        }
        return hasEmptyMoveBankSlots(pokemonSkillTreeMetadata);
    }

    public int getMoveBankLevel() {
        return moveBankLevel;
    }

    /**
     * Same first-match lookup as hasEmptyMoveBankSlots, but it returns the slot count widened to
     * double, or 0 when no entry matches the current level.
     */
    public double getMoveBankSlots(NetworkProtocol.NetworkMessage.PokemonSkillTreeMetadata pokemonSkillTreeMetadata) {
        List<NetworkProtocol.NetworkMessage.BoostMetadata> moveBankMetadataList = pokemonSkillTreeMetadata.getMoveBankMetadataList();
        for (NetworkProtocol.NetworkMessage.BoostMetadata boostMetadata : moveBankMetadataList) {
            if (boostMetadata.getLevel() == moveBankLevel) {
                return boostMetadata.getTotalBoost();
            }
        }
        return 0;
    }
}
