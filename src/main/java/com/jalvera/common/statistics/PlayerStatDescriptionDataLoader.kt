/*
 * Reads the bundled player stat CSV into a map from stat id to that stat's name and its English
 * and Portuguese descriptions, with one entry per row. Each row is checked against the
 * PlayerStatType enum before it is stored, and any mismatch throws and aborts the whole load.
 */
package com.jalvera.common.statistics

import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import com.jalvera.common.utils.LocaleText

import java.io.InputStreamReader

import javax.inject.Inject
import javax.inject.Singleton

import org.apache.commons.csv.CSVFormat

@Singleton
class PlayerStatDescriptionDataLoader @Inject constructor() :
    MappedDataLoader<Int, PlayerStatDescriptionData> {

    override fun get(): Map<Int, PlayerStatDescriptionData> {
        val toReturn = mutableMapOf<Int, PlayerStatDescriptionData>()

        InputStreamReader(getResourceAsStream("statistics/player_stat_type_data.csv"))
            .use { reader ->
                CSVFormat.EXCEL.withFirstRecordAsHeader().parse(reader).forEach { record ->
                    val id = record.get("ID").toInt()
                    val playerStatType = PlayerStatType.valueOf(record.get("Server Type"))
                    // The ID column must equal the enum's own id so that the map key agrees with
                    // PlayerStatType.from; a row with Server Type SHINY_CATCHING and ID 4 throws
                    // here.
                    if (playerStatType.id != id) {
                        error("IDs on csv doesn't match id for $playerStatType")
                    }

                    // Rows for untracked types such as BADGES_RECEIVED are rejected.
                    if (!playerStatType.shouldTrack) {
                        error("File has non trackable stat type $playerStatType")
                    }

                    val name = record.get("Name").toString()
                    val descEn = record.get("Description (en)").toString()
                    val descPt = record.get("Description (pt)").toString()
                    // A repeated ID silently replaces the earlier row's entry.
                    toReturn[id] = PlayerStatDescriptionData(
                        playerStatType = playerStatType,
                        name = name,
                        descriptions = mapOf(
                            "en" to LocaleText("en", descEn),
                            "pt" to LocaleText("pt", descPt),
                        ),
                    )
                }
            }

        return toReturn
    }
}
