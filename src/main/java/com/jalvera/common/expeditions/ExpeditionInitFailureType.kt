/*
 * Lists the reasons an expedition can fail to start, each with a numeric id and a locale key, and
 * maps an id back to its entry.
 */
package com.jalvera.common.expeditions

enum class ExpeditionInitFailureType(val id: Int, val localeKey: String) {
    ATLAS_ITEM_MISSING(0x01, "atlas_missing"),
    INVALID_MAP(0x02, "invalid_map"),
    INVALID_EXPEDITION(0x04, "invalid_expedition"),
    MAP_ITEM_MISSING(0x05, "map_item_missing"),
    PARTY_MEMBER_DATA_CHANGED(0x06, "party_member_data_changed"),
    PARTY_DOES_NOT_EXIST(0x07, "party_does_not_exist"),
    NOT_ALL_PLAYERS_READY(0x08, "not_all_players_ready"),
    UNKNOWN(-0x01, "unknown"),
    ;

    companion object {
        private val lookup: Map<Int, ExpeditionInitFailureType> = entries.associateBy { it.id }
        
        /**
         * Any id missing from the table, such as 3, resolves to UNKNOWN rather than null.
         */
        fun get(id: Int): ExpeditionInitFailureType {
            return lookup[id] ?: UNKNOWN;
        }
    }
}
