/*
 * Loads ability text from a bundled JSON resource and reshapes it into a map keyed by ability
 * name, with each entry carrying English text only.
 */
package com.jalvera.common.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AbilityDataLoader @Inject constructor(
    private val gson: Gson
) : MappedDataLoader<String, AbilityTextData> {
    override fun get(): Map<String, AbilityTextData> {
        val jsonString = getResourceAsStream("pokedex/abilities_text.json")
        val data = gson.fromJson<Map<String, InternalAbilityTextData>>(jsonString.reader(),
            object : TypeToken<Map<String, InternalAbilityTextData>>() {}.type)

        // Keys come from each entry's name, not from the JSON keys; if two entries share a name,
        // toMap keeps the later one.
        return data.values.map {
            val englishData = TranslatedAbilityData(it.name, it.desc, it.shortDesc)
            it.name to AbilityTextData(mapOf(
                "en" to englishData
            ))
        }.toMap()
    }
}
