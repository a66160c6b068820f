/*
 * Wraps an opponent's battler so its name, pokedex number and types can change with its form,
 * while HP, level, status and stat stages stay with the wrapped battler. Stage changes and resets
 * are forwarded and then reported to registered listeners. Form changes run the registered
 * Runnables once every field is set. Volatile statuses are kept only in this wrapper.
 */
package com.jalvera.game.client.battle

import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.ObjectSet
import com.jalvera.common.data.PokemonType
import com.jalvera.common.data.StatType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils

class OpponentUIBattler(
    private val underlying: UIBattler
) : UIBattler {
    /**
     * An ObjectSet keeps one copy of a function added twice and does not fix the order of calls.
     */
    private val stageChangeListeners: ObjectSet<(StatType, newStage: Int, battler: UIBattler) -> Unit> = ObjectSet(1)
    private var formPokedexNumber = underlying.getPokedexNum()
    private var formName = underlying.getName()
    private var translatedFormName = underlying.translatedName
    private var formType1 = underlying.getType1()
    private var formType2 = underlying.type2
    /**
     * This list is what getVolatileStatusEffect returns and what addVolatileStatus and
     * removeVolatileStatus edit.
     */
    private val volatileStatuses: Array<StatusEffect> = Array()
    /**
     * Run in registration order after each form change.
     */
    private val formChangeListener = Array<Runnable>(1)

    override fun getName(): String = formName

    override fun getPokedexNum(): Int =
        formPokedexNumber

    override val translatedName: String get() = translatedFormName

    override fun getType1(): PokemonType = formType1

    override val type2: PokemonType get() = formType2

    override fun resetStageModifiers() {
        // Each stat type goes through resetStage, so every listener hears stage 0 once per stat.
        StatType.values().forEach { statType -> resetStage(statType) }
    }

    override fun resetStage(value: StatType) {
        underlying.resetStage(value)
        stageChangeListeners.forEach { it.invoke(value, 0, this) }
    }

    /**
     * Listeners fire only after the wrapped battler has taken the change, and they get the stage
     * exactly as it was passed in.
     */
    override fun changeStage(statType: StatType, stage: Int) {
        underlying.changeStage(statType, stage)
        stageChangeListeners.forEach { it.invoke(statType, stage, this) }
    }

    override fun registerStatStageChangeListener(function: (StatType, newStage: Int, battler: UIBattler) -> Unit) {
        stageChangeListeners.add(function)
    }

    /**
     * Only the name, translated name, number and types change here. newBaseStats is not read, so
     * stats, max HP and ability remain the wrapped battler's.
     */
    override fun changeForm(pokedexNumber: Int, name: String, newBaseStats: Map<StatType, Int>) {
        formName = name
        translatedFormName = PokemonUIUtils.getTranslatedName(name)
        formPokedexNumber = pokedexNumber
        formType1 = PokemonUIUtils.getPokemonDataOrOptional(pokedexNumber).get().type1
        formType2 = PokemonUIUtils.getPokemonDataOrOptional(pokedexNumber).get().type2

        formChangeListener.forEach { it.run() }
    }

    /**
     * The ability argument is dropped and the call goes to the three-argument form, so listeners
     * fire once.
     */
    override fun changeForm(ability: String, pokedexNumber: Int, name: String, newBaseStats: Map<StatType, Int>) {
        changeForm(pokedexNumber, name, newBaseStats)
    }

    override fun registerFormChangeListener(listener: Runnable) {
        formChangeListener.add(listener)
    }

    override val volatileStatusEffect: Array<StatusEffect> get() = volatileStatuses

    override fun resetVolatileStatusEffects() {
        volatileStatuses.clear()
    }

    override fun removeVolatileStatus(type: NetworkProtocol.NetworkMessage.MiscStatusType) {
        for(status in volatileStatusEffect.iterator()) {
            if(status.status == type) {
                volatileStatusEffect.removeValue(status, true)
            }
        }
    }

    override fun addVolatileStatus(statusEffect: StatusEffect) {
        volatileStatuses.add(statusEffect)
    }

    /**
     * Passed straight to the wrapped battler with no clamping here; increaseHp does the same.
     */
    override fun decreaseHp(damage: Int) {
        underlying.decreaseHp(damage)
    }

    override val baseStatBattleStages: Map<StatType, Int> get() = underlying.baseStatBattleStages

    /**
     * Taken from the wrapped battler, so it does not follow a form change.
     */
    override val battleMaxHp: Int get() = underlying.battleMaxHp

    override var currentHp: Int
        get() = underlying.currentHp
        set(hp) {
            underlying.currentHp = hp
        }

    override fun getDatabaseId(): Long = underlying.getDatabaseId()

    override val level: Int get() = underlying.level

    override var nonVolatileStatusEffect: StatusEffect
        get() = underlying.nonVolatileStatusEffect
        set(nonVolatileStatusEffect) {
            underlying.nonVolatileStatusEffect = nonVolatileStatusEffect
        }

    override fun increaseHp(hpRecovered: Int) {
        underlying.increaseHp(hpRecovered)
    }

    override fun isAlpha(): Boolean = underlying.isAlpha()

    override fun isFainted(): Boolean = underlying.isFainted()

    override fun isShiny(): Boolean = underlying.isShiny()
}
