/*
 * Lists paper doll slots, each with a numeric id and a flag for whether it can be removed.
 * get(int) maps an id back to its constant by linear search and throws IllegalArgumentException
 * for an id with no constant, such as 12.
 */
package com.jalvera.common.data;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Ids do not follow declaration order (BEARD is 8 but comes before SHOE at 7), so ordinal() and
 * getId() are not interchangeable.
 */
public enum PaperDollType implements Comparator<PaperDollType> {
    HAIR(0, true), CAP(1, true), GLASSES(2, true), GLOVES(3, true),
    PANTS(4, false), SHIRT(5, false), JACKET(6, true),
    BEARD(8, true), SHOE(7, true),

    WINGS(9, true), TAIL(11, true), BEAK(10, true);

    private final int id;
    private final boolean removable;
    private final String readableName;

    PaperDollType(int id, boolean removable) {
        this.id = id;
        this.removable = removable;
        // toString returns this value, e.g. HAIR becomes "Hair".
        this.readableName = StringUtils.capitalize(name().toLowerCase(Locale.ENGLISH));
    }

    public static PaperDollType get(int id) {
        for (PaperDollType paperDollType : PaperDollType.values()) {
            if (paperDollType.id == id) {
                return paperDollType;
            }
        }

        throw new IllegalArgumentException("Could not locate paper doll with id " + id);
    }

    public boolean isRemovable() {
        return removable;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return readableName;
    }

    @Override
    public int compare(PaperDollType o1, PaperDollType o2) {
        // Orders by declaration order, not by id; main's sorted() uses the enum's natural order,
        // which is also declaration order.
        return o1.ordinal() - o2.ordinal();
    }

    public static void main(String[] args) {
        Arrays.stream(PaperDollType.values()).sorted().forEach(System.out::println);
    }
}
