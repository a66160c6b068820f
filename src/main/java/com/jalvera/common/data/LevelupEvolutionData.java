/*
 * Immutable record of one level-up evolution rule: a Pokédex number, a minLevel to maxLevel range,
 * and gender, time-of-day and weather values, all read back through getters.
 */
package com.jalvera.common.data;

import com.jalvera.common.utils.Gender;
import com.jalvera.common.utils.TimeOfDay;
import com.jalvera.common.utils.Weather;

public class LevelupEvolutionData {

    /**
     * Final fields set once in the constructor, so an instance can be shared without copying.
     */
    private final int pokedexNumberOfEvo;
    private final int minLevel;
    private final int maxLevel;
    private final Gender gender;
    private final TimeOfDay timeOfDay;
    private final Weather requiredWeather;

    /**
     * Stores values as given: neither minLevel <= maxLevel nor non-null enums are checked, so
     * callers must keep the range ordered.
     */
    public LevelupEvolutionData(final int pokedexNumberOfEvo, final int minLevel, final int maxLevel,
                                final Gender gender, final TimeOfDay timeOfDay, final Weather requiredWeather) {
        this.pokedexNumberOfEvo = pokedexNumberOfEvo;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.gender = gender;
        this.timeOfDay = timeOfDay;
        this.requiredWeather = requiredWeather;
    }

    public int getPokedexNumberOfEvo() {
        return pokedexNumberOfEvo;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public Gender getGender() {
        return gender;
    }

    public TimeOfDay getTimeOfDay() {
        return timeOfDay;
    }

    public Weather getRequiredWeather() {
        return requiredWeather;
    }

    /**
     * Leaves out pokedexNumberOfEvo, so rules for different numbers but equal conditions print
     * identically.
     */
    @Override
    public String toString() {
        return "LevelupEvolutionData{" +
                "minLevel=" + minLevel +
                ", maxLevel=" + maxLevel +
                ", gender=" + gender +
                ", timeOfDay=" + timeOfDay +
                ", requiredWeather=" + requiredWeather +
                '}';
    }
}
