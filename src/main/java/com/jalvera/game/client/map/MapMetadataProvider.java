/*
 * Serves per-map metadata (name, music, battle background and region) keyed by map id, read from
 * the maps_metadata asset when the provider is built. A lookup of an unknown id creates a
 * placeholder record and stores it, so later lookups and getAllMapsOfRegion see that record. Map
 * names are translated with the per-language tables from the same asset, based on the current game
 * locale.
 */
package com.jalvera.game.client.map;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.assets.data.MapMetadataDataWrapper;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MapMetadataProvider {

    /**
     * Copying into a new HashMap keeps placeholder inserts out of the asset's own map. Both fields
     * read the asset while the provider is being constructed, so maps_metadata must already be
     * loaded by then.
     */
    private final Map<Integer, MapsMetadataLoader.MapMetaData> mapMetaDataMap = new HashMap<>(UIUtils.<MapMetadataDataWrapper>getAsset("maps_metadata", MapMetadataDataWrapper.class).getData());
    private final ObjectMap<String, ObjectMap<String, String>> translationsData = UIUtils.<MapMetadataDataWrapper>getAsset("maps_metadata", MapMetadataDataWrapper.class).getTranslationData();

    @Inject
    public MapMetadataProvider() {

    }

    public Map<Integer, MapsMetadataLoader.MapMetaData> getMapMetaDataMap() {
        return mapMetaDataMap;
    }

    /**
     * Goes through the same placeholder path as the other getters, so it does not return null for
     * an unknown id.
     */
    public MapsMetadataLoader.MapMetaData get(int mapId) {
        return getMapMetaData(mapId);
    }

    public String getMapName(int mapId) {
        return getMapMetaData(mapId).name;
    }

    int getBattleBackgroundId(int mapId) {
        return getMapMetaData(mapId).battleBackId;
    }

    String getBackgroundMusic(int mapId) {
        return getMapMetaData(mapId).musicName;
    }


    private MapsMetadataLoader.MapMetaData getMapMetaData(int mapId) {
        if (mapMetaDataMap.containsKey(mapId)) {
            return mapMetaDataMap.get(mapId);
        }
        // For example, id 999 gets a record named "999" with music "House.mp3" and region KANTO,
        // and that record is cached for later calls.
        final MapsMetadataLoader.MapMetaData emptyData = getEmptyData(mapId);
        mapMetaDataMap.put(mapId, emptyData);
        return emptyData;
    }

    private MapsMetadataLoader.MapMetaData getEmptyData(int id) {
        return new MapsMetadataLoader.MapMetaData(id, String.valueOf(id), "House.mp3", 1, 0, 0, false, PBORegion.KANTO);
    }

	public String getTranslatedName(int mapId) {
		return getTranslatedName(getMapName(mapId));
	}

    public String getTranslatedName(String mapName) {
        final String currentLanguageKey = LocaleService.getGameLocaleKey();
        // English, or an empty translation table, returns the name unchanged; after that, a
        // missing language table or a missing key also falls back to the untranslated name.
        if (!translationsData.isEmpty() && !LocaleService.isEnglish()) {
            final ObjectMap<String, String> data = translationsData.get(currentLanguageKey);
			if (data == null) {
				return mapName;
			} else {
				if (data.containsKey(mapName)) {
					return data.get(mapName);
				} else {
					return mapName;
				}
			}
        } else {
            return mapName;
        }
    }

    public Array<MapsMetadataLoader.MapMetaData> getAllMapsOfRegion(PBORegion region) {
        Array<MapsMetadataLoader.MapMetaData> toReturn = new Array<>();
        for (Map.Entry<Integer, MapsMetadataLoader.MapMetaData> integerMapMetaDataEntry : mapMetaDataMap.entrySet()) {
            if (integerMapMetaDataEntry.getValue().region == region) {
                toReturn.add(integerMapMetaDataEntry.getValue());
            }
        }
        // Sorts ascending by mapId, because HashMap iteration order is unspecified.
        toReturn.sort(new Comparator<MapsMetadataLoader.MapMetaData>() {
            @Override
            public int compare(MapsMetadataLoader.MapMetaData o1, MapsMetadataLoader.MapMetaData o2) {
                return Integer.compare(o1.mapId, o2.mapId);
            }
        });
        return toReturn;
    }
}
