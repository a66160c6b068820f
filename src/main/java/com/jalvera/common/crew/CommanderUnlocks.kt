/*
 * Describes a skill-tree unlock that carries a totalCommanders count with the shared fields,
 * tagged COMMANDER; it always reports enabled.
 */
package com.jalvera.common.crew

data class CommanderUnlocks(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    val totalCommanders: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.COMMANDER
    override val disabled: Boolean
        get() = false
}
