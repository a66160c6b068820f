/*
 * Indexes mood packs by pack id and, for packs that carry an item id, also by item id.
 */
package com.jalvera.game.client.ui.dialogs.mood

class MoodDataWrapper(val moodConfigByPackId: Map<Int, MoodPackData>) {
    val premiumMoodsByItemId = moodConfigByPackId.mapNotNull { mapEntry -> mapEntry.value.itemId?.let { itemId -> itemId to mapEntry.value } }.toMap()
}
