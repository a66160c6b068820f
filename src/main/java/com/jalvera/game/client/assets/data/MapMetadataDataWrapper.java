/*
 * Carries map metadata keyed by map id, together with nested string-keyed translation tables.
 */
package com.jalvera.game.client.assets.data;

import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.common.data.MapsMetadataLoader;

import java.util.Collections;
import java.util.Map;

public class MapMetadataDataWrapper {

    private final Map<Integer, MapsMetadataLoader.MapMetaData> data;
    private final ObjectMap<String, ObjectMap<String, String>> translationData;

    public MapMetadataDataWrapper(Map<Integer, MapsMetadataLoader.MapMetaData> data, ObjectMap<String, ObjectMap<String, String>> translationData) {
        // Wraps the given map in a read-only view, so callers of getData cannot modify it, though
        // changes made through the original map still show through. translationData is kept as
        // given.
        this.data = Collections.unmodifiableMap(data);
        this.translationData = translationData;
    }

    public Map<Integer, MapsMetadataLoader.MapMetaData> getData() {
        return data;
    }

    public ObjectMap<String, ObjectMap<String, String>> getTranslationData() {
        return translationData;
    }
}
