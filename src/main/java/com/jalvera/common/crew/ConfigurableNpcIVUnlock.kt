/*
 * Carries one crew skill-tree unlock's level requirements, cost and description under a fixed
 * branch subtype.
 */
package com.jalvera.common.crew

data class ConfigurableNpcIVUnlock(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_IV_UNLOCK
    /**
     * Constant true for every instance, whatever the constructor values are.
     */
    override val disabled: Boolean
        get() = true
}
