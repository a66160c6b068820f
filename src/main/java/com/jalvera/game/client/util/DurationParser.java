/*
 * Turns a Joda Duration into a whole count plus a unit label for display. The unit is seconds,
 * minutes, hours or days, chosen by how large the duration is.
 */
package com.jalvera.game.client.util;

import org.joda.time.Duration;

public class DurationParser {

    public final long number;
    public final String unit;

    private DurationParser(long number, String unit) {
        this.number = number;
        this.unit = unit;
    }

    /**
     * Thresholds compare absolute values, so negative durations get the same unit and counts
     * truncate. For example, 90 minutes gives "1 hrs" and 3000 minutes (50 hours) gives "2 days".
     */
    public static DurationParser from(Duration duration) {
        if (Math.abs(duration.getStandardMinutes()) == 0) {
            return new DurationParser(duration.getStandardSeconds(), "secs");
        }
        if (Math.abs(duration.getStandardMinutes()) < 60) {
            return new DurationParser(duration.getStandardMinutes(), "mins");
        }
        if (Math.abs(duration.getStandardHours()) < 49) {
            return new DurationParser(duration.getStandardHours(), "hrs");
        }
        return new DurationParser(duration.getStandardDays(), "days");
    }

    /**
     * Also true for a zero count, as with any duration shorter than one second.
     */
    public boolean negative() {
        return number <= 0;
    }

    @Override
    public String toString() {
        return number + " " + unit;
    }
}
