/*
 * Indexes item definitions both by numeric id and by name, and keeps machine data and per-language
 * translated names and descriptions alongside them. The constructor derives the name index and the
 * highest item id from the id map. addItem then writes to both the id map and the name map, so
 * lookups by either key stay in step. The translation getters read the current game locale on each
 * call and fall back to the untranslated name or the item's own description.
 */
package com.jalvera.game.client.assets.data;

import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.Machine;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.util.Optional;

import org.apache.commons.lang3.mutable.MutableInt;

public class ItemDataWrapper {

    private final IntMap<ItemData> dataById;
    private final ObjectMap<String, Machine> machineData;
    /**
     * The outer key is the game locale key; the inner key is the untranslated item name.
     */
    private final ObjectMap<String, ObjectMap<String, TranslatedItemData>> translatedNamesByLanguage;
    private final ObjectMap<String, ItemData> dataByName;
    /**
     * Holds the largest id found in the constructor.
     */
    private final MutableInt maxItemId;


    public ItemDataWrapper(IntMap<ItemData> data, ObjectMap<String, Machine> machineData, ObjectMap<String, ObjectMap<String, TranslatedItemData>> translatedNamesByLanguage) {
        this.dataById = data;
        this.machineData = machineData;
        this.translatedNamesByLanguage = translatedNamesByLanguage;
        // Runs after dataById is set, because the name index is built from it.
        this.dataByName = createDataByName();
        this.maxItemId = new MutableInt(createMaxItemId());
    }

    private ObjectMap<String, ItemData> createDataByName() {
        ObjectMap<String, ItemData> toReturn = new ObjectMap<>(dataById.size);
        for (var itemDataEntry : dataById) {
            // When two items share a name, the name index keeps only the one iterated last.
            toReturn.put(itemDataEntry.value.getName(), itemDataEntry.value);
        }
        return toReturn;
    }

    public void addItem(ItemData itemData) {
        dataById.put(itemData.getItemId(), itemData);
        dataByName.put(itemData.getName(), itemData);
    }

    private int createMaxItemId() {
        // Starts at 0, so an empty map, or one with only negative ids, yields 0.
        int maxItemId=0;
        for (var itemDataEntry : dataById) {
            if (maxItemId<itemDataEntry.key) {
                maxItemId = itemDataEntry.key;
            }
        }
        return maxItemId;
    }

    public int getMaxItemId() {
        return maxItemId.getValue();
    }

    public IntMap<ItemData> getData() {
        return dataById;
    }

    public ItemData getItem(int id) {
        return dataById.get(id);
    }

    public ItemData getItem(String name) {
        return dataByName.get(name);
    }

    public boolean hasItemWithName(String name) {
        return dataByName.containsKey(name);
    }

    /**
     * Scans every item and matches the name ignoring case, unlike getItem(String), which is exact.
     * With duplicate names, the first item met in IntMap iteration order wins.
     */
    public Optional<Integer> getItemId(String itemName) {
        for (ItemData i: dataById.values()) {
            if (i.getName().equalsIgnoreCase(itemName)) {
                Integer itemId = i.getItemId();
                return Optional.of(itemId);
            }
        }
        return Optional.empty();
    }

    public ObjectMap<String, Machine> getMachineData() {
        return machineData;
    }

    /**
     * Returns the input name unchanged when the name is unknown, the locale has no table, or the
     * table lacks this item.
     */
    public String getTranslatedName(String itemName) {
        if (dataByName.containsKey(itemName)) {
            String gameLocaleKey = LocaleService.getGameLocaleKey();
            if (translatedNamesByLanguage.containsKey(gameLocaleKey)) {
                ObjectMap<String, TranslatedItemData> languageData = translatedNamesByLanguage.get(gameLocaleKey);
                if (languageData.containsKey(itemName)) {
                    return languageData.get(itemName).name;
                }
            }
        }
        return itemName;
    }

    public String getTranslatedDescription(String itemName) {
        if (dataByName.containsKey(itemName)) {
            String gameLocaleKey = LocaleService.getGameLocaleKey();
            if (translatedNamesByLanguage.containsKey(gameLocaleKey)) {
                ObjectMap<String, TranslatedItemData> languageData = translatedNamesByLanguage.get(gameLocaleKey);
                if (languageData.containsKey(itemName)) {
                    return languageData.get(itemName).description;
                }
            }
        }
        // Reached when no translation applies. The name must belong to a known item here, because
        // getItem returns null for an unknown name and the call on that null would throw.
        return getItem(itemName).getDescription();
    }


    public String getTranslatedDescription(int itemId) {
        String gameLocaleKey = LocaleService.getGameLocaleKey();
        // The id must exist, because item is dereferenced for its name without a null check.
        ItemData item = getItem(itemId);
        if (translatedNamesByLanguage.containsKey(gameLocaleKey)) {
            ObjectMap<String, TranslatedItemData> languageData = translatedNamesByLanguage.get(gameLocaleKey);
            if (languageData.containsKey(item.getName())) {
                return languageData.get(item.getName()).description;
            }
        }
        return item.getDescription();
    }

    public static class TranslatedItemData {

        private final String name;
        private final String description;

        public TranslatedItemData(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }
}
