/*
 * Stores mount data keyed by item id, a second index of the same records keyed by mount sprite id,
 * and mount box data keyed by item id. addMountData writes to both mount indexes, so lookups by
 * item id and by sprite id agree. addMountBoxData adds a box built from the normal and shiny mount
 * ids.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.data.MountData;
import com.jalvera.common.mount.MountBoxData;

import java.util.HashMap;
import java.util.Map;

public class MountDataWrapper {
    //Itemid:data
    private final Map<Integer, MountData> mountDataMap;
    //Itemid:MountBox
    private final Map<Integer, MountBoxData> mountBoxDataMap;
    private final Map<Integer, MountData> mountDataMapByMountId;

    public MountDataWrapper(Map<Integer, MountData> mountDataMap, Map<Integer, MountBoxData> mountBoxDataMap) {
        this.mountDataMap = mountDataMap;
        // Copied into a new HashMap, so addMountBoxData never writes to the caller's map.
        // mountDataMap is not copied, so addMountData also updates the map that was passed in.
        this.mountBoxDataMap = new HashMap<>(mountBoxDataMap);
        this.mountDataMapByMountId = createMountDataMapByMountId(mountDataMap);
    }

    public Map<Integer, MountData> getMountDataMap() {
        return mountDataMap;
    }

    public void addMountData(int itemId, MountData mountData) {
        mountDataMap.put(itemId, mountData);
        mountDataMapByMountId.put(mountData.getMountSpriteId(), mountData);
    }

    public MountBoxData getMountBoxData(int itemId) {
        return mountBoxDataMap.get(itemId);
    }

    public MountData getMountData(int itemId) {
        return mountDataMap.get(itemId);
    }

    public MountData getMountDataByMountId(int mountId) {
        return mountDataMapByMountId.get(mountId);
    }

    private Map<Integer, MountData> createMountDataMapByMountId(Map<Integer, MountData> mountBoxDataMap) {
        Map<Integer, MountData> toReturn = new HashMap<>();
        // When two records share a sprite id, only the last one iterated is kept.
        for (var entry : mountBoxDataMap.entrySet()) {
            toReturn.put(entry.getValue().getMountSpriteId(), entry.getValue());
        }
        return toReturn;
    }

    public void addMountBoxData(int itemId, int normalMountId, int shinyMountId) {
        mountBoxDataMap.put(itemId, new MountBoxData(itemId, normalMountId, shinyMountId));
    }
}
