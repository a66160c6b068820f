/*
 * Stores one immutable difficulty choice for each of four regions. Sinnoh and Hoenn default to
 * EASY, and Jvaloh and Kanto default to MEDIUM. Reads go through a when over the region, and
 * updates return a modified copy, so a shared instance never changes. The companion supplies the
 * default instance and stateless checks on regions and difficulties.
 */
package com.jalvera.common.region

import com.jalvera.common.npc.CommonSelectableOption

data class RegionDifficultySettings(
	val sinnohDifficulty: CommonSelectableOption = CommonSelectableOption.EASY,
	val jvalohDifficulty: CommonSelectableOption = CommonSelectableOption.MEDIUM,
	val hoennDifficulty: CommonSelectableOption = CommonSelectableOption.EASY,
	val kantoDifficulty: CommonSelectableOption = CommonSelectableOption.MEDIUM
) {
	/**
	 * Looks up the matching field, so HOENN on a default instance gives EASY.
	 */
	fun getDifficultyForRegion(region: PBORegion): CommonSelectableOption {
		return when (region) {
			PBORegion.SINNOH -> sinnohDifficulty
			PBORegion.JVALOH -> jvalohDifficulty
			PBORegion.HOENN -> hoennDifficulty
			PBORegion.KANTO -> kantoDifficulty
			else -> CommonSelectableOption.MEDIUM // Default for unsupported regions
		}
	}

	/**
	 * Builds the result with copy, replacing only one field; for example, updateDifficulty(KANTO,
	 * HARD) keeps the other three fields and leaves the receiver as it was.
	 */
	fun updateDifficulty(region: PBORegion, difficulty: CommonSelectableOption): RegionDifficultySettings {
		return when (region) {
			PBORegion.SINNOH -> copy(sinnohDifficulty = difficulty)
			PBORegion.JVALOH -> copy(jvalohDifficulty = difficulty)
			PBORegion.HOENN -> copy(hoennDifficulty = difficulty)
			PBORegion.KANTO -> copy(kantoDifficulty = difficulty)
			else -> this // Ignore unsupported regions
		}
	}

	companion object {
		fun getDefault(): RegionDifficultySettings {
			return RegionDifficultySettings() // Uses default values from constructor
		}

		/**
		 * The getter builds a new list on each access and names the same four regions that the
		 * when branches above handle.
		 */
		val supportedRegions: List<PBORegion>
			get() = listOf(
				PBORegion.SINNOH,
				PBORegion.JVALOH,
				PBORegion.HOENN,
				PBORegion.KANTO
			)

		fun isRegionSupported(region: PBORegion): Boolean {
			return region in supportedRegions
		}
		/**
		 * Returns true only for KANTO, but updateDifficulty does not consult this check and
		 * replaces the field for any of the four regions.
		 */
		fun isRegionDifficultyChangeable(region: PBORegion): Boolean {
			return when (region) {
				PBORegion.KANTO -> true
				else -> false
			}
		}
		/**
		 * Any CommonSelectableOption outside these four values yields false.
		 */
		fun isValidDifficulty(difficulty: CommonSelectableOption): Boolean {
			return when (difficulty) {
				CommonSelectableOption.EASY,
				CommonSelectableOption.MEDIUM,
				CommonSelectableOption.HARD,
				CommonSelectableOption.HARDCORE -> true
				else -> false
			}
		}
	}
}
