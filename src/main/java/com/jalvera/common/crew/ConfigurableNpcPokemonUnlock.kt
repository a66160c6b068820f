/*
 * Describes one crew skill-tree unlock by its level requirements, cost and description, and
 * reports a constant branch subtype.
 */
package com.jalvera.common.crew

data class ConfigurableNpcPokemonUnlock(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    override val description: Description
) : Unlock {
    /**
     * Declared in the class body, so equals, hashCode and copy ignore it.
     */
    override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
        get() = CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_POKEMON_UNLOCK
    override val disabled: Boolean
        get() = true
}
