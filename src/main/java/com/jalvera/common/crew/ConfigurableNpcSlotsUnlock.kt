/*
 * A crew skill-tree unlock that adds two configurable-NPC slot counts to the shared Unlock fields;
 * its subtype and disabled state are constant.
 */
package com.jalvera.common.crew

data class ConfigurableNpcSlotsUnlock(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    val totalNpcIncrease: Int,
    val maxAllowedConfigurableNpc: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_SLOT
    /**
     * Reported true whatever totalNpcIncrease or maxAllowedConfigurableNpc hold.
     */
    override val disabled: Boolean
        get() = true
}
