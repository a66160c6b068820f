/*
 * Finds items by name, matching both the English names and the names translated into the current
 * game locale. Two maps feed it: one from lowercase full names, words and 3–8 character prefixes
 * to items, built once for English, and a second one for translations that is rebuilt whenever the
 * locale key changes. search looks in the localized map first and then the English one, drops
 * repeated itemIds, scores and sorts the hits, and caches the full sorted list per locale and
 * query. clearCache resets the cache, the localized map and its locale, but not the English map.
 */
package com.jalvera.game.client.ui.components

import com.badlogic.gdx.utils.IntMap
import com.jalvera.common.data.ItemData
import com.jalvera.game.client.assets.data.ItemDataWrapper
import com.jalvera.game.client.ui.dialogs.LocaleService
import java.util.Locale

/**
 * Búsqueda optimizada con índice localizado.
 * Cachea resultados y indexa todos los nombres (inglés + traducidos).
 */
class LocalizedItemSearchIndex(
    private val itemDataWrapper: ItemDataWrapper,
) {
    
    // Índice de búsqueda para el idioma actual
    private var localizedSearchIndex: Map<String, List<ItemData>>? = null
    /**
     * The locale the localized map was built for; ensureLocalizedIndex compares it with the
     * requested locale to decide whether to rebuild.
     */
    private var currentLocale: String? = null
    
    // Índice de inglés (siempre disponible)
    private val englishSearchIndex: Map<String, List<ItemData>> by lazy {
        // Built from itemDataWrapper.data on first access and never rebuilt, because clearCache
        // does not touch it.
        buildEnglishIndex()
    }
    
    // Cache de búsquedas recientes
    private val searchCache = mutableMapOf<String, List<SearchResult>>()
    /**
     * The cache is not evicted entry by entry: once it holds 50 keys, the whole map is emptied
     * before the next insert.
     */
    private val MAX_CACHE_SIZE = 50
    
    /**
     * Resultado de búsqueda con información de matching.
     */
    data class SearchResult(
        val itemId: Int,
        val itemData: ItemData,
        val displayName: String, // Nombre en el idioma actual
        val englishName: String, // Nombre en inglés (para referencia)
        val isLocalizedMatch: Boolean, // true si coincide en idioma local
        val matchScore: Int, // Puntuación de relevancia (mayor = mejor)
    )
    
    /**
     * Busca items por una consulta.
     * Retorna resultados ordenados por relevancia.
     */
    fun search(query: String, maxResults: Int = 15): List<SearchResult> {
        /**
         * The length is checked before trimming, so " a" passes here and then searches for the
         * single character "a"; queries that are rejected are not cached.
         */
        if (query.length < 2) return emptyList()
        
        val locale = getLocale()
        /**
         * The key uses the untrimmed query, so "sword" and "sword " are cached separately. Because
         * the full sorted list is stored, one entry serves any maxResults.
         */
        val cacheKey = "${locale}_${query.lowercase(Locale.ENGLISH)}"
        
        // Verificar cache
        searchCache[cacheKey]?.let { return it.take(maxResults) }
        
        val results = mutableListOf<SearchResult>()
        val searchTerm = query.lowercase(Locale.ENGLISH).trim()
        val searchLocale = getLocale()
        
        // IDs ya agregados para evitar duplicados
        val addedIds = mutableSetOf<Int>()
        
        // Primero buscar en idioma local (mayor prioridad)
        if (searchLocale != "en") {
            // Rebuilds only when the locale differs from currentLocale or clearCache has nulled
            // the map.
            ensureLocalizedIndex(searchLocale)
            
            // Buscar con el índice local
            val localResults = localizedSearchIndex?.let { searchInIndex(it, searchTerm, true) } ?: emptyList()
            for (item in localResults) {
                // searchInIndex removes repeats within one map, and addedIds removes repeats
                // across the localized and English passes by itemId.
                if (item.itemId !in addedIds) {
                    addedIds.add(item.itemId)
                    // The score compares the translated name with the normalized term;
                    // calculateMatchScore normalizes the name itself with the current locale.
                    val localizedName = itemDataWrapper.getTranslatedName(item.name) ?: item.name
                    results.add(
                        SearchResult(
                            itemId = item.itemId,
                            itemData = item,
                            displayName = localizedName,
                            englishName = item.name,
                            isLocalizedMatch = true,
                            matchScore = calculateMatchScore(
                                localizedName,
                                normalizeForSearch(searchTerm, searchLocale),
                                true
                            ),
                        )
                    )
                }
            }
        }
        
        // Buscar en inglés (resultados adicionales)
        val englishResults = searchInIndex(englishSearchIndex, searchTerm, false)
        /**
         * Only items not already found through their translation are added here. For locale "en"
         * this is the only pass, so every result has isLocalizedMatch false.
         */
        for (item in englishResults) {
            if (item.itemId !in addedIds) {
                addedIds.add(item.itemId)
                // Items found by their English name still display their translation when one
                // exists and the locale is not English.
                val displayName = if (searchLocale != "en") {
                    itemDataWrapper.getTranslatedName(item.name) ?: item.name
                } else {
                    item.name
                }
                results.add(
                    SearchResult(
                        itemId = item.itemId,
                        itemData = item,
                        displayName = displayName,
                        englishName = item.name,
                        isLocalizedMatch = false,
                        matchScore = calculateMatchScore(item.name, searchTerm, false),
                    )
                )
            }
        }
        
        // Ordenar por relevancia (prioridad a matches locales y mejor score)
        val sortedResults = results.sortedWith(
            compareByDescending<SearchResult> { it.isLocalizedMatch }
                .thenByDescending { it.matchScore }
                .thenBy { it.displayName }
        )
        
        // Guardar en cache
        if (searchCache.size >= MAX_CACHE_SIZE) {
            // Runs after sorting, so the cached list is already in final order: localized matches
            // first, then higher score, then displayName alphabetically.
            searchCache.clear()
        }
        searchCache[cacheKey] = sortedResults
        
        return sortedResults.take(maxResults)
    }
    
    /**
     * Limpia el cache de búsqueda y el índice localizado.
     */
    fun clearCache() {
        searchCache.clear()
        // Nulling both fields makes the next non-English search rebuild the localized map from
        // current translations.
        localizedSearchIndex = null
        currentLocale = null
    }
    
    /**
     * Obtiene un item localizado por ID.
     */
    fun getLocalizedItem(itemId: Int): SearchResult? {
        // The score is fixed at 100, and isLocalizedMatch is true for any non-English locale even
        // when getTranslatedName returns null and the English name is shown.
        val item = itemDataWrapper.getItem(itemId) ?: return null
        val locale = getLocale()
        val displayName = if (locale != "en") {
            itemDataWrapper.getTranslatedName(item.name) ?: item.name
        } else {
            item.name
        }
        return SearchResult(
            itemId = itemId,
            itemData = item,
            displayName = displayName,
            englishName = item.name,
            isLocalizedMatch = locale != "en",
            matchScore = 100,
        )
    }
    
    // ═══════════════════════════════════════════════════════════════
    // HELPERS PRIVADOS
    // ═══════════════════════════════════════════════════════════════
    
    private fun buildEnglishIndex(): Map<String, List<ItemData>> {
        val index = mutableMapOf<String, MutableList<ItemData>>()
        
        itemDataWrapper.data.forEach { entry: IntMap.Entry<ItemData> ->
            val item = entry.value
            // Items with non-positive ids or empty names are never indexed, so search cannot
            // return them.
            if (item.itemId <= 0 || item.name.isEmpty()) return@forEach
            
            val name = item.name.lowercase(Locale.ENGLISH)
            
            // Indexar nombre completo
            index.getOrPut(name) { mutableListOf() }.add(item)
            
            // Indexar palabras del nombre
            name.split(" ", "-", "_")
                .filter { it.length >= 2 }
                .forEach { word ->
                    index.getOrPut(word) { mutableListOf() }.add(item)
                }
            
            // Indexar por prefijos para autocompletado
            if (name.length >= 3) {
                // Prefix lengths run from 3 up to at most 8. For "iron sword" this adds the keys
                // "iro", "iron", "iron ", "iron s", "iron sw" and "iron swo", next to the
                // full-name key and the word keys "iron" and "sword". The item therefore appears
                // twice under "iron", which the set in searchInIndex absorbs.
                for (i in 3..minOf(name.length, 8)) {
                    val prefix = name.substring(0, i)
                    index.getOrPut(prefix) { mutableListOf() }.add(item)
                }
            }
        }
        
        return index
    }
    
    private fun ensureLocalizedIndex(locale: String) {
        if (currentLocale == locale && localizedSearchIndex != null) return
        
        val index = mutableMapOf<String, MutableList<ItemData>>()
        
        itemDataWrapper.data.forEach { entry: IntMap.Entry<ItemData> ->
            val item = entry.value
            if (item.itemId <= 0) return@forEach
            
            val translatedName = itemDataWrapper.getTranslatedName(item.name)
            // Items with no translation, or a translation equal to the English name, are left out
            // here; the English pass still finds them.
            if (translatedName == null || translatedName == item.name) return@forEach
            
            // Keys are folded the same way as search terms, so for es and pt an accented query and
            // an unaccented one reach the same key.
            val name = normalizeForSearch(translatedName, locale)
            
            // Indexar nombre completo
            index.getOrPut(name) { mutableListOf() }.add(item)
            
            // Indexar palabras del nombre
            name.split(" ", "-", "_")
                .filter { it.length >= 2 }
                .forEach { word ->
                    index.getOrPut(word) { mutableListOf() }.add(item)
                }
            
            // Indexar por prefijos para autocompletado
            if (name.length >= 3) {
                for (i in 3..minOf(name.length, 8)) {
                    val prefix = name.substring(0, i)
                    index.getOrPut(prefix) { mutableListOf() }.add(item)
                }
            }
        }
        
        localizedSearchIndex = index
        currentLocale = locale
    }
    
    private fun searchInIndex(
        index: Map<String, List<ItemData>>,
        searchTerm: String,
        isLocalized: Boolean,
    ): List<ItemData> {
        // A LinkedHashSet keeps the first-seen order and removes an item reached through several
        // keys, relying on ItemData equality.
        val results = mutableSetOf<ItemData>()
        
        // Buscar coincidencia exacta
        val normalizedTerm = if (isLocalized) normalizeForSearch(searchTerm, getLocale()) else searchTerm
        // A key that equals the term also passes the startsWith check below. Each search scans
        // every key, so its cost grows with the size of the map.
        index[normalizedTerm]?.let { results.addAll(it) }
        
        // Buscar por prefijo
        index.forEach { (key, items) ->
            if (key.startsWith(normalizedTerm)) {
                results.addAll(items)
            }
        }
        
        // Buscar por substring si hay pocos resultados
        if (results.size < 5) {
            // The substring fallback runs only when fewer than 5 distinct items have been found.
            // It skips keys already matched by prefix.
            index.forEach { (key, items) ->
                if (key.contains(normalizedTerm) && !key.startsWith(normalizedTerm)) {
                    results.addAll(items)
                }
            }
        }
        
        return results.toList()
    }
    
    private fun calculateMatchScore(itemName: String, searchTerm: String, isLocalized: Boolean): Int {
        // On the English path the term arrives already lowercased by search, so only the name
        // needs lowercasing here.
        val normalizedItem = if (isLocalized) normalizeForSearch(itemName, getLocale()) else itemName.lowercase(Locale.ENGLISH)
        
        // Names are split only on spaces here, unlike indexing, which also splits on "-" and "_".
        // For example, the term "swo" against "iron sword" is neither equal nor a prefix, but the
        // word "sword" starts with it, giving 60.
        return when {
            // Coincidencia exacta
            normalizedItem == searchTerm -> 100
            // Empieza con el término
            normalizedItem.startsWith(searchTerm) -> 80
            // Contiene el término al inicio de alguna palabra
            normalizedItem.split(" ").any { it.startsWith(searchTerm) } -> 60
            // Contiene el término
            normalizedItem.contains(searchTerm) -> 40
            else -> 0
        }
    }
    
    private fun normalizeForSearch(text: String, locale: String): String {
        var normalized = text.lowercase(Locale.ENGLISH)
        
        // Only es and pt fold accents and ñ/ç; every other locale is only lowercased with English
        // rules, so accented characters stay as they are.
        if (locale == "es" || locale == "pt") {
            normalized = normalized
                .replace("á", "a").replace("à", "a").replace("ã", "a").replace("â", "a")
                .replace("é", "e").replace("è", "e").replace("ê", "e")
                .replace("í", "i").replace("ì", "i")
                .replace("ó", "o").replace("ò", "o").replace("õ", "o").replace("ô", "o")
                .replace("ú", "u").replace("ù", "u")
                .replace("ñ", "n")
                .replace("ç", "c")
        }
        
        return normalized
    }
    
    private fun getLocale(): String {
        // The returned key is compared with "en", "es" and "pt" throughout this class and forms
        // part of every cache key.
        return LocaleService.getGameLocaleKey()
    }
}
