/*
 * An Unlock entry whose branch subtype is fixed to CREW_LOGO_UNLOCKS and which always reports
 * itself as disabled, whatever its other values.
 */
package com.jalvera.common.crew

data class CrewLogoUnlocks(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CREW_LOGO_UNLOCKS

    override val disabled: Boolean
        get() = true
}
