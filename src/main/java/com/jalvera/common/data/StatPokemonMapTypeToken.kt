/*
 * Keeps the full generic Map<String, StatPokemon> type so Gson can deserialize it.
 */
package com.jalvera.common.data

import com.google.gson.reflect.TypeToken

class StatPokemonMapTypeToken: TypeToken<Map<String, ShowdownToPBOSyncer.StatPokemon>>()
