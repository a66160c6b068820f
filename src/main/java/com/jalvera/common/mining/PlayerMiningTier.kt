/*
 * Ranks player mining tiers by id, each with a locale key, looked up by id through the companion.
 */
package com.jalvera.common.mining

enum class PlayerMiningTier(val id: Int, val localeKey: String) {
    PEBBLE_PIDGEY(1,"playerTier.pebblePidgey"),
    BOULDER_BULBASAUR(2,"playerTier.boulderBulbasaur"),
    ORE_ODDISH(3,"playerTier.oreOddish"),
    GEM_GEODUDE(4,"playerTier.gemGeodude"),
    CRYSTAL_ONIX(5,"playerTier.crystalOnix"),
    METEORITE_MEWTWO(6,"playerTier.meteoriteMewtwo"),
    UNKNOWN(-1,"playerTier.unknown")
    ;
    companion object {
        fun getLocaleKey(id: Int) = PlayerMiningTier.entries.firstOrNull { it.id == id }?.localeKey ?: PickaxeType.UNKNOWN.localeKey
        /**
         * Any id other than 1 to 6 returns UNKNOWN, so the result is never null.
         */
        fun get(id: Int) = PlayerMiningTier.entries.firstOrNull { it.id == id } ?: PlayerMiningTier.UNKNOWN
    }
}
