/*
 * Shared fields of every crew skill unlock; being sealed, implementers must share this package.
 */
package com.jalvera.common.crew

sealed interface Unlock {
  val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
  val levelRequired: Int
  val unlockLevel: Int
  val dependsOnPrevious: Boolean
  val cost: Int
  val description: Description
  val disabled: Boolean
}
