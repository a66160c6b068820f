/*
 * Groups the roster and commander unlock lists under the MANAGEMENT branch.
 */
package com.jalvera.common.crew

data class ManagementUnlocks(
    val rosterUnlocks: List<RosterUnlocks>,
    val commanderUnlocks: List<CommanderUnlocks>,
) : CrewSkillTreeTypeData {
    override val crewSkillTreeBranch: CrewSkillTreeBranch
        get() = CrewSkillTreeBranch.MANAGEMENT
}
