/*
 * Converts a duration in milliseconds into text, either as a long English phrase or as a localized
 * LocaleService.COMMON template chosen by the largest non-zero unit. Leftover milliseconds under a
 * second are dropped by the integer division.
 */
package com.jalvera.game.client.util

import com.jalvera.game.client.ui.dialogs.LocaleService

object TimeUtils {
    fun formatCooldownMillis(millis: Long): String {
        val totalSeconds = millis / 1000
        val days = totalSeconds / 86400
        val hours = (totalSeconds % 86400) / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        val sb = StringBuilder()
        // A unit is printed once it or any larger unit is non-zero, so 3,661,000 ms gives "1
        // hours, 1 minutes and 1 seconds" and 45,000 ms gives "45 seconds".
        if (days > 0) sb.append(days).append(" days, ")
        if (hours > 0 || days > 0) sb.append(hours).append(" hours, ")
        if (minutes > 0 || hours > 0 || days > 0) sb.append(minutes).append(" minutes and ")
        sb.append(seconds).append(" seconds")
        return sb.toString()
    }

    fun formatCooldownCompact(millis: Long): String {
        val totalSeconds = millis / 1000
        val days = totalSeconds / 86400
        val hours = (totalSeconds % 86400) / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        // Only the leading unit and at most two more are passed, so 90,061,000 ms (1 day, 1 hour,
        // 1 minute, 1 second) fills time_format_dhm and the seconds are dropped.
        return when {
            days > 0 -> LocaleService.COMMON.get("time_format_dhm", days, hours, minutes)
            hours > 0 -> LocaleService.COMMON.get("time_format_hms", hours, minutes, seconds)
            minutes > 0 -> LocaleService.COMMON.get("time_format_ms", minutes, seconds)
            else -> LocaleService.COMMON.get("time_format_s", seconds)
        }
    }
}
