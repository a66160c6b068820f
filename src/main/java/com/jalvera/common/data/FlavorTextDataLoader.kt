/*
 * Reads pokedex/pokemon_flavor.csv through loadCSVWithHeaders and builds a map from each row's
 * pokemon_name to its flavor text. The text is stored only under the English key.
 */
package com.jalvera.common.data

import com.jalvera.common.utils.loadCSVWithHeaders
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FlavorTextDataLoader @Inject constructor() : MappedDataLoader<String, FlavorTextData> {

    override fun get(): Map<String, FlavorTextData> {
        val toReturn: MutableMap<String, FlavorTextData> = mutableMapOf()

        loadCSVWithHeaders("pokedex/pokemon_flavor.csv") { csvRecord ->
            val showdownId = csvRecord["pokemon_name"]
            val flavorText = csvRecord["flavor_text"]

            val englishData = TranslatedFlavorTextData(flavorText)

            // A repeated pokemon_name replaces the earlier row's entry, so the last row wins.
            toReturn[showdownId] = FlavorTextData(
                mapOf("en" to englishData)
            )
        }

        return toReturn
    }


}
