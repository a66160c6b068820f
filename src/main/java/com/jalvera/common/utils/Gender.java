/*
 * Models a gender with a display string, parses strings into it, picks a random gender, and
 * decides compatibility through matches, where NONE acts as a wildcard.
 */
package com.jalvera.common.utils;

public enum Gender {

    MALE("Male") {
        @Override
        public boolean matches(Gender other) {
            return other == MALE;
        }
    },
    FEMALE("Female") {
        @Override
        public boolean matches(Gender other) {
            return other == Gender.FEMALE;
        }
    },
    NONE("None") {
        @Override
        public boolean matches(Gender other) {
            return true; // matches either
        }
    };
    private final String value;

    Gender(String value) {
        this.value = value;
    }

    private static final RandomUtils RANDOM_UTILS = new RandomUtils();

    /**
     * Matching is not symmetric: NONE.matches(MALE) is true, but MALE.matches(NONE) is false.
     */
    public abstract boolean matches(Gender other);


    public static Gender getValueFromString(String value) {
        for (Gender gender : values()) {
            if (gender.value.equalsIgnoreCase(value)) {
                return gender;
            }
        }
        throw new IllegalArgumentException("No value for string " + value);
    }

    /**
     * Same case-insensitive search as getValueFromString, but an unknown or null string yields
     * NONE instead of throwing.
     */
    public static Gender getOrDefault(String value) {
        for (Gender gender : values()) {
            if (gender.value.equalsIgnoreCase(value)) {
                return gender;
            }
        }
        return NONE;
    }

    /**
     * Draws 0 or 1 with equal odds, so NONE is never returned.
     */
    public static Gender getRandomGender() {
        return RANDOM_UTILS.nextInt(2) ==  0 ? MALE : FEMALE;
    }
}
