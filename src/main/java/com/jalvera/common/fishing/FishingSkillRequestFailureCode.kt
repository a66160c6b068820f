/*
 * Turns a numeric fishing-skill request failure id into its enum value and locale key.
 */
package com.jalvera.common.fishing

enum class FishingSkillRequestFailureCode(
    val id: Int,
    val localeKey: String,
) {
    QUEST_NOT_COMPLETED(1, "fishing_quest_not_completed"),
    UNKNOWN(-1, "unknown_error");

    companion object {
        fun get(id: Int): FishingSkillRequestFailureCode {
            // This is a linear scan, so any id without a match yields UNKNOWN.
            return entries.firstOrNull { it.id == id } ?: UNKNOWN
        }

        fun getLocaleKey(id: Int): String {
            return get(id).localeKey
        }
    }
}
