/*
 * Record of one spawn entry on a map: time of day, spawn type, Pokédex number, level bounds,
 * rarity, per-trigger drop data and a catchability flag; the class only stores and returns them.
 */
package com.jalvera.common.data;

import com.jalvera.common.utils.TimeOfDay;

import java.util.Map;

public class MapSpawnData {

    private final TimeOfDay timeOfDay;
    private final SpawnType spawnType;
    private final int pokedexNumber;
    private final int lowerLevel;
    private final int upperLevel;
    private final Rarity rarity;
    /**
     * Keyed by DropEventTriggerType; the constructor stores the caller's map and getDropData
     * returns that same map, so changes by either side show through.
     */
    private final Map<DropEventTriggerType, DropDataWithOverallChance> dropData;
    private final boolean notCatchable;

    /**
     * No checks: lowerLevel may exceed upperLevel and any object argument may be null.
     */
    public MapSpawnData(final TimeOfDay timeOfDay, final SpawnType spawnType, final int pokedexNumber,
                        final int lowerLevel, final int upperLevel, final Rarity rarity,
                        final Map<DropEventTriggerType, DropDataWithOverallChance> dropData, boolean notCatchable) {
        this.timeOfDay = timeOfDay;
        this.spawnType = spawnType;
        this.pokedexNumber = pokedexNumber;
        this.lowerLevel = lowerLevel;
        this.upperLevel = upperLevel;
        this.rarity = rarity;
        this.dropData = dropData;
        this.notCatchable = notCatchable;
    }

    public TimeOfDay getTimeOfDay() {
        return timeOfDay;
    }

    public SpawnType getSpawnType() {
        return spawnType;
    }

    public int getPokedexNumber() {
        return pokedexNumber;
    }

    public int getLowerLevel() {
        return lowerLevel;
    }

    public int getUpperLevel() {
        return upperLevel;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public boolean isNotCatchable() {
        return notCatchable;
    }

    public Map<DropEventTriggerType, DropDataWithOverallChance> getDropData() {
        return dropData;
    }

    /**
     * Leaves out notCatchable, so two entries differing only in that flag print alike; dropData
     * prints through its map's own toString.
     */
    @Override
    public String toString() {
        return "MapSpawnData{" +
                "timeOfDay=" + timeOfDay +
                ", spawnType=" + spawnType +
                ", pokedexNumber=" + pokedexNumber +
                ", lowerLevel=" + lowerLevel +
                ", upperLevel=" + upperLevel +
                ", rarity=" + rarity +
                ", dropData=" + dropData +
                '}';
    }
}
