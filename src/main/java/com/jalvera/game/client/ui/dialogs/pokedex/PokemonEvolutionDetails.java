/*
 * An immutable description of one evolution of a Pokémon: the target Pokédex number plus
 * conditions on event, time of day, weather, gender, type, level and stone. The constructor turns
 * the raw wire values for gender and type into their types.
 */
package com.jalvera.game.client.ui.dialogs.pokedex;

import com.jalvera.common.data.PokemonType;
import com.jalvera.common.events.EventType;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.EvolutionType;
import com.jalvera.common.utils.TimeOfDay;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.map.Weather;

public class PokemonEvolutionDetails {
    private final int evolutionPokedexNumber;
    /**
     * Can be null when the service found no EventType with a matching ordinal.
     */
    private final EventType eventType;
    private final TimeOfDay timeOfDay;
    private final Weather weather;
    private final Gender gender;
    private final PokemonType pokemonType;
    private final EvolutionType evolutionType;
    private final int mininumLevel;
    private final int stoneId;

    public PokemonEvolutionDetails(int evolutionPokedexNumber, EventType eventType, TimeOfDay timeOfDay, Weather weather, int gender, String pokemonType, EvolutionType evolutionType, int mininumLevel, int stoneId) {
        this.evolutionPokedexNumber = evolutionPokedexNumber;
        this.eventType = eventType;
        this.timeOfDay = timeOfDay;
        this.weather = weather;
        // Gender arrives as an id and is resolved through Gender.getById.
        this.gender = Gender.getById(gender);
        // An empty string maps to PokemonType.None and any other string goes through valueOf; a
        // null string throws on isEmpty.
        this.pokemonType = pokemonType.isEmpty() ? PokemonType.None : PokemonType.valueOf(pokemonType);
        this.evolutionType = evolutionType;
        this.mininumLevel = mininumLevel;
        this.stoneId = stoneId;
    }

    public int getEvolutionPokedexNumber() {
        return evolutionPokedexNumber;
    }

    public EventType getEventType() {
        return eventType;
    }

    public TimeOfDay getTimeOfDay() {
        return timeOfDay;
    }

    public Weather getWeather() {
        return weather;
    }

    public Gender getGender() {
        return gender;
    }

    public PokemonType getPokemonType() {
        return pokemonType;
    }

    public EvolutionType getEvolutionType() {
        return evolutionType;
    }

    public int getMininumLevel() {
        return mininumLevel;
    }

    public int getStoneId() {
        return stoneId;
    }
}
