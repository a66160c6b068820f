/*
 * Describes one roster unlock in the crew skill tree, carrying the total space it grants along
 * with the shared Unlock fields.
 */
package com.jalvera.common.crew

data class RosterUnlocks(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    val totalSpace: Int,
    override val description: Description
) : Unlock {
    /**
     * Constant getters: this unlock is never disabled.
     */
    override val disabled: Boolean
        get() = false

    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.ROSTER
}
