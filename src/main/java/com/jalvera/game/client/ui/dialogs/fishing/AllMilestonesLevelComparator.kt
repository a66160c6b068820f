/*
 * Sorts milestone entries by ascending level with compareValues, so lower levels come first and
 * equal levels compare as zero.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.FishingMilestonesCacheMessage.MilestoneData

class AllMilestonesLevelComparator : Comparator<MilestoneData> {
    override fun compare(a: MilestoneData, b: MilestoneData): Int {
        return compareValues(a.level, b.level)
    }
}
