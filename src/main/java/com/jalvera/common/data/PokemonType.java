/*
 * Holds the type list and a fixed damage chart, built once when the enum loads, and answers
 * effectiveness lookups and name conversions from it. The chart is indexed by ordinal on both
 * axes.
 */
package com.jalvera.common.data;

import java.util.Locale;

/**
 * Types travel as their ordinal, so the order of the constants must not change. None is "no
 * second type" and Typeless the "any type" entry; neither changes damage.
 */
public enum PokemonType {
    Normal, Fire, Water, Electric, Grass, Ice, Fighting, Poison, Ground, Flying, Psychic, Bug, Rock,
    Ghost, Dragon, Dark, Steel, Fairy, None, Typeless;

    /**
     * Damage multiplier of an attacking type (row) on one defending type (column); 1 unless set.
     */
    private static final float[][] CHART = new float[values().length][values().length];

    static {
        // Every cell starts at 1 so that only the listed matchups need a set call; Java zero-fills
        // new arrays, so without this every unlisted matchup would deal no damage.
        for (float[] row : CHART) {
            java.util.Arrays.fill(row, 1f);
        }
        set(Normal, 0.5f, Rock, Steel);
        set(Normal, 0f, Ghost);
        set(Fire, 2f, Grass, Ice, Bug, Steel);
        set(Fire, 0.5f, Fire, Water, Rock, Dragon);
        set(Water, 2f, Fire, Ground, Rock);
        set(Water, 0.5f, Water, Grass, Dragon);
        set(Electric, 2f, Water, Flying);
        set(Electric, 0.5f, Electric, Grass, Dragon);
        set(Electric, 0f, Ground);
        set(Grass, 2f, Water, Ground, Rock);
        set(Grass, 0.5f, Fire, Grass, Poison, Flying, Bug, Dragon, Steel);
        set(Ice, 2f, Grass, Ground, Flying, Dragon);
        set(Ice, 0.5f, Fire, Water, Ice, Steel);
        set(Fighting, 2f, Normal, Ice, Rock, Dark, Steel);
        set(Fighting, 0.5f, Poison, Flying, Psychic, Bug, Fairy);
        set(Fighting, 0f, Ghost);
        set(Poison, 2f, Grass, Fairy);
        set(Poison, 0.5f, Poison, Ground, Rock, Ghost);
        set(Poison, 0f, Steel);
        set(Ground, 2f, Fire, Electric, Poison, Rock, Steel);
        set(Ground, 0.5f, Grass, Bug);
        set(Ground, 0f, Flying);
        set(Flying, 2f, Grass, Fighting, Bug);
        set(Flying, 0.5f, Electric, Rock, Steel);
        set(Psychic, 2f, Fighting, Poison);
        set(Psychic, 0.5f, Psychic, Steel);
        set(Psychic, 0f, Dark);
        set(Bug, 2f, Grass, Psychic, Dark);
        set(Bug, 0.5f, Fire, Fighting, Poison, Flying, Ghost, Steel, Fairy);
        set(Rock, 2f, Fire, Ice, Flying, Bug);
        set(Rock, 0.5f, Fighting, Ground, Steel);
        set(Ghost, 2f, Psychic, Ghost);
        set(Ghost, 0.5f, Dark);
        set(Ghost, 0f, Normal);
        set(Dragon, 2f, Dragon);
        set(Dragon, 0.5f, Steel);
        set(Dragon, 0f, Fairy);
        set(Dark, 2f, Psychic, Ghost);
        set(Dark, 0.5f, Fighting, Dark, Fairy);
        set(Steel, 2f, Ice, Rock, Fairy);
        set(Steel, 0.5f, Fire, Water, Electric, Steel);
        set(Fairy, 2f, Fighting, Dragon, Dark);
        set(Fairy, 0.5f, Fire, Poison, Steel);
    }

    /**
     * Writes one multiplier into the attacking type's row for each listed defender; a later call
     * for the same pair overwrites an earlier one.
     */
    private static void set(PokemonType attacking, float multiplier, PokemonType... defending) {
        for (PokemonType type : defending) {
            CHART[attacking.ordinal()][type.ordinal()] = multiplier;
        }
    }

    /**
     * The multiplier of an attack of the given type on a Pokemon of the two types, e.g. Ground on
     * Fire/Flying gives 0 and Ice on Grass/Dragon gives 4. A null second type counts as None.
     */
    public static float getEffectiveness(PokemonType attacking, PokemonType defending1, PokemonType defending2) {
        // Each defending type is looked up on its own and the factors multiply, e.g. Fire on
        // Grass/Steel is 2 * 2 = 4 and Water on Water/Ground is 0.5 * 2 = 1.
        float effectiveness = CHART[attacking.ordinal()][defending1.ordinal()];
        if (defending2 != null) {
            // A zero factor zeroes the product whatever the other type gives, e.g. Electric on
            // Water/Ground is 2 * 0 = 0.
            effectiveness *= CHART[attacking.ordinal()][defending2.ordinal()];
        }
        return effectiveness;
    }

    /**
     * Matches the constant name ignoring case, e.g. "fire" gives Fire; unknown text gives null.
     */
    public static PokemonType getValueFromString(String value) {
        // A null value matches nothing, because equalsIgnoreCase returns false for null, so it
        // also gives null.
        for (PokemonType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }

    public String getLowerCaseTypeName() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
