/*
 * Holds pickaxe skin data keyed by integer id and returns that same map to callers, so changes
 * made through it are visible to anyone else holding it.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.data.PickaxeSkinsData;

import java.util.Map;

public class PickaxeSkinDataWrapper {

    private final Map<Integer, PickaxeSkinsData> pickaxeSkinDataMap;

    public PickaxeSkinDataWrapper(Map<Integer, PickaxeSkinsData> pickaxeSkinDataMap) {
        this.pickaxeSkinDataMap = pickaxeSkinDataMap;
    }

    public Map<Integer, PickaxeSkinsData> getPickaxeSkinDataMap() {
        return pickaxeSkinDataMap;
    }

}
