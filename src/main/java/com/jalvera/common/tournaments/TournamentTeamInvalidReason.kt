/*
 * Reasons a tournament team is invalid, each with an id and message key.
 */
package com.jalvera.common.tournaments

enum class TournamentTeamInvalidReason(val id: Int, val messageKey: String) {
    TIER(1, "violating_tier"),
    CLAUSE(2, "violating_clause"),
    LEVEL(3, "violating_level"),
    PARTY_SIZE(4, "violating_party_size"),
    UNKNOWN(-1, "unknown")
}
