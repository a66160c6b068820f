/*
 * Parses the pokedex JSON resource into a list of PokemonData with the injected Gson and indexes
 * it by pokedex number. Every get() call reads and parses the resource again, so the map is new
 * each time even though the loader is a singleton.
 */
package com.jalvera.common.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class PBOPokemonDataLoader implements MappedDataLoader<Integer, PokemonData> {
    private final Gson gson;

    @Inject
    public PBOPokemonDataLoader(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Map<Integer, PokemonData> get() throws IOException {
        String json = IOUtils.toString(DataLoaderKt.getResourceAsStream("pokedex/pokemondata.json"), StandardCharsets.UTF_8);
        Type listType = new TypeToken<ArrayList<PokemonData>>() {
        }.getType();
        List<PokemonData> list = gson.fromJson(json, listType);
        Map<Integer, PokemonData> map = new HashMap<>();

        for (PokemonData pokemonData : list) {
            // put returns the previous value, so a second entry with the same number, e.g. two
            // records numbered 25, fails with the later record's name.
            if (map.put(pokemonData.getPokedexNumber(), pokemonData) != null) {
                throw new IllegalStateException("Duplicate key " + pokemonData.getName());
            }
        }
        return map;
    }
}
