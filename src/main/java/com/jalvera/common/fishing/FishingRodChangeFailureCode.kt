/*
 * Lists the reasons a rod change can fail, each with an id and a locale key. It resolves ids back
 * to codes, and UNKNOWN is the fallback for any id that matches nothing.
 */
package com.jalvera.common.fishing

enum class FishingRodChangeFailureCode(
    val id: Int,
    val localeKey: String
) {
    ROD_NOT_IN_BAG(1, "fishing.rod_change_failure.not_in_bag"),
    INVALID_ROD(2, "fishing.rod_change_failure.invalid_rod"),
    LEVEL_REQUIREMENT_NOT_MET(3, "fishing.rod_change_failure.level_requirement_not_met"),
    SERVER_ERROR(4, "fishing.rod_change_failure.server_error"),
    IN_BATTLE(5, "fishing.rod_change_failure.in_battle"),
    UNKNOWN(-1, "fishing.rod_change_failure.unknown");

    companion object {
        fun get(id: Int): FishingRodChangeFailureCode {
            return values().firstOrNull { it.id == id } ?: UNKNOWN
        }

        /**
         * Gives the same result as get(id).localeKey, including UNKNOWN's key when nothing
         * matches.
         */
        fun getLocaleKey(id: Int): String {
            return values().firstOrNull { it.id == id }?.localeKey ?: UNKNOWN.localeKey
        }
    }
}
