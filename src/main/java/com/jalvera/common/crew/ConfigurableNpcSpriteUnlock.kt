/*
 * Records a crew skill-tree unlock's level requirements, cost and description; its branch subtype
 * and disabled flag never vary.
 */
package com.jalvera.common.crew

/**
 * Equality and copy cover only the five constructor values.
 */
data class ConfigurableNpcSpriteUnlock(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_SPRITE_UNLOCK
    override val disabled: Boolean
        get() = true
}
