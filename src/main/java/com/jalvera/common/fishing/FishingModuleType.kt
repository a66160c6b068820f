/*
 * Lists the module categories, each with an id, a UI sort position and a locale key, and the
 * companion maps ids back to entries. There is no UNKNOWN entry here, so getByTypeId returns null
 * for an id that matches nothing. getLocaleKey then falls back to a fixed key.
 */
package com.jalvera.common.fishing

/**
 * Enum representing the different types of fishing modules that can be equipped onto rods
 */
enum class FishingModuleType(
    val id: Int,
    val displayOrder: Int,  // Order for display in UI
    val localeKey: String
) {
    STATUS_EFFECT(
        id = 1,
        displayOrder = 1,
        localeKey = "module.type.status_effect"
    ),
    SPECIAL(
        id = 2,
        displayOrder = 2,
        localeKey = "module.type.special"
    ),
    EXPERIENCE_BONUS(
        id = 3,
        displayOrder = 3,
        localeKey = "module.type.experience_bonus"
    ),
    ENCOUNTER_RATE(
        id = 4,
        displayOrder = 4,
        localeKey = "module.type.encounter_rate"
    ),
    LOOT_BONUS(
        id = 5,
        displayOrder = 5,
        localeKey = "module.type.loot_bonus"
    );

    companion object {
        fun getByTypeId(id: Int): FishingModuleType? {
            return values().firstOrNull { it.id == id }
        }
        
        fun getLocaleKey(id: Int): String {
            // For example, id 6 matches no entry and yields "module.type.unknown".
            return getByTypeId(id)?.localeKey ?: "module.type.unknown"
        }
    }
}
