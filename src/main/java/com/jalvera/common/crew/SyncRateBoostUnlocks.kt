package com.jalvera.common.crew

/**
 * Represents a specific unlock for the sync rate boost crew skill line.
 */
data class SyncRateBoostUnlocks(
  override val levelRequired: Int,
  override val unlockLevel: Int,
  override val dependsOnPrevious: Boolean,
  override val cost: Int,
  val totalSyncRateIncrease: Int,
  override val description: Description
) : Unlock {
  /**
   * Sync rate boost unlocks are never disabled. totalSyncRateIncrease is the cumulative increase,
   * not the step from the previous unlock.
   */
  override val disabled: Boolean
    get() = false

  override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
    get() = CrewSkillTreeBranchSubtype.SYNC_RATE_BOOST
}
