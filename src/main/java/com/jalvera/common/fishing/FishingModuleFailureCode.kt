/*
 * Lists the reasons a module action can fail, each with a numeric id and a locale key, and maps
 * incoming ids back to codes. An id that matches nothing resolves to UNKNOWN and never to null.
 */
package com.jalvera.common.fishing

enum class FishingModuleFailureCode(
    val id: Int,
    val localeKey: String
) {
    INVALID_MODULE(1, "fishing.module_failure.invalid_module"),
    NOT_IN_BAG(2, "fishing.module_failure.not_in_bag"),
    LEVEL_TOO_LOW(3, "fishing.module_failure.level_too_low"),
    ROD_FULL(4, "fishing.module_failure.rod_full"),
    ALREADY_HAS_TYPE(5, "fishing.module_failure.already_has_type"),
    IN_BATTLE(6, "fishing.module_failure.in_battle"),
    NO_ROD_EQUIPPED(7, "fishing.module_failure.no_rod_equipped"),
    /**
     * The ids do not follow declaration order, since this entry is 9 and SERVER_ERROR is 8, so
     * lookups must match on id and never on ordinal.
     */
    ALREADY_EQUIPPED(9, "fishing.module_failure.already_equipped"),
    SERVER_ERROR(8, "fishing.module_failure.server_error"),
    UNKNOWN(-1, "fishing.module_failure.unknown");

    companion object {
        fun get(id: Int): FishingModuleFailureCode {
            // This is a linear scan, and -1 finds UNKNOWN directly.
            return values().firstOrNull { it.id == id } ?: UNKNOWN
        }

        fun getLocaleKey(id: Int): String {
            return values().firstOrNull { it.id == id }?.localeKey ?: UNKNOWN.localeKey
        }
    }
}
