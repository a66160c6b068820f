/*
 * Lists the reasons a skill point request can fail, each pairing a numeric code with a key string;
 * the companion get operator turns a received code back into its constant.
 */
package com.jalvera.common.skills

import kotlin.jvm.JvmStatic

@Suppress("MemberVisibilityCanBePrivate")
enum class PokemonSkillPointRequestErrors(val code: Int, val errorKey: String) {
    UNDEFINED(0, "undefined"),
    MAX_RESETS(1, "max_reset_error"),
    NOT_LEVEL_100(2, "not_level_100"),
    ABOVE_MAX_FOR_SKILL(3, "above_max_for_skill"),
    NOT_ENOUGH_SKILL_POINTS(4, "not_enough_skill_points"),
    NOT_SYNC_MON(5, "not_sync_mon"),
    NOT_PICKUP_MON(6, "not_pickup_mon"),
    MOVE_BANK_LEVEL_ZERO(7, "move_bank_level_zero"),
    MOVE_BANK_ALREADY_HAS_MOVE(8, "move_bank_already_has_move"),
    UNKNOWN_MOVE_TO_REPLACE(9, "unknown_move_to_replace"),
    MOVE_BUGGED(10, "move_bugged"),
    MOVE_ALREADY_LEARNED(11, "move_already_learned"),
    MOVE_NOT_IN_BANK(12, "move_not_in_bank")
    ;

    companion object {
        @JvmStatic
        operator fun get(code: Int): PokemonSkillPointRequestErrors {
            // Scans every constant in order, so an unknown code such as 13 or -1 returns UNDEFINED
            // instead of throwing, just as code 0 does.
            return values().firstOrNull { it.code == code } ?: UNDEFINED
        }
    }
}
