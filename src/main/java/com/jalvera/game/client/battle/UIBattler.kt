package com.jalvera.game.client.battle

import com.badlogic.gdx.utils.Array
import com.jalvera.common.data.PokemonType
import com.jalvera.common.data.StatType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect

/**
 * Generic pokemon battler information
 */
interface UIBattler {
    /** Increases hp and updates stored data  */
    fun increaseHp(hpRecovered: Int)

    /** Decreases hp and updates stored data  */
    fun decreaseHp(damage: Int)
    /**
     * translatedName is the localised form of the name.
     */
    fun getName(): String
    val translatedName: String

    /** The database id  */
    fun getDatabaseId(): Long

    /** The national pokedex number  */
    fun getPokedexNum(): Int

    /** Get the battle / current hp  */
    var currentHp: Int

    /** Get max hp  */
    val battleMaxHp: Int

    /** First type  */
    fun getType1(): PokemonType

    /** Second type  */
    val type2: PokemonType

    /** Are we shiny  */
    fun isShiny(): Boolean

    /** Are we an alpha  */
    fun isAlpha(): Boolean

    /** Have we fainted  */
    fun isFainted(): Boolean
    /**
     * At most one non-volatile status is held at a time, and StatusEffect.NONE means none is set.
     */
    var nonVolatileStatusEffect: StatusEffect

    /** Gets the volatile status effects currently set  */
    val volatileStatusEffect: Array<StatusEffect>

    /** Adds a status effect, if it's not already applied  */
    fun addVolatileStatus(statusEffect: StatusEffect)

    /** Removes a volatile status based on the passed networks protocol status value  */
    fun removeVolatileStatus(type: NetworkProtocol.NetworkMessage.MiscStatusType)
    /**
     * Form change that keeps the current ability; the overload below also replaces the ability.
     */
    fun changeForm(pokedexNumber: Int, name: String, newBaseStats: Map<StatType, Int>)
    fun changeForm(ability: String, pokedexNumber: Int, name: String, newBaseStats: Map<StatType, Int>)
    val level: Int
    /**
     * The listener runs when the form changes and takes no arguments, so it must read the new
     * state from this battler.
     */
    fun registerFormChangeListener(listener: Runnable)
    fun resetVolatileStatusEffects()

    /** Reset all stat stages back to 0  */
    fun resetStageModifiers()
    /**
     * Stage values are keyed by stat type, and 0 means unmodified, as resetStageModifiers and
     * resetStage both return stages to 0.
     */
    val baseStatBattleStages: Map<StatType, Int>
    fun changeStage(statType: StatType, stage: Int)

    /** Sets the stage to 0  */
    fun resetStage(value: StatType)

    /**
     * Register a listener which is notified whenever an update is made to a stat stage
     *
     * @param function [Stat Type][StatType], new Value, [UIBattler] which was
     * affected
     */
    fun registerStatStageChangeListener(function: (StatType, Int, UIBattler) -> Unit) {}
}
