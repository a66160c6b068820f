/*
 * Answers whether a date falls in a seasonal event and which login background suffix goes with it.
 * Each public check reads today's device date and passes it to a package-private overload that
 * takes a LocalDate, so the rules can be tested against fixed dates. Halloween and Christmas
 * compare months only, while Easter needs easterSunday's arithmetic.
 */
package com.jalvera.game.client.ui.screens;

import java.time.LocalDate;
import java.time.Month;

/**
 * Tells which seasonal event the calendar is in, from the device's date: Halloween is October,
 * Christmas is December, and Easter runs from the Sunday before Easter Sunday to the Sunday after.
 */
public final class EventDataProvider {

    private EventDataProvider() {
    }

    public static boolean isHalloween() {
        return isHalloween(LocalDate.now());
    }

    public static boolean isChristmas() {
        return isChristmas(LocalDate.now());
    }

    public static boolean isEaster() {
        return isEaster(LocalDate.now());
    }

    /**
     * Suffix of the login background folder: "_halloween" during Halloween, the only event with
     * its own login art, and empty otherwise.
     */
    public static String getParallaxFolderExtension() {
        return getParallaxFolderExtension(LocalDate.now());
    }

    static boolean isHalloween(LocalDate date) {
        return date.getMonth() == Month.OCTOBER;
    }

    static boolean isChristmas(LocalDate date) {
        return date.getMonth() == Month.DECEMBER;
    }

    static boolean isEaster(LocalDate date) {
        LocalDate easterSunday = easterSunday(date.getYear());
        // Both ends are inclusive: with Easter Sunday on 20 April 2025, every day from 13 April to
        // 27 April counts, and 12 and 28 April do not.
        return !date.isBefore(easterSunday.minusDays(7)) && !date.isAfter(easterSunday.plusDays(7));
    }

    static String getParallaxFolderExtension(LocalDate date) {
        return isHalloween(date) ? "_halloween" : "";
    }

    /**
     * Western (Gregorian) Easter Sunday by the anonymous Gregorian computus.
     */
    static LocalDate easterSunday(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        // For 2025: a=11, b=20, c=25, d=5, e=0, f=1, g=6, h=23, i=6, k=1, l=6, m=0, and
        // 23+6+114=143 gives month 143/31=4 and day 143%31+1=20, so 20 April. The month always
        // comes out as 3 or 4, which makes a valid March or April date.
        return LocalDate.of(year, month, day);
    }
}
