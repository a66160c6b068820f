package com.jalvera.game.client.battle;

import com.badlogic.gdx.utils.Array;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.util.Map;

/**
 * Generic pokemon battler information
 */
public interface UIBattler {
    /** Increases hp and updates stored data  */
    void increaseHp(int hpRecovered);

    /** Decreases hp and updates stored data  */
    void decreaseHp(int damage);
    /**
     * The name may be null; translatedName is the localised form of it.
     */
    String getName();
    String getTranslatedName();

    /** The database id  */
    long getDatabaseId();

    /** The national pokedex number  */
    int getPokedexNum();

    /** Get the battle / current hp  */
    int getCurrentHp();
    void setCurrentHp(int currentHp);

    /** Get max hp  */
    int getBattleMaxHp();

    /** First type  */
    PokemonType getType1();

    /** Second type  */
    PokemonType getType2();

    /** Are we shiny  */
    boolean isShiny();

    /** Are we an alpha  */
    boolean isAlpha();

    /** Have we fainted  */
    boolean isFainted();
    /**
     * At most one non-volatile status is held at a time, and null means none is set.
     */
    StatusEffect getNonVolatileStatusEffect();
    void setNonVolatileStatusEffect(StatusEffect nonVolatileStatusEffect);

    /** Gets the volatile status effects currently set  */
    Array<StatusEffect> getVolatileStatusEffect();

    /** Adds a status effect, if it's not already applied  */
    void addVolatileStatus(StatusEffect statusEffect);

    /** Removes a volatile status based on the passed networks protocol status value  */
    void removeVolatileStatus(NetworkProtocol.NetworkMessage.MiscStatusType type);
    /**
     * Form change that keeps the current ability; the overload below also replaces the ability.
     */
    void changeForm(int pokedexNumber, String name, Map<StatType, Integer> newBaseStats);
    void changeForm(String ability, int pokedexNumber, String name, Map<StatType, Integer> newBaseStats);
    int getLevel();
    /**
     * The listener runs when the form changes and takes no arguments, so it must read the new
     * state from this battler.
     */
    void registerFormChangeListener(Runnable listener);
    void resetVolatileStatusEffects();

    /** Reset all stat stages back to 0  */
    void resetStageModifiers();
    /**
     * Stage values are keyed by stat type, and 0 means unmodified, as resetStageModifiers and
     * resetStage both return stages to 0.
     */
    Map<StatType, Integer> getBaseStatBattleStages();
    void changeStage(StatType statType, int stage);

    /** Sets the stage to 0  */
    void resetStage(StatType value);

    /**
     * Register a listener which is notified whenever an update is made to a stat stage
     *
     * @param function [Stat Type][StatType], new Value, [UIBattler] which was
     * affected
     */
    default void registerStatStageChangeListener(Function3<? super StatType, ? super Integer, ? super UIBattler, Unit> function) {}
}
