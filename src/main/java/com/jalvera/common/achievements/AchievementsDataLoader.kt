/*
 * Builds the achievement table from a bundled CSV resource, with one row per achievement keyed by
 * its numeric ID. Each row is parsed into typed fields. It is then checked against the rows
 * already loaded for a repeated ID or a repeated trigger combination. An optional item reward is
 * resolved through the injected name-to-item function. Any malformed field or duplicate aborts the
 * whole load with an exception.
 */
package com.jalvera.common.achievements

import com.jalvera.common.data.ItemData
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import com.jalvera.common.events.GameEventType
import com.jalvera.common.statistics.PlayerStatType
import com.jalvera.common.utils.LanguageKeys
import com.jalvera.common.utils.LocaleText
import org.apache.commons.csv.CSVFormat
import java.io.InputStreamReader
import java.text.NumberFormat
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AchievementsDataLoader @Inject constructor(
    private val itemDataByNameFunction: (String) -> ItemData
    ) : MappedDataLoader<Int, AchievementData> {

    /**
     * Reads and parses the whole file on every call, and nothing is cached in this class.
     */
    override fun get(): Map<Int, AchievementData> {
        val playerStatTypeHeader = "Player Stat Type"
        val toReturn = mutableMapOf<Int, AchievementData>()
        // The US locale makes grouped counters parse as expected, so "1,000" becomes 1000.
        val numberFormat = NumberFormat.getNumberInstance(Locale.US)
        // use closes the reader and the stream beneath it, even when parsing throws.
        InputStreamReader(getResourceAsStream("achievements/achievements.csv"), Charsets.UTF_8).use { file ->
            CSVFormat.EXCEL.withFirstRecordAsHeader().parse(file)
                .forEach { record ->
                    val id = record["ID"].toInt()
                    val gameEventType = GameEventType.valueOf(record["Game Event Type"])
                    val playerStatTypeString = record[playerStatTypeHeader]
                    // A blank stat cell means the achievement tracks the event alone, and this is
                    // stored as null.
                    val playerStatType = if (playerStatTypeString.isNotBlank()) PlayerStatType.valueOf(
                        record[playerStatTypeHeader]) else null
                    val counter = numberFormat.parse(record["Counter"]).toInt()
                    // Every row is assigned COLLECTION, because no category column is read.
                    val achievementCategory = AchievementCategory.COLLECTION
                    // Builds one entry per language in LanguageKeys.ALL, read from the column
                    // whose header has that language key in parentheses.
                    val descriptions = LanguageKeys.ALL.associateWith { lang -> LocaleText(lang = lang, text = record["Achievement Description ($lang)"]) }
                    val names = LanguageKeys.ALL.associateWith { lang -> LocaleText(lang = lang, text = record["Achievement Name ($lang)"]) }
                    val achievementIconIdString = record["Achievement Icon ID"]
                    // A blank icon cell falls back to 0, which only prints a warning below.
                    val achievementIconId = if(achievementIconIdString.isBlank()) 0 else achievementIconIdString.toInt()

                    if(achievementIconId == 0) { println("Achievement icon for ${names["en"]} is 0")}

                    // A repeated ID is rejected instead of silently overwriting the earlier row.
                    if(toReturn[id] != null) {
                        throw IllegalStateException("Duplicate id $id")
                    }

                    // Searches linearly over the rows already loaded. No two achievements may
                    // share the same counter, category, event and stat type.
                    val existingEvent = toReturn.values.find {it.counter == counter && it.achievementCategory == achievementCategory && it.gameEventType == gameEventType
                            && it.playerStatType == playerStatType
                    }

                    if(existingEvent != null) {
                        throw IllegalStateException("Duplicated event found with id $id")
                    }

                    // A reward exists only when the item name cell has non-whitespace text. The
                    // quantity is then required and must parse as an integer.
                    val reward = if(record["Item Name"].trim().isNotBlank()) {
                        // Looking up the item by name is left to the injected function.
                        val itemId = itemDataByNameFunction.invoke(record["Item Name"]).itemId
                        val quantity = record["Quantity"].toInt()
                        AchievementReward(itemId, quantity)
                    } else {
                        null
                    }

                    toReturn[id] = AchievementData(id,
                        gameEventType,
                        playerStatType,
                        counter,
                        achievementCategory,
                        names,
                        descriptions,
                        achievementIconId,
                        reward)
            }
        }

        return toReturn
    }
}
