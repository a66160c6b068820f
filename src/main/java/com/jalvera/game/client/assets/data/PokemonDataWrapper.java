/*
 * Indexes species data for the client, keeping the id-keyed PokemonData map as the primary store.
 * The constructor derives three secondary views from it: a name set, a lower-cased copy of that
 * set and a map keyed by showdown id. These turn existence checks and showdown lookups into hash
 * lookups instead of scans. Sprite animation data comes from framesDataMap, keyed by the showdown
 * id carried in a PokemonSpriteCacheKey, and world boss frames come from a separate id-keyed map.
 * Name and ability translation go through TranslationUtils with the per-locale maps held here. The
 * derived views are new collections built once, so later changes to the passed map show up in
 * getData and getAll but not in them.
 */
package com.jalvera.game.client.assets.data;

import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.common.data.PokemonData;
import com.jalvera.game.client.util.Optional;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class PokemonDataWrapper {
    private final Map<Integer, PokemonData> pokemonData;
    private final Map<String, PokemonFrameData> framesDataMap;
    private final Map<Integer, WorldBossFrameData> worldBossFrameDataMap;
    private final ObjectMap<String, ObjectMap<String, String>> abilityTranslationData; // first key is game locale, then we have mapping from english to translated ability name
    private final ObjectMap<String, ObjectMap<String, String>> namesTranslationData; //first key is game locale, then we have mapping from english to translated pokemon name
    /**
     * Built from each PokemonData name; entries with the same name collapse into one.
     */
    private final Set<String> allPokemonNames;
    /**
     * Lower-cased with Locale.ENGLISH so the result does not depend on the device locale, for
     * example Turkish dotless-i rules.
     */
    private final Set<String> allPokemonNamesLowerCased;
    /**
     * If two entries share a showdown id, the one visited later in the source map's iteration
     * order wins.
     */
    private final Map<String, PokemonData> pokemonDataByShowdownId;

    public PokemonDataWrapper(Map<Integer, PokemonData> pokemonData, Map<String, PokemonFrameData> framesDataMap, Map<Integer, WorldBossFrameData> worldBossFrameDataMap, ObjectMap<String, ObjectMap<String, String>> abilityTranslationData, ObjectMap<String, ObjectMap<String, String>> namesTranslationData) {
        this.pokemonData = pokemonData;
        this.framesDataMap = framesDataMap;
        this.worldBossFrameDataMap = worldBossFrameDataMap;
        this.abilityTranslationData = abilityTranslationData;
        this.namesTranslationData = namesTranslationData;
        // Order matters: the lower-cased set is derived from allPokemonNames, so that field must
        // be assigned first.
        this.allPokemonNames = createAllPokemonNamesSet(pokemonData);
        this.allPokemonNamesLowerCased = createAllPokemonNamesSetLowerCased(allPokemonNames);
        this.pokemonDataByShowdownId = createPokemonDataByShowdownId(pokemonData);
    }

    public Map<Integer, PokemonData> getData() {
        return pokemonData;
    }

    /**
     * pokedexNum must be a key of the data map; otherwise the lookup gives null and getName is
     * called on it.
     */
    public String getName(int pokedexNum) {
        return pokemonData.get(pokedexNum).getName();
    }

    public PokemonData getPokemonData(int pokedexNumber) {
        return pokemonData.get(pokedexNumber);
    }

    public WorldBossFrameData getWorldBossFrameDataMap(int worldBossId) {
        return worldBossFrameDataMap.get(worldBossId);
    }

    public Collection<PokemonData> getAll() {
        return pokemonData.values();
    }

    /**
     * Linear scan that returns the first case-insensitive match in map iteration order, so
     * "pikachu" finds "Pikachu"; absence gives an empty Optional, never null.
     */
    public Optional<PokemonData> getData(String name) {
        for (PokemonData x: pokemonData.values()) {
            if (x.getName().equalsIgnoreCase(name)) {
                return Optional.of(x);
            }
        }
        return Optional.empty();
    }

    /**
     * The showdown id selects the species entry, then the shiny and back flags pick one
     * FramesData; the key's alpha and style fields play no part. Returns null when the id has no
     * frame entry.
     */
    public @Nullable PokemonFrameData.FramesData getFrameData(PokemonSpriteCacheKey key) {
        PokemonFrameData pokemonFrameData = framesDataMap.get(key.getShowdownId());
        if (pokemonFrameData != null) {
            return pokemonFrameData.getFramesData(key.isShiny(), key.isBack());
        }
        return null;
    }

    /**
     * Same precondition as getName: an unknown pokedex number leads to a call on null.
     */
    public String getShowdownId(int pokedexNumber) {
        return pokemonData.get(pokedexNumber).getShowdownId();
    }

    public String getTranslatedName(String pokemonName) {
        return TranslationUtils.getTranslatedName(namesTranslationData, pokemonName);
    }

    public String getTranslatedAbility(String abilityName) {
        return TranslationUtils.getTranslatedName(abilityTranslationData, abilityName);
    }

    /**
     * Exact, case-sensitive match against the precomputed set, unlike
     * pokemonExistsWithNameCaseInsensitive.
     */
    public boolean pokemonExistsWithName(String name) {
        return allPokemonNames.contains(name);
    }

    private Set<String> createAllPokemonNamesSet(Map<Integer, PokemonData> pokemonData) {
        Set<String> names = new HashSet<>();
        for (Map.Entry<Integer, PokemonData> entry : pokemonData.entrySet()) {
            names.add(entry.getValue().getName());
        }
        return names;
    }

    private Set<String> createAllPokemonNamesSetLowerCased(Set<String> namesToLowerCase) {
        Set<String> names = new HashSet<>();
        for (String name : namesToLowerCase) {
            names.add(name.toLowerCase(Locale.ENGLISH));
        }
        return names;
    }

    private Map<String, PokemonData> createPokemonDataByShowdownId(Map<Integer, PokemonData> pokemonData) {
        Map<String, PokemonData> toReturn = new HashMap<>();
        for (Map.Entry<Integer, PokemonData> entry : pokemonData.entrySet()) {
            toReturn.put(entry.getValue().getShowdownId(), entry.getValue());
        }
        return toReturn;
    }

    public PokemonData getDataByShowdownId(String showdownId) {
        return pokemonDataByShowdownId.get(showdownId);
    }

    /**
     * Folds the query with the same English locale used for the set, so "PIKACHU" and "Pikachu"
     * both match.
     */
    public boolean pokemonExistsWithNameCaseInsensitive(String pokemonName) {
        return allPokemonNamesLowerCased.contains(pokemonName.toLowerCase(Locale.ENGLISH));
    }
}
