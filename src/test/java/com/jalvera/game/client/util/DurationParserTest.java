/*
 * Checks which unit DurationParser.from picks and how it truncates the count, and which durations
 * count as negative.
 */
package com.jalvera.game.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

class DurationParserTest {

    @Test
    void picksTheLargestReadableUnitAndTruncates() {
        assertEquals("45 secs", DurationParser.from(Duration.standardSeconds(45)).toString());
        assertEquals("59 mins", DurationParser.from(Duration.standardMinutes(59)).toString());
        // 90 minutes is 1.5 hours, cut to 1, and the plural "hrs" is kept even for 1.
        assertEquals("1 hrs", DurationParser.from(Duration.standardMinutes(90)).toString());
        assertEquals("48 hrs", DurationParser.from(Duration.standardHours(48)).toString());
        // 48 hours still shows in hours, while 49 hours switches to days: 49 / 24 = 2.04, cut to
        // 2.
        assertEquals("2 days", DurationParser.from(Duration.standardHours(49)).toString());
    }

    @Test
    void anExpiredTimerIsNegative() {
        // Half a second already counts as negative, while a full second does not.
        assertTrue(DurationParser.from(Duration.millis(500)).negative());
        assertTrue(DurationParser.from(Duration.standardMinutes(-5)).negative());
        assertFalse(DurationParser.from(Duration.standardSeconds(1)).negative());
    }
}
