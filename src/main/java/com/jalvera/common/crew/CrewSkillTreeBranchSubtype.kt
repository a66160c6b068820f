/*
 * Numbers each crew skill tree subtype with an id from 1 to 20 and resolves stored ids back to
 * subtypes through a map built once from the entries.
 */
package com.jalvera.common.crew

enum class CrewSkillTreeBranchSubtype(val id: Int) {
    ROSTER(1),
    COMMANDER(2),
    WILD_EXP(3),
    DUNGEON_ITEM_DROP_BOOST(4),
    CONFIGURABLE_NPC_SLOT(5),
    CONFIGURABLE_NPC_NATURE_UNLOCK(6),
    CONFIGURABLE_NPC_EV_UNLOCK(7),
    CONFIGURABLE_NPC_IV_UNLOCK(8),
    CONFIGURABLE_NPC_AI_UNLOCK(9),
    CONFIGURABLE_NPC_POKEMON_UNLOCK(10),
    CONFIGURABLE_NPC_SPRITE_UNLOCK(11),
    CONFIGURABLE_NPC_ABILITY_UNLOCK(12),
    CREW_WAR_TELEPORT_UNLOCKS(13),
    CREW_WAR_HEALER_UNLOCKS(14),
    POKEMON_STORAGE_SLOTS(15),
    ITEM_STORAGE_SLOTS(16),
    CASH_STORAGE_SLOTS(17),
    CREW_LOGO_UNLOCKS(18),
    SYNC_RATE_BOOST(19),
    CW_BOSS_EV_UNLOCK(20);

    companion object {
        private val lookup = entries.associateBy { it.id }

        fun get(id: Int): CrewSkillTreeBranchSubtype {
            // An id outside 1 to 20 throws IllegalStateException instead of returning null.
            return lookup[id] ?: error("No crew skill tree branch with id $id")
        }
    }
}
