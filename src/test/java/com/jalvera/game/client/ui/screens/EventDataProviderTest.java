/*
 * Checks EventDataProvider's date rules with fixed dates. It covers the Easter window of seven
 * days on either side of Easter Sunday, for both a late and an early Easter. It also covers the
 * October-only suffix that picks the login background's parallax folder.
 */
package com.jalvera.game.client.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class EventDataProviderTest {

    @Test
    void easterRunsFromTheSundayBeforeToTheSundayAfter() {
        LocalDate easter = LocalDate.of(2025, 4, 20);
        assertTrue(EventDataProvider.isEaster(easter));
        // The window includes both ends: seven days before and seven days after are in, and eight
        // days either way is out.
        assertTrue(EventDataProvider.isEaster(easter.minusDays(7)));
        assertTrue(EventDataProvider.isEaster(easter.plusDays(7)));
        assertFalse(EventDataProvider.isEaster(easter.minusDays(8)));
        assertFalse(EventDataProvider.isEaster(easter.plusDays(8)));
        // The same calendar day in another year is outside that year's Easter.
        assertFalse(EventDataProvider.isEaster(LocalDate.of(2024, 4, 20)));
        // An early Easter, on 23 March 2008.
        assertTrue(EventDataProvider.isEaster(LocalDate.of(2008, 3, 16)));
        // 1 April 2008 is nine days after that Easter, so it falls outside the window.
        assertFalse(EventDataProvider.isEaster(LocalDate.of(2008, 4, 1)));
    }

    @Test
    void onlyHalloweenHasItsOwnLoginBackground() {
        // The first and last days of October both get the suffix, and 1 November does not.
        assertEquals("_halloween", EventDataProvider.getParallaxFolderExtension(LocalDate.of(2025, 10, 1)));
        assertEquals("_halloween", EventDataProvider.getParallaxFolderExtension(LocalDate.of(2025, 10, 31)));
        assertEquals("", EventDataProvider.getParallaxFolderExtension(LocalDate.of(2025, 11, 1)));
        assertEquals("", EventDataProvider.getParallaxFolderExtension(LocalDate.of(2025, 12, 24)));
        // Easter Sunday itself gets no suffix, so Easter leaves the background unchanged.
        assertEquals("", EventDataProvider.getParallaxFolderExtension(LocalDate.of(2025, 4, 20)));
    }
}
