/*
 * An immutable record of where and how a Pokémon spawns: map id, rarity, spawn type and time of
 * day. It defines no equals or hashCode, so a set keeps one entry per instance even when the
 * values repeat.
 */
package com.jalvera.game.client.ui.dialogs.pokedex;

import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.SpawnType;
import com.jalvera.common.utils.TimeOfDay;

public class PokemonSpawnDetails {
    /**
     * The Pokédex service resolves this to a map name and region through MapMetadataProvider.
     */
    private final int mapId;
    private final Rarity rarity;
    private final SpawnType spawnType;
    private final TimeOfDay spawnTime;

    public PokemonSpawnDetails(int mapId, Rarity rarity, SpawnType spawnType, TimeOfDay spawnTime) {
        this.mapId = mapId;
        this.rarity = rarity;
        this.spawnType = spawnType;
        this.spawnTime = spawnTime;
    }

    public int getMapId() {
        return mapId;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public SpawnType getSpawnType() {
        return spawnType;
    }

    public TimeOfDay getSpawnTime() {
        return spawnTime;
    }

    @Override
    public String toString() {
        return "PokemonSpawnDetails{" +
                "mapId=" + mapId +
                ", rarity=" + rarity +
                ", spawnType=" + spawnType +
                ", spawnTime=" + spawnTime +
                '}';
    }
}
