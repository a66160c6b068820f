/*
 * Describes a skill-tree unlock with only the shared fields, tagged CONFIGURABLE_NPC_AI_UNLOCK,
 * whose disabled getter returns true whatever it is built with.
 */
package com.jalvera.common.crew

data class ConfigurableNpcAIUnlock(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_AI_UNLOCK
    override val disabled: Boolean
        get() = true
}
