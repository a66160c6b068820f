/*
 * Maps numeric automation failure ids to enum constants and locale keys, and falls back to UNKNOWN
 * (id 0) for any id not listed.
 */
package com.jalvera.common.fishing

enum class FishingAutomationFailureCode(val id: Int, val localeKey: String) {
    ROD_DOES_NOT_SUPPORT_AUTOMATION(1, "fishing.automation_failure.rod_not_supported"),
    NO_ROD_EQUIPPED(2, "fishing.automation_failure.no_rod"),
    FISHING_IN_PROGRESS(3, "fishing.automation_failure.fishing_in_progress"),
    IN_BATTLE(4, "fishing.automation_failure.in_battle"),
    UNKNOWN(0, "fishing.automation_failure.unknown");

    companion object {
        /**
         * Scans values() in order, so both id 0 and any unlisted id resolve to UNKNOWN.
         */
        fun get(id: Int) = values().firstOrNull { it.id == id } ?: UNKNOWN
        fun getLocaleKey(id: Int) = values().firstOrNull { it.id == id }?.localeKey ?: UNKNOWN.localeKey
    }
}
