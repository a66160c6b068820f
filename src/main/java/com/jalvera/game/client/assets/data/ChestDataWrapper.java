/*
 * Keeps surprise boxes by id and sums each box's item chances into a per-box total once, at
 * construction. Callers can then read a box's total without walking its items again.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.chest.SurpriseBox;
import com.jalvera.common.chest.SurpriseItem;

import java.util.HashMap;
import java.util.Map;

public class ChestDataWrapper {

    private final Map<Integer, Integer> collectiveChanceMap = new HashMap<>();

    private final Map<Integer, SurpriseBox> surpriseBoxMap;

    public ChestDataWrapper(Map<Integer, SurpriseBox> surpriseBoxMap) {
        this.surpriseBoxMap = surpriseBoxMap;
        populateTotalChanceMap(surpriseBoxMap);
    }

    public SurpriseBox getSurpriseItemBox(int itemId) {
        return surpriseBoxMap.get(itemId);
    }

    /**
     * The id must be one present in the map given to the constructor; otherwise get returns null
     * and unboxing it to int throws.
     */
    public int getCollectiveChanceForSurpriseBox(int surpriseItemBoxBoxId) {
        return collectiveChanceMap.get(surpriseItemBoxBoxId);
    }

    private void populateTotalChanceMap(Map<Integer, SurpriseBox> surpriseBoxMap) {
        for (var boxIdToBox : surpriseBoxMap.entrySet()) {
            int totalChance = 0;
            // Example: items with chances 10, 30 and 60 give a stored total of 100.
            for (SurpriseItem boxItem: boxIdToBox.getValue().getBoxItems()) {
                totalChance+=boxItem.getChances();
            }
            collectiveChanceMap.put(boxIdToBox.getKey(), totalChance);
        }
    }
}
