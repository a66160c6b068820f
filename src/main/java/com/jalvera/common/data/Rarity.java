/*
 * Converts rarities between wire ids, display names and icon region names; both lookups scan the
 * constants and fall back to UNKNOWN instead of returning null.
 */
package com.jalvera.common.data;

import java.util.Locale;

/**
 * Rarities travel by id, and ids grow with rarity. toString gives the display name, e.g. "Very
 * Rare", which fromName reads back.
 */
public enum Rarity {
    COMMON(0, "Common"),
    UNCOMMON(1, "Uncommon"),
    RARE(2, "Rare"),
    VERY_RARE(3, "Very Rare"),
    ULTRA_RARE(4, "Ultra Rare"),
    LEGENDARY(5, "Legendary"),
    /**
     * UNKNOWN is last and has id -1, outside the growing id range, so fromId(-1) finds it
     * directly.
     */
    UNKNOWN(-1, "Unknown");

    private final int id;
    private final String displayName;

    Rarity(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    /**
     * The UI region of the rarity icon, e.g. "very_rare_rarity".
     */
    public String getRarityIconName() {
        // Locale.ENGLISH makes the name the same on every machine; UNKNOWN gives "unknown_rarity".
        return name().toLowerCase(Locale.ENGLISH) + "_rarity";
    }

    /**
     * Ids no constant has give UNKNOWN.
     */
    public static Rarity fromId(int id) {
        for (Rarity rarity : values()) {
            if (rarity.id == id) {
                return rarity;
            }
        }
        return UNKNOWN;
    }

    /**
     * Matches the display name ignoring case; unknown names give UNKNOWN.
     */
    public static Rarity fromName(String name) {
        for (Rarity rarity : values()) {
            // A null name matches nothing, since equalsIgnoreCase is false for null, and gives
            // UNKNOWN.
            if (rarity.displayName.equalsIgnoreCase(name)) {
                return rarity;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
