/*
 * Gender filter in which each constant has a display string and a matches test where ALL accepts
 * anything; it can be looked up by string or by ordinal.
 */
package com.jalvera.game.client.entity.player;

public enum Gender {

    MALE("Male") {
        @Override
        public boolean matches(Gender gender) {
            return gender == Gender.MALE;
        }
    },
    FEMALE("Female") {
        @Override
        public boolean matches(Gender gender) {
            return gender == Gender.FEMALE;
        }
    },
    ALL("All") {
        @Override
        public boolean matches(Gender gender) {
            // Accepts any input, null included.
            return true;
        }
    };

    private final String value;

    Gender(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the display string, so "male" gives MALE; an unknown string or
     * null throws.
     */
    public static Gender getValueFromString(String value) {
        for (Gender gender : Gender.values()) {
            if (gender.value.equalsIgnoreCase(value))
                return gender;
        }

        throw new IllegalArgumentException("No value for string " + value);
    }

    public abstract boolean matches(Gender gender);

    /**
     * Same lookup as getValueFromString, but a miss gives ALL.
     */
    public static Gender getOrDefault(String value) {
        for (Gender gender : Gender.values()) {
            if (gender.value.equalsIgnoreCase(value))
                return gender;
        }

        return Gender.ALL;
    }

    /**
     * Ordinals follow declaration order: 0 MALE, 1 FEMALE, 2 ALL; any other id, negative included,
     * gives ALL.
     */
    public static Gender getById(int id) {
        for (Gender gender : Gender.values()) {
            if (gender.ordinal() == id) {
                return gender;
            }
        }
        return Gender.ALL;
    }

    /**
     * No range check, so ids outside 0 to 2 throw ArrayIndexOutOfBoundsException.
     */
    public static Gender fromOrdinal(int gender) {
        return Gender.values()[gender];
    }
}
