/*
 * Centralizes time handling on Joda-Time in UTC: it converts between epoch millis, DateTime and
 * LocalDate, formats timestamps for display, and measures time left until a moment. The formatting
 * methods first pass millis through fromMillis, so printed text shows UTC fields whatever the
 * server's zone.
 */
package com.jalvera.common.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeProvider {

    public static final DateTimeZone ZONE = DateTimeZone.UTC;

    private static final DateTimeFormatter PBO_FORMATTER;

    private static final DateTimeFormatter PBO_LONG_DATE_FORMATTER;

    static {
        // Medium date and date-time styles from Joda, whose exact text depends on the formatter's
        // locale.
        PBO_FORMATTER = DateTimeFormat.mediumDate();
        PBO_LONG_DATE_FORMATTER = DateTimeFormat.mediumDateTime();
    }

    /**
     * Twelve-hour clock with an AM/PM marker, so 19:45 UTC prints as 07:45 PM.
     */
    private static final DateTimeFormatter PBO_CLIENT_TIME_FORMATTER = DateTimeFormat.forPattern("hh:mm a");

    public static DateTime getLocalDateTimeNow() {
        return DateTime.now(ZONE);
    }

    /**
     * Re-zones the instant to UTC so callers and formatters see UTC fields; the millis value
     * itself is unchanged.
     */
    public static DateTime fromMillis(long millis) {
        DateTime dateTime = Instant.ofEpochMilli(millis).toDateTime();
        return dateTime.withZone(ZONE);
    }

    public static LocalDate fromMillisToDate(long millis) {
        return Instant.ofEpochMilli(millis).toDateTime().toLocalDate();
    }

    /**
     * Takes the start of that day in UTC, so the result is the epoch millis of UTC midnight on
     * that date.
     */
    public static long toMillis(LocalDate date) {
        return date.toDateTimeAtStartOfDay(ZONE).getMillis();
    }

    public static long toMillis(DateTime dateTime) {
        return dateTime.getMillis();
    }

    public static String formatToClientTime(long millis) {
        return PBO_CLIENT_TIME_FORMATTER.print(fromMillis(millis));
    }

    public static String formatToClientDate(long millis) {
        return PBO_FORMATTER.print(fromMillis(millis));
    }

    public static String formatToMediumClientDateTime(long millis) {
        return PBO_LONG_DATE_FORMATTER.print(fromMillis(millis));
    }

    /**
     * Positive while the moment is still ahead, negative once it has passed.
     */
    public static Duration getDurationLeftFromNow(DateTime dateTime) {
        DateTime now = getLocalDateTimeNow();
        return new Duration(now, dateTime);
    }

    public static Duration getDurationLeftFromNow(long dateTime) {
        DateTime now = getLocalDateTimeNow();
        return new Duration(now, fromMillis(dateTime));
    }

    /**
     * Manual check that prints the current UTC time in the three client formats, then parses a
     * fixed sample timestamp and prints its millis.
     */
    public static void main(String[] args) {
        DateTime time = fromMillis(DateTime.now(ZONE).getMillis());
        System.out.println(formatToClientDate(time.getMillis()));
        System.out.println(formatToClientTime(time.getMillis()));
        System.out.println(formatToMediumClientDateTime(time.getMillis()));

        DateTime parse = DateTime.parse("2025-08-17 19:45:33", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
        System.out.println(parse.getMillis());
    }

    public static String now(DateTimeFormatter format) {
        return format.print(DateTime.now(ZONE));
    }

    public static DateTime now() {
        return DateTime.now(ZONE);
    }
}
