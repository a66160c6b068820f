/*
 * Stores a crew skill-tree unlock's requirements, cost and description; the subtype and disabled
 * flag are fixed getters, not constructor data.
 */
package com.jalvera.common.crew

data class ConfigurableNpcNatureUnlock(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_NATURE_UNLOCK
    /**
     * Always true here.
     */
    override val disabled: Boolean
        get() = true
}
