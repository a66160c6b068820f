/*
 * Holds one game pass season's two pass ids, its start and end dates and its name. Its methods
 * measure the season against the current time given by DateTimeProvider.
 */
package com.jalvera.common.pass

import com.jalvera.common.utils.DateTimeProvider
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.LocalDate
import org.joda.time.Minutes

data class CurrentGamePassSeasonData(val basicPassId: Int, val premiumPassId: Int, val seasonStart: LocalDate, val seasonEnd: LocalDate, val seasonName: String) {

    fun isActive(): Boolean{
        val today = DateTimeProvider.getLocalDateTimeNow().toLocalDate()
        // Widening each bound by one day makes the check inclusive. A season ending on the 31st is
        // still active on the 31st and inactive from the 1st.
        return seasonStart.minusDays(1).isBefore(today) && seasonEnd.plusDays(1).isAfter(today)
    }

    fun getDaysLeftBeforeEnd(): Int{
        val today = DateTimeProvider.getLocalDateTimeNow().toLocalDate()
        // Counts whole days from today to seasonEnd. This gives 0 on the last day and a negative
        // number once the season is over.
        return Days.daysBetween(today, seasonEnd).days
    }

    fun getHoursLeftBeforeEnd(): Int{
        val now = DateTimeProvider.getLocalDateTimeNow()
        // The end is taken as the start of the day after seasonEnd in UTC, the same cut-off
        // isActive uses.
        return Hours.hoursBetween(now, seasonEnd.plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC)).hours
    }

    fun getMinutesLeftBeforeEnd(): Int{
        val now = DateTimeProvider.getLocalDateTimeNow()
        return Minutes.minutesBetween(now, seasonEnd.plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC)).minutes
    }

}
