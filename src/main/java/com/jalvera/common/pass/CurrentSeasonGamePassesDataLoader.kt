/*
 * Reads the current season's pass ids, dates and name from a bundled properties file. Each call to
 * get reads the file again and builds a new CurrentGamePassSeasonData.
 */
package com.jalvera.common.pass

import com.jalvera.common.data.getResourceAsStream
import java.io.InputStreamReader
import java.util.Properties
import javax.inject.Inject
import javax.inject.Singleton
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import kotlin.text.Charsets

@Singleton
class CurrentSeasonGamePassesDataLoader @Inject constructor() {
    fun get(): CurrentGamePassSeasonData {
        return getResourceAsStream("pass/current_season.properties").use {
            val properties = Properties().apply{
                // Reading through a UTF-8 reader lets the season name hold non-ASCII text.
                // Properties.load on a raw stream would decode it as ISO-8859-1.
                load(InputStreamReader(it, Charsets.UTF_8))
            }

            // Dates are written day first, then month, then a four-digit year, separated by
            // dashes.
            val formatter = DateTimeFormat.forPattern("dd-MM-YYYY")

            // If a key is missing, getProperty returns null and the conversion throws, so every
            // key must be present.
            val basicPassId = properties.getProperty("free_pass_id").toInt()
            val premiumPassId = properties.getProperty("premium_pass_id").toInt()
            val start = LocalDate.parse(properties.getProperty("start"), formatter)
            val end = LocalDate.parse(properties.getProperty("end"), formatter)
            val name = properties.getProperty("season_name")

            CurrentGamePassSeasonData(basicPassId, premiumPassId, start, end, name)
        }
    }
}
