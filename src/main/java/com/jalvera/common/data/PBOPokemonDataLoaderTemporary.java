/*
 * Builds a pokedex-number-keyed map of PokemonData the same way as PBOPokemonDataLoader, but from
 * the halloween_pokemondata.json resource, parsing it anew on each get() call.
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
public class PBOPokemonDataLoaderTemporary implements MappedDataLoader<Integer, PokemonData> {
    private final Gson gson;

    @Inject
    public PBOPokemonDataLoaderTemporary(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Map<Integer, PokemonData> get() throws IOException {
        String json = IOUtils.toString(DataLoaderKt.getResourceAsStream("pokedex/halloween_pokemondata.json"), StandardCharsets.UTF_8);
        // The anonymous TypeToken subclass keeps the generic ArrayList<PokemonData> type, so Gson
        // builds PokemonData elements rather than generic maps.
        Type listType = new TypeToken<ArrayList<PokemonData>>() {
        }.getType();
        List<PokemonData> list = gson.fromJson(json, listType);
        Map<Integer, PokemonData> map = new HashMap<>();

        for (PokemonData pokemonData : list) {
            // A repeated pokedex number fails the whole load; unlike the main loader, the message
            // does not name the record.
            if (map.put(pokemonData.getPokedexNumber(), pokemonData) != null) {
                throw new IllegalStateException("Duplicate key");
            }
        }
        return map;
    }
}
