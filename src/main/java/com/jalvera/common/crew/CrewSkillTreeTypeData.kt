/*
 * Common sealed type for per-branch tree data, naming the branch each instance describes.
 */
package com.jalvera.common.crew

sealed interface CrewSkillTreeTypeData {
    val crewSkillTreeBranch: CrewSkillTreeBranch
}
