/*
 * Describes a trackable story quest whose per-language text map the loader extends after
 * construction.
 */
package com.jalvera.common.quest

data class TrackableStoryQuest(
        val trackableStoryQuestKey: Int,
        val translatedData: MutableMap<String, QuestTrackingDescriptionData>,
        val initiatedByQuestData: Quest?,
        val endedByQuestData: Quest,
        val forceSend: Boolean,
        val triggerCriteriaType: String? = null,
        val triggerCriteriaParam: String? = null,
) : Comparable<TrackableStoryQuest>{
    /**
     * Sorts in ascending key order: keys 3 and 7 give -4, so 3 comes first.
     */
    override fun compareTo(other: TrackableStoryQuest): Int = (trackableStoryQuestKey - other.trackableStoryQuestKey)
}
