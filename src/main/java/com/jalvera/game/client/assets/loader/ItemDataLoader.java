/*
 * Loads the client's item table through a shared CSV-driven loader, turning customisation rows
 * into SpriteItemData, and gathers machine data and per-language item name translations. loadAsync
 * does all the reading off the render thread: it loads NatureService, fetches items through the
 * row callback apply, derives machines by letting MachineDataLoader ask for items by category,
 * then reads the translation files. loadSync converts the held maps into libGDX collections, keys
 * machines by item name and builds the ItemDataWrapper. The three fields carry data between these
 * calls, so one load must finish before another starts.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.common.data.DonatorShopItemType;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.Machine;
import com.jalvera.common.data.MachineDataLoader;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.common.utils.LanguageKeys;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.injector.ClientModule;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.trim;

public class ItemDataLoader extends AsynchronousAssetLoader<ItemDataWrapper, ItemDataLoader.Parameter> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemDataLoader.class);
    private static final com.jalvera.common.data.ItemDataLoader LOADER = ClientModule.getInstance(com.jalvera.common.data.ItemDataLoader.class);

    // Item data is loaded in loadAsync.
    private Map<Integer, ItemData> itemData;
    /**
     * Keyed by item id; loadSync re-keys it by the name of that item.
     */
    private Map<Integer, Machine> machineData;
    /**
     * Maps a language key to a map from English item name to that language's translated name and
     * description.
     */
    private ObjectMap<String, ObjectMap<String, ItemDataWrapper.TranslatedItemData>> translatedNamesByLanguage;

    ItemDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        NatureService.load();

        // The callback receives each CSV record together with an ItemData for that row and returns
        // the object to store, which lets apply substitute a SpriteItemData.
        itemData = LOADER.get(new Function2<CSVRecord, ItemData, ItemData>() {
            @Override
            public ItemData invoke(CSVRecord record, ItemData itemData) {
                return ItemDataLoader.this.apply(record, itemData);
            }
        });
        // MachineDataLoader pulls items by category through this function, which scans the whole
        // item map on each call and returns a new map holding only that category; it relies on
        // itemData having been assigned just above.
        machineData = new MachineDataLoader(new Function1<ItemType, Map<Integer, ? extends ItemData>>() {
            @Override
            public Map<Integer, ? extends ItemData> invoke(ItemType itemType) {
                Map<Integer, ItemData> toReturn = new HashMap<>();
                for (Map.Entry<Integer, ItemData> entry : itemData.entrySet()) {
                    if (entry.getValue().getCategory() == itemType) {
                        toReturn.put(entry.getKey(), entry.getValue());
                    }
                }

                return toReturn;
            }
        }).get();
        translatedNamesByLanguage = loadItemNameTranslations();
    }

    @Override
    public ItemDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        IntMap<ItemData> itemData = new IntMap<>();
        for (Map.Entry<Integer, ItemData> entry : this.itemData.entrySet()) {
            itemData.put(entry.getKey(), entry.getValue());
        }
        ObjectMap<String, Machine> machineData = new ObjectMap<>();
        for (Map.Entry<Integer, Machine> entry : this.machineData.entrySet()) {
            // Each machine's key must be an item id present in itemData, because that item's name
            // becomes the key here; two machines whose items share a name leave only the later
            // one.
            machineData.put(itemData.get(entry.getKey()).getName(), entry.getValue());
        }
        return new ItemDataWrapper(itemData, machineData, translatedNamesByLanguage);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
        return null;
    }

    private ItemData apply(CSVRecord record, ItemData itemData) {
        // Only customisation items with a non-blank column 5 get sprite data; all other rows keep
        // their plain ItemData.
        if (itemData.getDonatorShopItemType() == DonatorShopItemType.CUSTOMISATION && isNotBlank(trim(record.get(5)))) {
            int spriteId = itemData.getItemId();
            Color color = null;
            try {
                // A non-numeric sprite column leaves spriteId at the item's own id, so item 400
                // with an empty column 6 uses sprite 400.
                spriteId = Integer.parseInt(trim(record.get(6)));
            } catch (NumberFormatException ignored) {}

            try {
                // If parsing column 7 throws StringIndexOutOfBoundsException, as a too-short value
                // does, the color stays null.
                color = Color.valueOf(trim(record.get(7)));
            } catch (StringIndexOutOfBoundsException ignored) {}

            return new SpriteItemData(
                    itemData,
                    spriteId,
                    color,
                    getPaperDollType(record),
                    Gender.getOrDefault(trim(record.get(8)))
            );
        }

        return itemData;

    }

    /**
     * Reads column 5 either as a number or as an enum name in any letter case; a value such as
     * "abc" is matched against the constant ABC.
     */
    private PaperDollType getPaperDollType(CSVRecord record) {
        String paperdollType = trim(record.get(5));
        if (StringUtils.isNumeric(paperdollType)) {
            // numeric values are looked up by number instead of enum name
            return PaperDollType.get(Integer.parseInt(paperdollType));
        }
        // Upper-casing with the English locale keeps the match independent of the device locale; a
        // name matching no constant throws IllegalArgumentException out of loadAsync.
        return PaperDollType.valueOf(paperdollType.toUpperCase(Locale.ENGLISH));
    }

    private ObjectMap<String, ObjectMap<String, ItemDataWrapper.TranslatedItemData>> loadItemNameTranslations() {
        ObjectMap<String, ObjectMap<String, ItemDataWrapper.TranslatedItemData>> translations = new ObjectMap<>();
        // Only non-English languages are read, and a language whose file is absent has no entry in
        // the result.
        for (String language : LanguageKeys.INSTANCE.getNON_ENGLISH()) {
            String path = "assets/i18n/items_" + language + ".csv";
            if (Gdx.files.internal(path).exists()) {
                try (Reader in = Gdx.files.internal(path).reader("UTF-8")) {
                    // The first row is the header, so columns are read by name; "English Name" is
                    // the lookup key, and a repeated name keeps its last row.
                    CSVParser records = CSVFormat.EXCEL.withHeader().parse(in);
                    ObjectMap<String, ItemDataWrapper.TranslatedItemData> translationMap = new ObjectMap<>();
                    translations.put(language, translationMap);
                    for (CSVRecord record : records) {
                        translationMap.put(record.get("English Name"), new ItemDataWrapper.TranslatedItemData(
                                record.get("Translated Name"), record.get("Description")
                        ));
                    }
                } catch (IOException e) {
                    // A read failure is rethrown unchecked, aborting the whole item load.
                    throw new GdxRuntimeException(e);
                }
            }
        }

        return translations;
    }

    public static class Parameter extends AssetLoaderParameters<ItemDataWrapper> {

    }

}
