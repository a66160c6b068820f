/*
 * Groups the special-branch crew skill unlocks: war teleport, healer and logo unlocks, plus
 * separate slot-unlock lists for Pokémon, cash and item storage.
 */
package com.jalvera.common.crew

data class SpecialUnlocks(
  val crewWarsTeleportUnlocks: CrewWarTeleportUnlocks,
  val crewWarsHealerUnlocks: CrewWarHealerUnlocks,
  val crewLogoUnlocks: CrewLogoUnlocks,
  val pokemonStorageSlotsUnlocks: List<BaseStorageUnlocks.PokemonStorageSlotsUnlocks>,
  val cashStorageSlotsUnlocks: List<BaseStorageUnlocks.CashStorageSlotsUnlocks>,
  val itemStorageSlotsUnlocks: List<BaseStorageUnlocks.ItemStorageSlotsUnlocks>
) : CrewSkillTreeTypeData {
  /**
   * This is a getter, not a stored field, so every instance reports SPECIAL.
   */
  override val crewSkillTreeBranch: CrewSkillTreeBranch
    get() = CrewSkillTreeBranch.SPECIAL
}
