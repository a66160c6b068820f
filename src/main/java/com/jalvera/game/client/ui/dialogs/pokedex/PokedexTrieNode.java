/*
 * A trie of lowercased, translated Pokémon names, keyed by Unicode code point, used to find every
 * Pokémon whose name contains a query. populate inserts all names starting from the root.
 * searchContainsInTrie then walks from that root, letting a match begin at any depth, and collects
 * the matched node together with all its descendants.
 */
package com.jalvera.game.client.ui.dialogs.pokedex;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.common.data.PokemonData;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;

import java.util.Collection;
import java.util.Locale;

public class PokedexTrieNode {
    /**
     * Set on the node where a whole name ends; such a node can also have children when one name is
     * a prefix of another.
     */
    boolean endOfWord;
    PokemonData pokemonData;
    ObjectMap<Integer, PokedexTrieNode> children = new ObjectMap<>();

    void populate(Collection<Array<PokemonData>> pokemonDataList) {
        for (Array<PokemonData> pokemonData : pokemonDataList) {
            for (PokemonData pokemonDatum : pokemonData) {
                insertIntoTrie(this, PokemonUIUtils.getTranslatedName(pokemonDatum.getName()).toLowerCase(Locale.ENGLISH), pokemonDatum);
            }
        }
    }

    void searchContainsInTrie(String word, Array<PokemonData> matchedPokemon) {
        if (word == null || word.isEmpty()) {
            return;
        }

        final String normalizedWord = word.toLowerCase();
        final int[] codePoints = getCodePoints(normalizedWord);

        searchFromPosition(this, codePoints, 0, matchedPokemon);
    }

    /**
     * At index 0 it both follows the matching child and restarts the query in every child, so a
     * match can begin anywhere in a name; past index 0 a mismatch simply ends that path. For
     * example, "chu" finds no start at the root, restarts through p, i, k and a, then matches c, h
     * and u and collects the pikachu node.
     */
    private void searchFromPosition(PokedexTrieNode current, int[] queryCodePoints, int queryIndex, Array<PokemonData> matchedPokemon) {
        if (queryIndex >= queryCodePoints.length) {
            // Identity contains keeps a node out of the results twice when several start points
            // reach it.
            if (current.endOfWord && !matchedPokemon.contains(current.pokemonData, true)) {
                matchedPokemon.add(current.pokemonData);
            }
            // Once the whole query has matched, every name that continues below this node also
            // contains it.
            findAllChildren(current, matchedPokemon);
            return;
        }

        final int targetCodePoint = queryCodePoints[queryIndex];

        final PokedexTrieNode matchingChild = current.children.get(targetCodePoint);
        if (matchingChild != null) {
            searchFromPosition(matchingChild, queryCodePoints, queryIndex + 1, matchedPokemon);
        }

        if (queryIndex == 0) {
            for (PokedexTrieNode child : current.children.values()) {
                searchFromPosition(child, queryCodePoints, 0, matchedPokemon);
            }
        }
    }

    private void findAllChildren(PokedexTrieNode current, Array<PokemonData> matchedPokemon) {
        if (current.endOfWord && !matchedPokemon.contains(current.pokemonData, true)) {
            matchedPokemon.add(current.pokemonData);
        }

        for (PokedexTrieNode child : current.children.values()) {
            findAllChildren(child, matchedPokemon);
        }
    }

    /**
     * Creates missing nodes along the code points; inserting a name equal to an earlier one
     * overwrites that node's pokemonData.
     */
    void insertIntoTrie(PokedexTrieNode current, String word, PokemonData pokemonData) {
        final String normalizedWord = word.toLowerCase();
        final int[] codePoints = getCodePoints(normalizedWord);

        for (int codePoint : codePoints) {
            if (!current.children.containsKey(codePoint)) {
                current.children.put(codePoint, new PokedexTrieNode());
            }
            current = current.children.get(codePoint);
        }
        current.endOfWord = true;
        current.pokemonData = pokemonData;
    }

    /**
     * Splits by code point so a surrogate pair becomes one trie key; for example, "ab" gives [97,
     * 98].
     */
    private int[] getCodePoints(String text) {
        int length = text.length();
        int[] codePoints = new int[text.codePointCount(0, length)];
        for (int i = 0, j = 0; i < length; ) {
            int cp = text.codePointAt(i);
            codePoints[j++] = cp;
            i += Character.charCount(cp);
        }
        return codePoints;
    }
}
