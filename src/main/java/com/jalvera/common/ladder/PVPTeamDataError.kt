/*
 * Lists the errors from saving PvP teams, each with a numeric id and a locale key; byId maps an id
 * back to its entry and returns UNKNOWN for unmatched ids instead of throwing.
 */
package com.jalvera.common.ladder

enum class PVPTeamDataError(val id: Int, val localeKey: String) {
    INVALID_PVP_TEAM(0, "invalid_pvp_team"),
    EDIT_PVP_TEAM_FAIL(1, "pvp_team_edit_failure"),
    SAVE_PVP_TEAM_FAIL(2, "pvp_team_save_failure"),
    DELETE_PVP_TEAM_FAIL(3, "pvp_team_delete_failure"),
    TEAM_NAME_TOO_LONG(4, "too_long_pvp_team_name"),
    POKEMON_NOT_AVAILABLE(5, "unavailable_pokemon"),
    INVALID_BATTLE_TIER(6, "invalid_battle_tier"),
    INVALID_PVP_TEAM_SIZE(7, "invalid_pvp_team_size"),
    REPEATING_TEAM_NAME_AND_BATTLE_TIER(8, "repeating_pvp_team_name"),
    MAX_TEAM_SIZE_REACHED(9, "max_team_size_reached"),
    TEAM_NAME_EMPTY(10, "empty_pvp_team_name"),
    UNKNOWN(-1, "unknown");

    companion object {
        /**
         * This map is built once from entries; ids must stay unique, because associateBy keeps
         * only the last entry for each id.
         */
        private val lookup = entries.associateBy(PVPTeamDataError::id)

        fun byId(id: Int): PVPTeamDataError {
            return lookup[id] ?: UNKNOWN
        }
    }
}
