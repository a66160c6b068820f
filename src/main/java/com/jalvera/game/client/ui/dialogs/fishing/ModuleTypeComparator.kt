/*
 * Sorts equipped module entries by ascending type number using compareValues; equal types compare
 * as zero.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.jalvera.game.client.ui.dialogs.fishing.FishingSkillDialog.ModuleDisplayInfo

class ModuleTypeComparator : Comparator<ModuleDisplayInfo> {
    override fun compare(a: ModuleDisplayInfo, b: ModuleDisplayInfo): Int {
        return compareValues(a.moduleType, b.moduleType)
    }
}
