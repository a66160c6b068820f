/*
 * An unlock entry that carries a total exp increase and is tied to the WILD_EXP subtype.
 */
package com.jalvera.common.crew

data class ExpUnlocks(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    val totalExpIncrease: Double,
    override val description: Description,
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.WILD_EXP
    /**
     * Always enabled, because this is a getter rather than stored state.
     */
    override val disabled: Boolean
        get() = false
}
