/*
 * Reasons a tournament registration is refused, each with a numeric id and a message key;
 * SERVER_ERROR uses -1.
 */
package com.jalvera.common.tournaments

enum class TournamentRegistrationNonEligibleReason(val id: Int, val messageKey: String) {
    ALREADY_REGISTERED(1, "already_registered"),
    SERVER_SHUTTING_DOWN(2, "shutting_down"),
    TOURNAMENTS_DISABLED(3, "tournament_disabled"),
    NO_MORE_REGISTERING(4, "no_more_registering"),
    MISSING_PARTICIPATION_COST(5, "missing_participation_cost"),
    INVALID_TEAM(6, "invalid_team"),
    SERVER_ERROR(-1, "server_error")
}
