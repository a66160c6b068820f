/*
 * Groups the exp, dungeon item drop and sync rate boost unlock lists under the PVE branch.
 */
package com.jalvera.common.crew

data class PVEUnlocks(
    val expUnlocks: List<ExpUnlocks>,
    val dungeonItemDropUnlocks: List<DungeonItemDropUnlocks>,
    val syncRateBoostUnlocks: List<SyncRateBoostUnlocks>,
) : CrewSkillTreeTypeData {
    override val crewSkillTreeBranch: CrewSkillTreeBranch
        get() = CrewSkillTreeBranch.PVE
}
