/*
 * Names the reasons an ore radar scan can fail, pairing each id with a locale key.
 */
package com.jalvera.common.mining

enum class OreRadarScanFailureCode(val id: Int, val localeKey: String) {
    ORE_RADAR_NOT_IN_BAG(1,"ore_radar_not_in_bag"),
    NO_ORES_FOUND_IN_RANGE(2,"no_ores_found_in_range"),
    NOT_A_MINING_MAP(3,"invalid_mining_map"),
    MINER_LEVEL_NOT_ENOUGH(4,"miner_level_not_enough"),
    UNMINED_ORES_LEFT(5,"unmined_rocks_on_map"),
    COOLDOWN(6,"in_cooldown_mode"),
    UNKNOWN(-1,"unknown")
    ;
    companion object {
        fun get(id: Int) = OreRadarScanFailureCode.entries.firstOrNull { it.id == id } ?: UNKNOWN
        /**
         * An unmatched id, e.g. 7, yields UNKNOWN's key "unknown" instead of null.
         */
        fun getLocaleKey(id: Int) = OreRadarScanFailureCode.entries.firstOrNull { it.id == id }?.localeKey ?: UNKNOWN.localeKey
    }
}
