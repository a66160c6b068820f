/*
 * Describes a skill-tree unlock that carries an ev amount with the shared fields, tagged
 * CW_BOSS_EV_UNLOCK and never disabled.
 */
package com.jalvera.common.crew

data class CWBossEVUnlock(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    val ev: Int,
    override val description: Description
) : Unlock {
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CW_BOSS_EV_UNLOCK
    override val disabled: Boolean
        get() = false
}
