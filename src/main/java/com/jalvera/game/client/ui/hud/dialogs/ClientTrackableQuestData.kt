/*
 * Pairs a quest key with its tracking descriptions and sorts in descending key order, because
 * compareTo subtracts this key from the other one.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.jalvera.common.quest.QuestTrackingDescriptionData

data class ClientTrackableQuestData(
    val key: Int,
    val descriptions: Map<String, QuestTrackingDescriptionData>,
) : Comparable<ClientTrackableQuestData> {
    override fun compareTo(other: ClientTrackableQuestData): Int {
        return other.key - this.key
    }
}
