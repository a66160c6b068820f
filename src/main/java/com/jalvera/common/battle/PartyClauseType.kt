/*
 * Turns clause ids from the server into constants whose locale keys name and describe each rule
 * for the player.
 */
package com.jalvera.common.battle

/**
 * A rule a ranked party must keep; id is the value the server sends. The locale key names the
 * clause and, with "_desc" appended, describes it.
 */
enum class PartyClauseType(val id: Int, val localeKey: String) {
    /**
     * UNKNOWN holds id 0 and is also the fallback of get, so a zero id and an unmatched id such as
     * 42 both show "clause_unknown".
     */
    UNKNOWN(0, "clause_unknown"),
    PARTY_SIZE_6(1, "clause_party_size_6"),
    SPECIES(2, "clause_species"),
    BANNED_ITEM(3, "clause_banned_item"),
    BANNED_MOVE(4, "clause_banned_move"),
    BANNED_POKEMON(5, "clause_banned_pokemon"),
    SHADOW_TAG(6, "clause_shadow_tag"),
    MOODY(7, "clause_moody"),
    ONE_HKO(8, "clause_one_hko"),
    EVASION(9, "clause_evasion");

    companion object {
        /**
         * Ids no clause has give UNKNOWN.
         */
        fun get(id: Int): PartyClauseType = entries.firstOrNull { it.id == id } ?: UNKNOWN
    }
}
