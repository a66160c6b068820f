package com.jalvera.game.client.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class EventDataProviderTest {

    @Test
    void halloweenIsTheWholeOfOctober() {
        assertTrue(EventDataProvider.isHalloween(LocalDate.of(2025, 10, 1)));
        assertTrue(EventDataProvider.isHalloween(LocalDate.of(2025, 10, 31)));
        assertFalse(EventDataProvider.isHalloween(LocalDate.of(2025, 9, 30)));
        assertFalse(EventDataProvider.isHalloween(LocalDate.of(2025, 11, 1)));
    }

    @Test
    void christmasIsTheWholeOfDecember() {
        assertTrue(EventDataProvider.isChristmas(LocalDate.of(2025, 12, 1)));
        assertTrue(EventDataProvider.isChristmas(LocalDate.of(2025, 12, 31)));
        assertFalse(EventDataProvider.isChristmas(LocalDate.of(2025, 11, 30)));
        assertFalse(EventDataProvider.isChristmas(LocalDate.of(2026, 1, 1)));
    }

    @Test
    void easterSundayFollowsTheGregorianCalendar() {
        assertEquals(LocalDate.of(2008, 3, 23), EventDataProvider.easterSunday(2008));
        assertEquals(LocalDate.of(2019, 4, 21), EventDataProvider.easterSunday(2019));
        assertEquals(LocalDate.of(2024, 3, 31), EventDataProvider.easterSunday(2024));
        assertEquals(LocalDate.of(2025, 4, 20), EventDataProvider.easterSunday(2025));
        assertEquals(LocalDate.of(2038, 4, 25), EventDataProvider.easterSunday(2038));
    }

    @Test
    void easterRunsFromTheSundayBeforeToTheSundayAfter() {
        LocalDate easter = LocalDate.of(2025, 4, 20);
        assertTrue(EventDataProvider.isEaster(easter));
        assertTrue(EventDataProvider.isEaster(easter.minusDays(7)));
        assertTrue(EventDataProvider.isEaster(easter.plusDays(7)));
        assertFalse(EventDataProvider.isEaster(easter.minusDays(8)));
        assertFalse(EventDataProvider.isEaster(easter.plusDays(8)));
        // The same calendar day in another year is outside that year's Easter.
        assertFalse(EventDataProvider.isEaster(LocalDate.of(2024, 4, 20)));
    }

    @Test
    void onlyHalloweenHasItsOwnLoginBackground() {
        assertEquals("_halloween", EventDataProvider.getParallaxFolderExtension(LocalDate.of(2025, 10, 15)));
        assertEquals("", EventDataProvider.getParallaxFolderExtension(LocalDate.of(2025, 12, 24)));
        assertEquals("", EventDataProvider.getParallaxFolderExtension(LocalDate.of(2025, 4, 20)));
    }
}
