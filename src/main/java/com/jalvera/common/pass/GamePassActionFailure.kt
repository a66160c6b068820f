/*
 * Lists the reasons a game pass claim can fail, each with an id and a locale key. Unlike the party
 * failures, get throws on an unknown id instead of falling back to a default.
 */
package com.jalvera.common.pass

enum class GamePassActionFailure(val id: Int, val localeKey: String) {
    INVALID_CLAIM_REQUEST(1, "invalid_claim_request"),
    OWNS_NO_PASS(2, "owns_no_pass"),
    ALREADY_CLAIMED(3, "reward_already_claimed");

    companion object {
        val lookup = entries.associateBy { it.id }

        fun get(id: Int): GamePassActionFailure = lookup[id] ?: error("No enum with value $id")
    }
}
