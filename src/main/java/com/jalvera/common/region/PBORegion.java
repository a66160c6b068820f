/*
 * Enumerates the game regions with a numeric id, display name and map item id, and resolves
 * regions by id or exact name through two maps filled once at class load. Ordering between regions
 * rests on the id.
 */
package com.jalvera.common.region;

import java.util.HashMap;
import java.util.Map;

public enum PBORegion {
    SINNOH(1, "Sinnoh", 1156),
    JVALOH(2, "Jvaloh", 1968),
    HOENN(3, "Hoenn", 2236),
    KANTO(4, "Kanto", 2237),
    JOHTO(5, "Johto", 2238);

    private static final Map<Integer, PBORegion> LOOKUP = new HashMap<>(4);
    private static final Map<String, PBORegion> LOOKUP_BY_NAME = new HashMap<>(4);

    static {
        for (PBORegion region : PBORegion.values()) {
            LOOKUP.put(region.getId(), region);
            LOOKUP_BY_NAME.put(region.getName(), region);
        }
    }

    private final int id;
    private final String name;
    private final int mapItemId;

    PBORegion(int id, String name, int mapItemId) {
        this.id = id;
        this.name = name;
        this.mapItemId = mapItemId;
    }

    /**
     * Exact, case-sensitive match on the display name; "sinnoh" or an unknown name returns null.
     */
    public static PBORegion fromName(String region) {
        return LOOKUP_BY_NAME.get(region);
    }

    /**
     * Declaration order, which matches ascending id from SINNOH (1) to JOHTO (5).
     */
    public static PBORegion[] getRegionsInOrder() {
        return PBORegion.values();
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /**
     * @return return the first released {@link PBORegion}
     */
    public static PBORegion getDefaultRegion() {
        return SINNOH;
    }

    public static PBORegion fromId(int regionId) {
        return LOOKUP.get(regionId);
    }

    /**
     * Compares ids only, e.g. KANTO (4) is newer than HOENN (3); a region compared with itself
     * gives false.
     */
    public boolean isNewerRegionThan(PBORegion region){
            return this.getId() >  region.getId();
    }

    /**
     * Returns the display name, so concatenation shows "Sinnoh" while name() still gives "SINNOH".
     */
    @Override
    public String toString() {
        return name;
    }

    public int getMapItemId() {
        return mapItemId;
    }
}
