/*
 * Lists the reasons a party action can fail, each with a numeric id and a locale key for its
 * message. The companion maps a received id back to its entry.
 */
package com.jalvera.common.party

enum class PartyActionFailureType(val id: Int, val localeKey: String) {
    ALREADY_IN_PARTY(1, "already_in_party"),
    PARTY_FULL(2, "party_full"),
    NOT_PARTY_LEADER(3, "not_party_leader"),
    NOT_IN_PARTY(4, "not_in_party"),
    PARTY_EXPIRED(5, "party_expired"),
    INVALID_PARTY(6, "invalid_party"),
    TARGET_NOT_FOUND(7, "target_player_not_found"),
    TARGET_ALREADY_IN_PARTY(8, "target_already_in_party"),
    TARGET_OFFLINE(9, "target_player_offline"),
    CANNOT_KICK_SELF(10, "cannot_kick_self"),
    CANNOT_KICK_LEADER(11, "cannot_kick_leader"),
    CANNOT_INVITE_SELF(12, "cannot_invite_self"),
    INVITE_ALREADY_PENDING(13, "invite_already_pending"),
    INVALID_NAME_FORMAT(14, "invalid_party_name_format"),
    PARTY_NAME_TAKEN(15, "party_name_already_exists"),
    SERVER_ERROR(16, "server_error"),
    INVITE_NOT_FOUND(17, "invite_not_found"),
    PARTY_NOT_FOUND(18, "party_not_found"),
    MEMBER_NOT_IN_PARTY(19, "member_not_in_party"),
    CANNOT_LEAVE_PARTY_BECAUSE_LEADER(20, "cannot_leave_party_because_leader"),
    TARGET_IN_YOUR_PARTY(21, "target_in_same_party"),
    UNKNOWN(-1, "unknown");

    companion object{
        private val lookup = entries.associateBy { it.id }

        /**
         * Any id not in the table, such as 99, returns UNKNOWN instead of throwing. An id of -1
         * also returns UNKNOWN.
         */
        fun get(id: Int): PartyActionFailureType{
            return lookup[id] ?: UNKNOWN
        }
    }
}
