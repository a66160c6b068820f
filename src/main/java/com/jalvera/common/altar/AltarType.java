/*
 * Maps altar kinds to a numeric id and a lowercase key; fromId reads a map filled once at enum
 * load, while getAltarType scans the constants.
 */
package com.jalvera.common.altar;

import java.util.HashMap;
import java.util.Map;

public enum AltarType {
    EXP(1, "exp"),
    DROP(2, "drop"),
    FISH_EXP(3, "fish");

    private static final Map<Integer, AltarType> LOOKUP = new HashMap<>();

    static {
        for (AltarType x : values()) {
            LOOKUP.put(x.id, x);
        }
    }

    public final int id;
    public final String type;

    AltarType(int id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Matches ignoring case, so "FISH" gives FISH_EXP; null or unknown keys throw.
     */
    public static AltarType getAltarType(String type) {
        for (AltarType x : values()) {
            if (x.type.equalsIgnoreCase(type)) {
                return x;
            }
        }

        throw new IllegalArgumentException("Cannot find altar with type " + type);
    }

    /**
     * Unknown ids give null, e.g. fromId(4).
     */
    public static AltarType fromId(int id) {
        return LOOKUP.get(id);
    }
}
