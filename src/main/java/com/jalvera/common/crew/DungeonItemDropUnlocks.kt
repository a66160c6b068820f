/*
 * An unlock entry that carries a dungeon item drop boost value and is tied to a fixed branch
 * subtype.
 */
package com.jalvera.common.crew

data class DungeonItemDropUnlocks(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    val dungeonItemDropBoost: Double,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.DUNGEON_ITEM_DROP_BOOST
    /**
     * Always reports disabled, whatever the constructor values.
     */
    override val disabled: Boolean
        get() = true
}
