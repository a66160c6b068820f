/*
 * Lists mining sites, each with an id, a locale key and the level needed to enter, with lookups by
 * id or by enum name.
 */
package com.jalvera.common.mining

enum class MiningSiteType(val siteId: Int, val localeKey: String, val levelRequiredToAccess: Int) {
    FOUNDATIONAL(1, "mining.foundational",0),
    PROSPECTOR_PIT(2, "mining.prospector_pit", 20),
    ADEPT_ABYSS(3, "mining.adept_abyss", 40),
    MASTERY_MINE(4, "mining.mastery_mine", 60),
    RAINBOW_RAVINE(5,"mining.rainbow_ravine",80),
    UNKNOWN(-1, "mining.unknown",0),
    ;
    companion object {
        fun fromSiteId(id: Int) = MiningSiteType.entries.firstOrNull { it.siteId == id } ?: UNKNOWN
        /**
         * The name must equal an entry name ignoring case, e.g. "rainbow_ravine" gives
         * RAINBOW_RAVINE; any other string makes !! throw.
         */
        fun fromName(siteName: String) = MiningSiteType.entries.find { it.name.equals(siteName, ignoreCase = true) }!!
    }
}
