/*
 * Builds the list of trackable story quests from CSV files. get first reads the base file, keying
 * each quest by its ID and storing its English text under "en". Only after that pass does it read
 * one translation file per non-English language and add each row's text to the quest already held
 * under the same ID.
 */
package com.jalvera.common.quest

import com.jalvera.common.data.ListDataLoader
import com.jalvera.common.utils.LanguageKeys
import com.jalvera.common.utils.loadCSVWithHeaders
import javax.inject.Singleton
import org.apache.commons.csv.CSVRecord

@Singleton
class QuestTrackingDataLoader : ListDataLoader<TrackableStoryQuest> {
    override fun get(): MutableList<TrackableStoryQuest> {
        // Keyed by ID so translation rows can find their quest, and so a later base row with a
        // repeated ID replaces the earlier one. mutableMapOf keeps insertion order, which becomes
        // the order of the returned list.
        val trackableQuests = mutableMapOf<Int, TrackableStoryQuest>()

        loadCSVWithHeaders("quests/trackable_quests.csv") {
            trackableQuests[it["ID"].toInt()] = TrackableStoryQuest(
                    it["ID"].toInt(),
                    loadDescriptionData(it),
                    if (it["init_quest_id"].isEmpty() && it["init_map_id"].isEmpty() && it["init_npc_id"].isEmpty()) {
                        // A start quest is absent only when all three init columns are blank. A
                        // blank init_quest_id alone still gives a Quest with a null questId, while
                        // a blank map or NPC ID makes toInt throw.
                        null
                    } else {
                        Quest(
                                it["init_quest_id"].ifEmpty { null }?.toInt(),
                                it["init_map_id"].toInt(),
                                it["init_npc_id"].toInt()
                        )
                    },
                    Quest(
                            it["end_quest_id"].toInt(),
                            it["end_map_id"].toInt(),
                            it["end_npc_id"].toInt()
                    ),
                    if (it["force_send_data"].isEmpty()) {
                        // A blank flag means false. Otherwise toBoolean returns true only for
                        // "true" in any letter case, so "1" or "yes" become false.
                        false
                    } else {
                        it["force_send_data"].toBoolean()
                    },
                    it["trigger_criteria_type"].ifEmpty { null },
                    it["trigger_criteria_param"].ifEmpty { null }
            )
        }

        for (language in LanguageKeys.NON_ENGLISH) {
            loadCSVWithHeaders("quests/trackable_quests_$language.csv") {
                // The safe call drops rows whose ID is not in the base file, and a repeated row
                // for the same language overwrites the earlier text.
                trackableQuests[it["ID"].toInt()]?.translatedData?.put(language, QuestTrackingDescriptionData(
                        it["Title"],
                        it["Description"]
                ))
            }
        }

        return trackableQuests.values.toMutableList()
    }

    /**
     * Puts only English in each quest's text map; get adds the other languages later.
     */
    private fun loadDescriptionData(it: CSVRecord): MutableMap<String, QuestTrackingDescriptionData> {
        val toReturn = mutableMapOf<String, QuestTrackingDescriptionData>()
        // English
        toReturn["en"] = QuestTrackingDescriptionData(
                it["Title"],
                it["Description"]
        )
        return toReturn
    }
}
