/*
 * Splits the UTC clock into DAY and NIGHT windows, with ALL as a catch-all, and parses the text
 * labels used for these values.
 */
package com.jalvera.common.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public enum TimeOfDay {

    DAY("Daytime") {
        @Override
        public boolean isCurrent() {
            DateTime now = DateTime.now(DateTimeZone.UTC);
            // DAY covers UTC hours 6 to 11 and 18 to 23, so 19:00 counts as day; NIGHT holds the
            // remaining hours.
            return (now.getHourOfDay() >= 6 && now.getHourOfDay() < 12) || (now.getHourOfDay() >= 18 && now.getHourOfDay() <= 23);
        }
        ;
    },
    NIGHT("Nighttime") {
        @Override
        public boolean isCurrent() {
            DateTime now = DateTime.now(DateTimeZone.UTC);
            return (now.getHourOfDay() >= 12 && now.getHourOfDay() < 18) || (now.getHourOfDay() >= 0 && now.getHourOfDay() < 6);
        };
    },
    ALL("") {
        @Override
        public boolean isCurrent() {
            return true;
        }
    };
    private final String value;

    TimeOfDay(String value) {
        this.value = value;
    }

    public abstract boolean isCurrent();

    /**
     * Case-insensitive label match; an empty string selects ALL, and an unknown label throws.
     */
    public static TimeOfDay getValueFromString(String value) {
        for (TimeOfDay timeOfDay : values()) {
            if (timeOfDay.value.equalsIgnoreCase(value)) return timeOfDay;
        }
        throw new IllegalArgumentException("Cannot locate time of day with value " + value);
    }

    /**
     * Only DAY is tested, so ALL is never returned and every hour outside DAY, e.g. 13:00, gives
     * NIGHT.
     */
    public static TimeOfDay getCurrentTimeOfDay() {
        return DAY.isCurrent() ? DAY : NIGHT;
    }
}
