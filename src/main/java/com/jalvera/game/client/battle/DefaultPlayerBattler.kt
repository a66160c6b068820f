/*
 * Wraps a player's battler so its form can change mid-battle. Name, pokedex number, ability, stats
 * and types live in local fields, seeded from the wrapped battler and replaced by changeForm or
 * megaEvolve, which then run the registered Runnables. HP, status, moves and stat stages pass
 * through to the wrapped battler, and stage changes also notify registered listeners. Max HP and
 * battle stats come from the form's stats, and volatile statuses are kept only here.
 */
package com.jalvera.game.client.battle

import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.ObjectSet
import com.jalvera.common.data.PokemonType
import com.jalvera.common.data.StatType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.region.PBORegion
import com.jalvera.game.client.entity.player.Gender
import com.jalvera.game.client.entity.pokemon.BattlePokemonStats
import com.jalvera.game.client.entity.pokemon.HeldItem
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils

class DefaultPlayerBattler(private val underlying: PlayerUIBattler, private val canMegaEvolve: (Long) -> Boolean, override val battleLevel: Int) : FormChangingUIBattler, PlayerUIBattler {
    /**
     * Held in an ObjectSet, so registering the same function twice keeps one entry, and the order
     * of calls is not fixed.
     */
    private val stageChangeListeners: ObjectSet<(StatType, newStage: Int, battler: UIBattler) -> Unit> = ObjectSet(1)
    private var formPokedexNumber = underlying.getPokedexNum()
    private var formName = underlying.getName()
    private var translatedFormName = underlying.translatedName
    private var formAbility = underlying.getAbility()
    private var translatedFormAbilityName = underlying.getTranslatedAbility()
    /**
     * When the wrapped level equals battleLevel, this reads the wrapped stats object itself;
     * otherwise it starts from the result of its copy().
     */
    private var formStats = if(underlying.level == battleLevel) underlying.stats else underlying.stats.copy()
    private var formType1 = underlying.getType1()
    private var formType2 = underlying.type2
    /**
     * Run in registration order after each form change or mega evolution; a libgdx Array keeps
     * duplicates, so a listener added twice runs twice.
     */
    private val formChangeListener = Array<Runnable>(2)
    private val volatileStatuses = Array<StatusEffect>()

    override fun getName(): String = formName
    override val translatedName: String get() = translatedFormName

    override fun getPokedexNum(): Int = formPokedexNumber

    override fun getAbility(): String = formAbility
    override fun getTranslatedAbility(): String = PokemonUIUtils.getTranslatedAbilityName(formAbility)

    override val stats: BattlePokemonStats get() = formStats
    override fun getType1(): PokemonType = formType1
    override val type2: PokemonType get() = formType2

    /**
     * Uses battleLevel, not the wrapped level, together with the current form's stats, so a form
     * change alters max HP.
     */
    override val battleMaxHp: Int get() =
        formStats.getBattleMaxHp(getNature(), battleLevel)

    /**
     * The parameter shadows the battleLevel property, so the caller's level is the one used here.
     */
    override fun getBattleStats(battleLevel: Int): Map<StatType, Int> =
        formStats.getBattleStats(getNature(), battleLevel)

    override fun canMegaEvolve(): Boolean =
        canMegaEvolve.invoke(getDatabaseId())

    /**
     * Types are looked up again from the Pokemon data for the new pokedex number, and the ability
     * is left unchanged. The new base stats replace the current form's through addStatsToForm, and
     * listeners run last so they see the finished form.
     */
    override fun changeForm(pokedexNumber: Int, name: String, newBaseStats: Map<StatType, Int>) {
        formName = name
        translatedFormName = PokemonUIUtils.getTranslatedName(name)
        formPokedexNumber = pokedexNumber
        formType1 = PokemonUIUtils.getPokemonDataOrOptional(pokedexNumber).get().type1
        formType2 = PokemonUIUtils.getPokemonDataOrOptional(pokedexNumber).get().type2
        addStatsToForm(newBaseStats)

        formChangeListener.forEach { it.run() }
    }

    /**
     * Sets the ability first, then applies the same update as the three-argument changeForm, so
     * listeners fire once.
     */
    override fun changeForm(ability: String, pokedexNumber: Int, name: String, newBaseStats: Map<StatType, Int>) {
        formAbility = ability
        changeForm(pokedexNumber, name, newBaseStats)
    }

    /**
     * Unlike changeForm, this also stores the translated ability name and leaves both types as
     * they were.
     */
    override fun megaEvolve(
        ability: String,
        pokedexNumber: Int,
        name: String,
        statsToAddFromMessage: Map<StatType, Int>
    ) {
        formAbility = ability
        translatedFormAbilityName = PokemonUIUtils.getTranslatedAbilityName(ability)
        formName = name
        translatedFormName = PokemonUIUtils.getTranslatedName(name)
        formPokedexNumber = pokedexNumber
        addStatsToForm(statsToAddFromMessage)

        formChangeListener.forEach { it.run() }
    }

    override fun registerFormChangeListener(listener: Runnable) {
        formChangeListener.add(listener)
    }

    /**
     * Builds a new stats value from the current form's stats through copyWithNewBaseStats and
     * swaps it in.
     */
    private fun addStatsToForm(newStatsWithoutVitality: Map<StatType, Int>) {
        formStats = formStats.copyWithNewBaseStats(newStatsWithoutVitality)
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
        volatileStatusEffect.add(statusEffect)
    }

    override fun resetStageModifiers() {
        // Each stat type goes through resetStage, so listeners are called once per stat with stage
        // 0.
        StatType.entries.forEach { statType -> resetStage(statType) }
    }

    override fun resetStage(value: StatType) {
        underlying.resetStage(value)
        stageChangeListeners.forEach { it.invoke(value, 0, this) }
    }

    /**
     * The wrapped battler is updated before listeners fire, and listeners get the stage value
     * exactly as it was passed in.
     */
    override fun changeStage(statType: StatType, stage: Int) {
        underlying.changeStage(statType, stage)
        stageChangeListeners.forEach { it.invoke(statType, stage, this) }
    }

    override fun registerStatStageChangeListener(function: (StatType, newStage: Int, battler: UIBattler) -> Unit) {
        stageChangeListeners.add(function)
    }

    override fun toString(): String {
        return getName()
    }

    override fun increaseHp(hpRecovered: Int) {
        // Clamps at the form's max HP: with max 100, current 90 and 25 recovered, HP becomes 100,
        // not 115.
        currentHp = battleMaxHp.coerceAtMost(currentHp + hpRecovered)
    }

    override fun decreaseHp(damage: Int) {
        // Floors at zero: current 10 and damage 25 gives 0.
        currentHp = 0.coerceAtLeast(currentHp - damage)
    }

    override val baseStatBattleStages: Map<StatType, Int> get() = underlying.baseStatBattleStages

    override fun getCaughtRegion(): PBORegion? = underlying.getCaughtRegion()

    /**
     * Stored in the wrapped battler, so HP is kept across a form change while max HP follows the
     * form.
     */
    override var currentHp: Int
        get() = underlying.currentHp
        set(hp) {
            underlying.currentHp = hp
        }

    override fun getDatabaseId(): Long = underlying.getDatabaseId()

    override fun getGender(): Gender = underlying.getGender()

    override fun getHeldItem(): HeldItem? = underlying.getHeldItem()

    override val level: Int get() = underlying.level

    override fun getMoveBySlotNumber(slotNumber: Int): PokemonMove? = underlying.getMoveBySlotNumber(slotNumber)

    override fun getMoves(): List<PokemonMove> = underlying.getMoves()

    override fun getNature(): String = underlying.getNature()

    override var nonVolatileStatusEffect: StatusEffect
        get() = underlying.nonVolatileStatusEffect
        set(nonVolatileStatusEffect) {
            underlying.nonVolatileStatusEffect = nonVolatileStatusEffect
        }

    override fun getPartyNumber(): Int = underlying.getPartyNumber()

    override val struggle: PokemonMove get() = underlying.struggle

    override fun hasPpLeft(): Boolean = underlying.hasPpLeft()

    override fun isAlpha(): Boolean = underlying.isAlpha()

    override fun isFainted(): Boolean = underlying.isFainted()

    override fun isLockedToMove(): Boolean = underlying.isLockedToMove()
    override fun setLockedToMove(locked: Boolean) {
        underlying.setLockedToMove(locked)
    }

    override fun isShiny(): Boolean = underlying.isShiny()
}
