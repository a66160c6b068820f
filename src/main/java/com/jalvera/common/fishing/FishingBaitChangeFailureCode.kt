/*
 * Lists bait-change failure reasons, each pairing a numeric id with a locale key, and resolves ids
 * back to these constants or their keys.
 */
package com.jalvera.common.fishing

enum class FishingBaitChangeFailureCode(val id: Int, val localeKey: String) {
    BAIT_NOT_IN_BAG(1, "fishing.bait_change_failure.not_in_bag"),
    INVALID_BAIT(2, "fishing.bait_change_failure.invalid_bait"),
    LEVEL_REQUIREMENT_NOT_MET(3, "fishing.bait_change_failure.level_requirement_not_met"),
    BAIT_ALREADY_ACTIVE(4, "fishing.bait_change_failure.bait_already_active"),
    SERVER_ERROR(5, "fishing.bait_change_failure.server_error"),
    ROD_DOES_NOT_SUPPORT_BAIT(6, "fishing.bait_change_failure.rod_does_not_support_bait"),
    NO_ROD_EQUIPPED(7, "fishing.bait_change_failure.no_rod_equipped"),
    /**
     * Any id other than 1 through 7 resolves to this constant, including -1 itself.
     */
    UNKNOWN(-1, "fishing.bait_change_failure.unknown");

    companion object {
        fun get(id: Int) = values().firstOrNull { it.id == id } ?: UNKNOWN
        /**
         * Returns the same key as get(id).localeKey, so an unmatched id still yields the unknown
         * key.
         */
        fun getLocaleKey(id: Int) = values().firstOrNull { it.id == id }?.localeKey ?: UNKNOWN.localeKey
    }
}
