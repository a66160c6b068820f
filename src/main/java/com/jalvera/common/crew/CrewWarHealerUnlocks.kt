/*
 * One crew war healer unlock step read from tree data; its subtype is fixed and it is never
 * disabled, whatever the data holds.
 */
package com.jalvera.common.crew

data class CrewWarHealerUnlocks(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CREW_WAR_HEALER_UNLOCKS

    override val disabled: Boolean
        get() = false
}
