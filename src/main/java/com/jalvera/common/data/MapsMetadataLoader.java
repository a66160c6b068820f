/*
 * Loads map metadata from the bundled maps/maps.csv into a map keyed by map id in file order,
 * turning each row into an immutable MapMetaData that sorts by name.
 */
package com.jalvera.common.data;

import com.jalvera.common.region.PBORegion;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

@Singleton
public class MapsMetadataLoader implements MappedDataLoader<Integer, MapsMetadataLoader.MapMetaData> {

    @Inject
    public MapsMetadataLoader() {}

    private static final String MAPS_CSV = "maps/maps.csv";

    @Override
    public Map<Integer, MapMetaData> get() throws IOException {
        // LinkedHashMap keeps the order of the file
        Map<Integer, MapMetaData> mapMetaDataMap = new LinkedHashMap<>();
        // try-with-resources closes the reader, and with it the stream, even when a row fails to
        // parse.
        try (Reader in = new InputStreamReader(DataLoaderKt.getResourceAsStream(MAPS_CSV))) {
            // EXCEL format with no header setting, so every row, the first included, is parsed as
            // data; a header line would make parseInt throw.
            CSVParser records = CSVFormat.EXCEL.parse(in);
            for (CSVRecord record : records) {
                // Columns are id, name, music, battle back id, x, y, show-on-hover flag and
                // region, each trimmed, so " 7 " yields 7; fewer than eight cells or a non-numeric
                // number cell throws.
                int mapId = Integer.parseInt(StringUtils.trim(record.get(0)));
                String mapName = StringUtils.trim(record.get(1));
                // A repeated id replaces the earlier value but keeps its earlier iteration
                // position. Only "true" in any case sets showNameOnHover, so "yes" gives false;
                // the region cell must exactly match a PBORegion constant name or valueOf throws.
                mapMetaDataMap.put(mapId,
                        new MapMetaData(
                                mapId,
                                mapName,
                                StringUtils.trim(record.get(2)),
                                Integer.parseInt(StringUtils.trim(record.get(3))),
                                Integer.parseInt(StringUtils.trim(record.get(4))),
                                Integer.parseInt(StringUtils.trim(record.get(5))),
                                Boolean.parseBoolean(StringUtils.trim(record.get(6)).toLowerCase(Locale.ENGLISH)),
                                PBORegion.valueOf(StringUtils.trim(record.get(7)))
                        ));
            }
        }

        return mapMetaDataMap;
    }

    public static class MapMetaData implements Comparable<MapMetaData> {

        public final int mapId;
        public final String name;
        public final String musicName;
        public final int battleBackId;
        public final int posX;
        public final int posY;
        public final boolean showNameOnHover;
        public final PBORegion region;

        public MapMetaData(final int mapId, final String name, final String musicName, final int battleBackId,
                           final int posX, final int posY, final boolean showNameOnHover, final PBORegion region) {
            this.mapId = mapId;
            this.name = name;
            this.musicName = musicName;
            this.battleBackId = battleBackId;
            this.posX = posX;
            this.posY = posY;
            this.showNameOnHover = showNameOnHover;
            this.region = region;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Orders by name only, so two maps with the same name compare as equal even with different
         * ids.
         */
        @Override
        public int compareTo(final MapMetaData o) {
            return name.compareTo(o.name);
        }
    }
}
