/*
 * Reads the fishing milestones CSV resource and groups its rows by level into a map of milestone
 * lists. Each row gets reward names and descriptions for every language in LanguageKeys.ALL. get()
 * parses the file again on each call and keeps nothing between calls. The first record is the
 * header, so each column is looked up by its name and not by its position.
 */
package com.jalvera.common.fishing

import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import com.jalvera.common.utils.LanguageKeys
import com.jalvera.common.utils.LocaleText
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.commons.csv.CSVFormat

/**
 * Fishing milestones data loader with localization support
 * Loads milestones per level, with localized reward names and descriptions
 */
@Singleton
class FishingMilestonesDataLoader @Inject constructor() : MappedDataLoader<Int, List<FishingMilestoneData>> {
    override fun get(): Map<Int, List<FishingMilestoneData>> {
        val toReturn = HashMap<Int, MutableList<FishingMilestoneData>>()
        
        // use closes the reader even when parsing or number conversion throws partway through.
        InputStreamReader(getResourceAsStream("fishing/fishing_milestones.csv"), Charsets.UTF_8).use { reader ->
            val records = CSVFormat.EXCEL.withFirstRecordAsHeader()
                .withSkipHeaderRecord()
                .parse(reader)
                
            for (record in records) {
                // toInt throws on a blank or non-numeric Level cell, and that throw ends the whole
                // load.
                val level = record.get("Level").toInt()
                // Column names are built from the uppercased language key. The ?: "" gives
                // descriptions an empty-string fallback for a null lookup, but reward names have
                // no such fallback.
                val data = FishingMilestoneData(
                    level = level,
                    rewardNames = LanguageKeys.ALL.associate { Pair(
                        it,
                        LocaleText(it, record["Reward_${it.uppercase()}"])
                    ) },
                    descriptions = LanguageKeys.ALL.associate { Pair(
                        it,
                        LocaleText(it, record["Description_${it.uppercase()}"] ?: "")
                    ) }
                )
                
                // Rows that share a level add to one list in file order, so two rows with Level 5
                // give map[5] a size of 2.
                toReturn.getOrPut(level) { mutableListOf() }.add(data)
            }
        }
        
        return toReturn
    }
}
