/*
 * Loads moves from the bundled Showdown JSON files for generations 7, 8 and 9 and merges them into
 * one map keyed by numeric id. get(file) parses one file into move records. It attaches each
 * move's translations from a CSV of English, Chinese and Spanish text. If a move has no CSV row,
 * it uses the file's own name and short description for every language. The no-argument get()
 * keeps every gen 9 move with its id and appends moves found only in the older files, numbering
 * them after the last gen 9 id.
 */
package com.jalvera.common.data

import com.google.gson.Gson
import com.jalvera.common.utils.LanguageKeys
import com.jalvera.common.utils.loadCSVWithHeaders
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ShowdownMoveDataProvider @Inject constructor(private val gson: Gson) : MappedDataLoader<Int, ShowdownMoveData> {
    override fun get(): Map<Int, ShowdownMoveData> {
        // The records are re-keyed by showdownId so that moves from the older files can be checked
        // against gen 9 by id string.
        val gen9Moves = get("gen9moves.json").values.associateBy { it.showdownId }.toMutableMap()
        val gen8Moves = get("gen8moves.json").values.associateBy { it.showdownId }.toMutableMap()
        // Moves missing from gen 9 are appended from older generations with fresh ids
        var maxId = gen9Moves.size
        get("gen7moves.json").values.forEach { if (!gen9Moves.containsKey(it.showdownId)) gen9Moves[it.showdownId] = it.copy(autoId = ++maxId) }
        // This runs after the gen 7 pass. A move missing from gen 9 but present in both older
        // files therefore keeps its gen 7 record and id.
        gen8Moves.values.forEach { if (!gen9Moves.containsKey(it.showdownId)) gen9Moves[it.showdownId] = it.copy(autoId = ++maxId) }
        // Ids stay unique because gen 9 records hold 1 to size. With 900 gen 9 moves, the first
        // appended move gets 901.
        return gen9Moves.values.associateBy { it.autoId }
    }

    fun get(file: String) : Map<Int, ShowdownMoveData> {
        val translatedMoveData = getTranslatedMoveData()
        val reader = InputStreamReader(getResourceAsStream("pokedex/showdown/$file"))
        val moveMap = gson.fromJson<Map<*, *>>(BufferedReader(reader), Map::class.java)
        val toReturn = HashMap<Int, ShowdownMoveData>()
        // Ids are 1-based positions in the parsed map's iteration order, so the same move can get
        // different ids in different files.
        moveMap.entries.forEachIndexed { index, entry ->
            val value = entry.value as Map<*, *>
            val showdownId = entry.key as String
            val name = value["name"].toString()
            val desc = value["shortDesc"].toString()
            val longDesc = value["desc"].toString()
            val category = MoveCategory.valueOf(value["category"].toString().uppercase(Locale.ENGLISH))
            val type = PokemonType.getValueFromString(value["type"].toString())
            val basePower = value["basePower"].toString().toDouble().toInt()
            val pp = value["pp"].toString().toDouble().toInt()
            // A boolean accuracy is stored as 0.
            val accuracy = if (value["accuracy"] is Boolean) 0 else value["accuracy"].toString().toDouble().toInt()
            // Any value but the text "false" or a missing key marks the move as
            // a Z-move.
            val isZMove = value["isZ"].let { it != null && it.toString() != "false" }
            val isDynamaxMove = value["isMax"].let { it != null && it.toString() != "false" }
            // A missing gen field gives 0.
            val gen = value["gen"]?.toString()?.toDouble()?.toInt() ?: 0
            val map = translatedMoveData[showdownId] ?: getEmptyTranslationMap(name, desc)
            // type!! throws if the type text is not recognised, just as valueOf above throws on an
            // unknown category.
            toReturn[index + 1] = ShowdownMoveData(index + 1, showdownId, name, desc, category, basePower, pp, type!!, accuracy, longDesc, isZMove, isDynamaxMove, map, gen)
        }
        return toReturn.toMutableMap()
    }

    private fun getEmptyTranslationMap(name: String, desc: String) : Map<String, TranslatedMoveData> {
        return LanguageKeys.ALL.associateWith { TranslatedMoveData(name, desc) }
    }

    /**
     * Keys each CSV row by its ID column to en, zh and es texts. A later row with the same ID
     * replaces an earlier one, and any null column value throws.
     */
    private fun getTranslatedMoveData() : Map<String, Map<String, TranslatedMoveData>> {
        val toReturn = mutableMapOf<String, Map<String, TranslatedMoveData>>()
        loadCSVWithHeaders("pokedex/translated_moves.csv") {
            val showdownId = it["ID"]
            val moveNameEnglish = it["Name"]
            val moveNameChinese = it["Name (Chinese)"]
            val moveNameSpanish = it["Name (Spanish)"]
            val moveDescriptionEnglish = it["Description (Short)"]
            val moveDescriptionChinese = it["Description (Chinese Short)"]
            val moveDescriptionSpanish = it["Description (Spanish Short)"]
            toReturn[showdownId] = mapOf(
                "en" to TranslatedMoveData(moveNameEnglish!!, moveDescriptionEnglish!!),
                "zh" to TranslatedMoveData(moveNameChinese!!, moveDescriptionChinese!!),
                "es" to TranslatedMoveData(moveNameSpanish!!, moveDescriptionSpanish!!)
            )
        }
        return toReturn
    }
}
