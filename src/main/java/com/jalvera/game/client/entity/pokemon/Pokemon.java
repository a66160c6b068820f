/*
 * Base battler for a Pokémon shown in the UI: species name and both types are loaded from the data
 * lookup by Pokédex number at construction, while HP, level, max HP, status and stat stages are
 * mutable fields. Stat stages live in the map passed in and are clamped to the -6 to 6 range when
 * an existing stage changes. Listener, form-change and volatile-status operations all throw, so
 * only the plain HP, status and stage members work on this class.
 */
package com.jalvera.game.client.entity.pokemon;

import com.badlogic.gdx.utils.Array;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.battle.UIBattler;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;

import java.util.Map;

import javax.annotation.Nonnull;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class Pokemon implements UIBattler {

    /**
     * Shared with subclasses; maxHp stays 0 until setMaxHp is called.
     */
    protected int currHp;
    protected int level;
    protected int maxHp;
    protected StatusEffect statusEffect;
    protected final long databaseId;
    protected final int pokedexNum;
    /**
     * Held by reference, so stage changes write straight into the caller's map.
     */
    private final Map<StatType, Integer> baseStatBattleStages;
    private PokemonType type1;
    private PokemonType type2;
    protected boolean shiny;
    protected boolean alpha;
    protected String name;

    public Pokemon(long databaseId, int pokemonNum, Map<StatType, Integer> baseStatBattleStages,
                   boolean shiny, boolean alpha) {
        this.databaseId = databaseId;
        this.pokedexNum = pokemonNum;
        this.baseStatBattleStages = baseStatBattleStages;
        // Types and name come from the species data; setType1 and setType2 can later replace the
        // types.
        PokemonData data = PokemonUIUtils.getData(pokemonNum);
        this.type1 = data.getType1();
        this.type2 = data.getType2();
        this.shiny = shiny;
        this.alpha = alpha;
        this.name = data.getName();
    }

    @Override
    public int getPokedexNum() {
        return pokedexNum;
    }

    @Override
    public boolean isShiny() {
        return shiny;
    }

    @Override
    public boolean isAlpha() {
        return alpha;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Nonnull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTranslatedName() {
        return PokemonUIUtils.getTranslatedName(name);
    }

    @Override
    public int getCurrentHp() {
        return currHp;
    }

    @Override
    public void setCurrentHp(int currHp) {
        this.currHp = currHp;
    }

    @Override
    public int getBattleMaxHp() {
        return maxHp;
    }

    public void setMaxHp(int maxHp) {
        this.maxHp = maxHp;
    }

    @Nonnull
    @Override
    public StatusEffect getNonVolatileStatusEffect() {
        return statusEffect;
    }

    @Override
    public void setNonVolatileStatusEffect(@Nonnull StatusEffect statusEffect) {
        this.statusEffect = statusEffect;
    }

    @Nonnull
    @Override
    public Map<StatType, Integer> getBaseStatBattleStages() {
        return baseStatBattleStages;
    }

    @Override
    public PokemonType getType1() {
        return type1;
    }

    public void setType1(PokemonType type1) {
        this.type1 = type1;
    }

    @Override
    public PokemonType getType2() {
        return type2;
    }

    public void setType2(PokemonType type2) {
        this.type2 = type2;
    }

    @Override
    public void decreaseHp(int damage) {
        // Clamps at zero, so isFainted becomes true once damage meets or exceeds current HP.
        currHp -= damage;
        if (currHp < 0) {
            currHp = 0;
        }
    }

    @Override
    public void increaseHp(int hpAbsorbed) {
        // Caps at the maxHp field: with maxHp 40 and 35 HP, adding 10 gives 40.
        currHp += hpAbsorbed;
        if (currHp > maxHp) {
            currHp = maxHp;
        }
    }

    @Override
    public void changeStage(@Nonnull StatType statType, int stage) {
        if (baseStatBattleStages.containsKey(statType)) {
            // An existing stage is added to and clamped only on the side of the change: from 4, +3
            // gives 6; from -5, -2 gives -6.
            int stageAfterAdd = baseStatBattleStages.get(statType) + stage;
            int maxMinStages;
            if (stage < 0) {
                maxMinStages = Math.max(-6, stageAfterAdd);
            } else {
                maxMinStages = Math.min(6, stageAfterAdd);
            }
            baseStatBattleStages.put(statType, maxMinStages);
        } else {
            // With no entry yet, the change itself becomes the stage as given, with no clamp
            // applied.
            baseStatBattleStages.put(statType, stage);
        }
    }

    // Resets every stat stage to zero
    @Override
    public void resetStageModifiers() {
        // Writes a 0 entry for every StatType, including stats the map did not hold before.
        for (StatType statType : StatType.values()) {
            resetStage(statType);
        }
    }


    @Override
    public void resetStage(@Nonnull StatType statType) {
        // Adds the entry even when the stat was absent.
        baseStatBattleStages.put(statType, 0);
    }


    @Override
    public boolean isFainted() {
        // Zero HP counts as fainted, and decreaseHp never takes HP below zero.
        return currHp <= 0;
    }

    @Override
    public long getDatabaseId() {
        return databaseId;
    }

    /**
     * Listener and form-change hooks are not supported on this class and throw on any call.
     */
    @Override
    public void registerStatStageChangeListener(Function3<? super StatType,
            ? super Integer, ? super UIBattler, Unit> function) {
        throw new UnsupportedOperationException("Cannot register from here.");
    }

    @Override
    public void changeForm(int pokedexNumber, String name,
                           Map<StatType, Integer> newBaseStats) {
        throw new UnsupportedOperationException("Cannot change forms from here.");
    }

    @Override
    public void changeForm(String ability, int pokedexNumber, String name,
                           Map<StatType, Integer> newBaseStats) {
        throw new UnsupportedOperationException("Cannot change forms from here.");
    }

    @Override
    public void registerFormChangeListener(Runnable listener) {
        throw new UnsupportedOperationException("Cannot register listeners here.");
    }

    /**
     * Volatile statuses are not tracked here; each volatile-status call throws.
     */
    @Override
    public Array<StatusEffect> getVolatileStatusEffect() {
        throw new UnsupportedOperationException("Cannot invoke here.");
    }

    @Override
    public void resetVolatileStatusEffects() {
        throw new UnsupportedOperationException("Cannot invoke here.");
    }

    @Override
    public void removeVolatileStatus(NetworkProtocol.NetworkMessage.MiscStatusType statusType) {
        throw new UnsupportedOperationException("Cannot invoke here.");
    }

    @Override
    public void addVolatileStatus(StatusEffect statusEffect) {
        throw new UnsupportedOperationException("Cannot invoke here.");
    }

}
