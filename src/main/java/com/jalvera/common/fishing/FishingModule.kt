/*
 * Holds one rod module's item id, type, effect string, use limit and level requirement, and offers
 * checks for level eligibility and permanence. The companion object holds the marker value for
 * unlimited uses and names the effects as string constants.
 */
package com.jalvera.common.fishing

/**
 * Immutable data class representing a fishing module to be equipped onto a fishing rod
 */
data class FishingModule(
    val itemId: Int,
    val type: FishingModuleType,
    val displayName: String,
    val effectValue: String,
    val usesBeforeExpiry: Int,
    val levelRequired: Int,
    val description: String = ""
) {
    /**
     * The check is inclusive, so a level-10 player passes a levelRequired of 10.
     */
    fun canBeUsedBy(playerFishingLevel: Int): Boolean {
        return playerFishingLevel >= levelRequired
    }
    
    /**
     * Any negative count counts as permanent, not only PERMANENT_USES, while zero does not.
     */
    fun isPermanent(): Boolean {
        return usesBeforeExpiry < 0
    }
    
    companion object {
        const val PERMANENT_USES = -1

        const val EFFECT_POISON = "POISON"
        const val EFFECT_BURN = "BURN"
        const val EFFECT_PARALYSIS = "PARALYSIS"
        const val EFFECT_FREEZE = "FREEZE"
        const val EFFECT_SLEEP = "SLEEP"
        const val EFFECT_CONFUSION = "CONFUSION"

        const val EFFECT_RARE_BOOST = "RARE_BOOST"
        const val EFFECT_ULTRA_BOOST = "ULTRA_BOOST"
        const val EFFECT_LEGENDARY_BOOST = "LEGENDARY_BOOST"
        const val EFFECT_SHINY_BOOST = "SHINY_BOOST"
        const val EFFECT_AUTO_CATCH = "AUTO_CATCH"

        const val EFFECT_DOUBLE_REWARDS = "DOUBLE_REWARDS"

        const val EFFECT_CRITICAL_CATCH = "CRITICAL_CATCH"

        const val EFFECT_INSTANT_SPAWN = "INSTANT_SPAWN"
    }
}
