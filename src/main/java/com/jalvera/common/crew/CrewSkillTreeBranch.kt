/*
 * Gives each crew skill tree branch a numeric id and the set of subtypes it may hold, and resolves
 * stored ids back to branches.
 */
package com.jalvera.common.crew

import com.jalvera.common.crew.CrewSkillTreeBranchSubtype.*

enum class CrewSkillTreeBranch(val id: Int, vararg allowedSubtypes: CrewSkillTreeBranchSubtype) {
    MANAGEMENT(1, ROSTER, COMMANDER),
    PVP(2, CONFIGURABLE_NPC_SLOT, CONFIGURABLE_NPC_NATURE_UNLOCK, CONFIGURABLE_NPC_EV_UNLOCK, CONFIGURABLE_NPC_IV_UNLOCK, CONFIGURABLE_NPC_AI_UNLOCK, CONFIGURABLE_NPC_POKEMON_UNLOCK, CONFIGURABLE_NPC_SPRITE_UNLOCK, CW_BOSS_EV_UNLOCK),
    PVE(3, WILD_EXP, DUNGEON_ITEM_DROP_BOOST, SYNC_RATE_BOOST),
    SPECIAL(4, CREW_WAR_TELEPORT_UNLOCKS, CREW_WAR_HEALER_UNLOCKS, POKEMON_STORAGE_SLOTS, ITEM_STORAGE_SLOTS, CASH_STORAGE_SLOTS, CREW_LOGO_UNLOCKS);

    // The vararg is turned into a set, so membership checks ignore argument order and repeats.
    val allowedSubtypes: Set<CrewSkillTreeBranchSubtype> = allowedSubtypes.toSet()

    companion object {
        private val lookup = entries.associateBy { it.id }

        fun fromId(id: Int): CrewSkillTreeBranch {
            // fromId(3) yields PVE, while an unknown id such as 0 throws IllegalStateException.
            return lookup[id] ?: error("No crew skill tree branch with id $id")
        }
    }
}
