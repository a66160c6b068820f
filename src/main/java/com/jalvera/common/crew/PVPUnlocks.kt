/*
 * Holds the PVP branch's unlocks as one list per configurable feature, and serves as crew skill
 * tree data for that branch.
 */
package com.jalvera.common.crew

data class PVPUnlocks(
    val cwBossEvUnlock: List<CWBossEVUnlock>,
    val configurableNpcSlotsUnlock: List<ConfigurableNpcSlotsUnlock>,
    val configurableNpcNatureUnlock: List<ConfigurableNpcNatureUnlock>,
    val configurableNpcAbilityUnlock: List<ConfigurableNpcAbilityUnlock>,
    val configurableNpcEvUnlock: List<ConfigurableNpcEVUnlock>,
    val configurableNpcIvUnlock: List<ConfigurableNpcIVUnlock>,
    var configurableNpcAiUnlock: List<ConfigurableNpcAIUnlock>,
    val configurableNpcPokemonUnlock: List<ConfigurableNpcPokemonUnlock>,
    val configurableNpcSpriteUnlock: List<ConfigurableNpcSpriteUnlock>
) : CrewSkillTreeTypeData {

    /**
     * The branch is fixed by the type rather than stored, so every instance reports PVP, even when
     * all nine lists are empty.
     */
    override val crewSkillTreeBranch: CrewSkillTreeBranch get() = CrewSkillTreeBranch.PVP
}
