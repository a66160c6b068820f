/*
 * Lists the reasons a crew action can fail, each pairing a numeric id with a locale key for its
 * message text. An id is turned back into an entry through byId. byId reads a map built once from
 * all entries and falls back to UNKNOWN for any id not listed.
 */
package com.jalvera.common.crew

enum class CrewActionFailureType(val id: Int, val localeKey: String) {
    NOT_ENOUGH_BADGES(0, "not_enough_badges"),
    CREW_NAME_FORMAT(1, "illegal_format"),
    NAME_EXISTS(3, "name_exists"),
    UNKNOWN_SERVER_ERROR(4, "server_error"),
    NOT_ENOUGH_CASH(5, "not_enough_cash"),
    MEMBER_OF_ANOTHER_CREW(6, "member_of_another_crew"),
    CREW_DOES_NOT_EXIST(7, "crew_does_not_exist"),
    NOT_A_MEMBER_OF_ANY_CREW(8, "not_a_member_of_any_crew"),
    LEADER_CANNOT_LEAVE_CREW(9, "leader_cannot_leave_crew"),
    CANNOT_KICK_SELF(10, "cannot_kick_self"),
    MEMBER_DOES_NOT_EXIST(11, "member_does_not_exist"),
    NOT_ENOUGH_PERMISSIONS(12, "not_enough_permissions"),
    ALREADY_A_LEADER(13, "already_a_leader"),
    NOT_THE_LEADER_OF_CREW(14, "not_the_leader_of_the_crew"),
    LEADER_CANNOT_BE_GENERAL(15, "leader_cannot_be_general"),
    ALREADY_A_GENERAL(16, "already_a_general"),
    GENERAL_LIMIT_REACHED(17, "general_limit_reached"),
    CANNOT_REMOVE_SELF_AS_GENERAL(18, "cannot_remove_self_as_general"),
    NOT_A_GENERAL(19, "player_already_a_general"),
    APPLYING_PERMISSION_ON_SELF(20, "applying_permission_on_self"),
    INVALID_USERNAME_ID(22, "invalid_username_id_invited"),
    NOT_ENOUGH_SPACE(23, "not_enough_space"),
    INVITED_PLAYER_NOT_ENOUGH_BADGES(24, "invited_player_not_enough_badges"),
    INVITED_PLAYER_MEMBER_OF_ANOTHER_CREW(25, "invited_player_member_of_another_crew"),
    INVITED_PLAYER_PLAYER_OFFLINE(26, "invited_player_offline"),
    INVITED_PLAYER_IN_CREW(27, "invited_player_in_crew"),
    INVALID_REQUEST(28, "invalid_request"),
    STORAGE_ITEM_VIOLATES_RULES(29, "storage_item_violates_rules"),
    STORAGE_SLOTS_FULL(30, "storage_slots_full"),
    CANNOT_KICK_LEADER(31, "cannot_kick_leader"),
    NO_CW_RUNNING(32, "no_cw_running"),
    ALREADY_ON_CW_MAP(33, "already_on_cw_map"),
    CREW_TELEPORT_SKILL_MISSING(34, "crew_teleport_skill_missing"),
    STORAGE_DISABLED(35, "storage_disabled_on_map"),
    CW_BANNED(36, "banned_from_cw"),
    CANNOT_TP_FROM_HERE(37, "cannot_tp_from_here_cw"),
    TRADE_BANNED(38, "trade_banned"),
    UNKNOWN(-1, "unknown");

    companion object {
        /**
         * Built once when the companion loads. associateBy keeps the last entry for a repeated id,
         * so each id must stay unique across entries.
         */
        private val lookup = entries.associateBy { it.id }

        fun byId(id: Int): CrewActionFailureType {
            // Ids with no entry, such as 2 or 21 which the list skips, resolve to UNKNOWN rather
            // than null, as does -1 itself.
            return lookup[id] ?: UNKNOWN
        }
    }
}
