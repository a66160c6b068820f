/*
 * Stores the shop's per-player favorites, purchase history, buy-back items, shopping lists,
 * statistics and settings as strings in one shared libGDX Preferences store. Each record kind has
 * a key built from a fixed prefix plus the player id, and a get/save pair that reads and writes
 * it. Saves build JSON by hand with a StringBuilder and flush at once, while reads parse with
 * JsonReader and walk children through asObject and asArray. Buy-back entries expire after five
 * minutes, and that is checked on both read and save. The single instance comes from getInstance,
 * because the constructor is private.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.utils.Json
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * Shop Preferences Manager
 * 
 * Gerenciador de preferências e histórico do shop.
 * Responsável por persistência de favoritos, histórico de compras,
 * configurações e listas de compras.
 */
class ShopPreferencesManager private constructor() {
    
    /**
     * Holds the key prefixes, size limits and the lazily created singleton.
     */
    companion object {
        /**
         * Each prefix is joined directly to the player id, so "shop_history_" plus "42" gives
         * "shop_history_42". Different players never share a key unless their ids collide after
         * joining.
         */
        private const val KEY_HISTORY = "shop_history_"
        private const val KEY_FAVORITES = "shop_favorites_"
        private const val KEY_LISTS = "shop_lists_"
        private const val KEY_PREFERENCES = "shop_preferences_"
        private const val KEY_STATS = "shop_stats_"
        private const val KEY_BUYBACK = "shop_buyback_"
        
        /**
         * Only savePurchaseHistory applies this cap; reads return whatever is stored.
         */
        private const val MAX_HISTORY_ITEMS = 100
        private const val MAX_BUYBACK_ITEMS = 20
        /**
         * 5 × 60 × 1000 = 300000 ms, compared against System.currentTimeMillis differences.
         */
        private const val BUYBACK_EXPIRY_TIME = 5 * 60 * 1000L // 5 minutos
        
        @Volatile
        private var instance: ShopPreferencesManager? = null
        
        /**
         * Double-checked locking: the lock is only taken while no instance exists yet.
         */
        fun getInstance(): ShopPreferencesManager {
            if (instance == null) {
                synchronized(this) {
                    // The second check stops two threads that both passed the first check from
                    // each creating an instance.
                    if (instance == null) {
                        instance = ShopPreferencesManager()
                    }
                }
            }
            return instance!!
        }
    }
    
    /**
     * Gdx.app must already be initialised when the first getInstance call runs, since this
     * initializer runs inside the constructor.
     */
    private val preferences: Preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
    private val json = Json()
    
    // === Gerenciamento de Favoritos ===
    fun getFavorites(playerId: String): Set<Int> {
        // Favorites are stored as comma-separated integers, such as "3,7,12".
        val key = KEY_FAVORITES + playerId
        val favoritesStr = preferences.getString(key, "")
        
        if (favoritesStr.isEmpty()) {
            return emptySet()
        }
        
        // Pieces that fail to parse are dropped, so "3,x,7" yields {3, 7}, and repeated ids
        // collapse into one entry of the set.
        return favoritesStr.split(",").mapNotNull { 
            try { it.toInt() } catch (e: NumberFormatException) { null }
        }.toSet()
    }
    
    fun saveFavorites(playerId: String, favorites: Set<Int>) {
        val key = KEY_FAVORITES + playerId
        // An empty set joins to "", which getFavorites reads back as an empty set.
        val favoritesStr = favorites.joinToString(",")
        preferences.putString(key, favoritesStr)
        // flush writes to storage right away, so each save call costs a disk write.
        preferences.flush()
    }
    
    // === Gerenciamento de Histórico ===
    fun getPurchaseHistory(playerId: String): List<ModernShopDialog.PurchaseRecord> {
        val key = KEY_HISTORY + playerId
        val historyJson = preferences.getString(key, "")
        
        if (historyJson.isEmpty()) {
            return emptyList()
        }
        
        // Records are added in stored order, so the list keeps the order in which it was last
        // saved.
        val result = mutableListOf<ModernShopDialog.PurchaseRecord>()
        try {
            val jsonArray = JsonReader().parse(historyJson)
            // libGDX getInt and getLong throw when a field is missing, which ends the loop early.
            asArray(jsonArray).forEach { jsonValue ->
                result.add(
                    ModernShopDialog.PurchaseRecord(
                        itemId = jsonValue.getInt("itemId"),
                        quantity = jsonValue.getInt("quantity"),
                        timestamp = jsonValue.getLong("timestamp")
                    )
                )
            }
        } catch (e: Exception) {
            // Mantém os registros lidos até o erro
        }
        return result
    }
    
    /**
     * Writes a JSON array of objects holding itemId, quantity and timestamp, which is the shape
     * getPurchaseHistory parses.
     */
    fun savePurchaseHistory(playerId: String, history: List<ModernShopDialog.PurchaseRecord>) {
        val key = KEY_HISTORY + playerId
        
        // Limitar tamanho do histórico
        val limitedHistory = if (history.size > MAX_HISTORY_ITEMS) {
            // Keeps the tail of the list. With 130 records, the first 30 are dropped and indices
            // 30 to 129 are stored.
            history.takeLast(MAX_HISTORY_ITEMS)
        } else {
            history
        }
        
        val jsonBuilder = StringBuilder()
        jsonBuilder.append("[")
        limitedHistory.forEachIndexed { index, record ->
            if (index > 0) jsonBuilder.append(",")
            jsonBuilder.append("{")
            jsonBuilder.append("\"itemId\":${record.itemId},")
            jsonBuilder.append("\"quantity\":${record.quantity},")
            jsonBuilder.append("\"timestamp\":${record.timestamp}")
            jsonBuilder.append("}")
        }
        jsonBuilder.append("]")
        
        preferences.putString(key, jsonBuilder.toString())
        preferences.flush()
    }
    
    // === Gerenciamento de Buy-Back (Recompra) ===
    fun getBuyBackItems(playerId: String): List<BuyBackItem> {
        // Expired entries are dropped here but not deleted from storage until the next save.
        val key = KEY_BUYBACK + playerId
        val buybackJson = preferences.getString(key, "")
        
        if (buybackJson.isEmpty()) {
            return emptyList()
        }
        
        // The time is read once so every entry is judged against the same instant.
        val currentTime = System.currentTimeMillis()
        
        val result = mutableListOf<BuyBackItem>()
        try {
            val jsonArray = JsonReader().parse(buybackJson)
            asArray(jsonArray).forEach { jsonValue ->
                val item = BuyBackItem(
                    itemId = jsonValue.getInt("itemId"),
                    quantity = jsonValue.getInt("quantity"),
                    sellPrice = jsonValue.getInt("sellPrice"),
                    timestamp = jsonValue.getLong("timestamp")
                )
                
                // Verificar se o item ainda não expirou
                if (currentTime - item.timestamp < BUYBACK_EXPIRY_TIME) {
                    // An item stamped at t is kept until t + 299999 ms and gone from t + 300000 ms
                    // on.
                    result.add(item)
                }
            }
        } catch (e: Exception) {
            // Mantém os itens lidos até o erro
        }
        return result
    }
    
    /**
     * Expired items are filtered out first and the cap applied after. For example, 25 items with 4
     * expired leave 21, of which the last 20 are kept.
     */
    fun saveBuyBackItems(playerId: String, items: List<BuyBackItem>) {
        val key = KEY_BUYBACK + playerId
        val currentTime = System.currentTimeMillis()
        
        // Filtrar itens válidos e limitar quantidade
        val validItems = items
            .filter { currentTime - it.timestamp < BUYBACK_EXPIRY_TIME }
            .takeLast(MAX_BUYBACK_ITEMS)
        
        val jsonBuilder = StringBuilder()
        jsonBuilder.append("[")
        validItems.forEachIndexed { index, item ->
            if (index > 0) jsonBuilder.append(",")
            jsonBuilder.append("{")
            jsonBuilder.append("\"itemId\":${item.itemId},")
            jsonBuilder.append("\"quantity\":${item.quantity},")
            jsonBuilder.append("\"sellPrice\":${item.sellPrice},")
            jsonBuilder.append("\"timestamp\":${item.timestamp}")
            jsonBuilder.append("}")
        }
        jsonBuilder.append("]")
        
        preferences.putString(key, jsonBuilder.toString())
        preferences.flush()
    }
    
    // === Gerenciamento de Listas de Compras ===
    fun getShoppingLists(playerId: String): Map<String, ShoppingList> {
        // Stored as one JSON object whose keys are the list names and whose values hold an items
        // array.
        val key = KEY_LISTS + playerId
        val listsJson = preferences.getString(key, "")
        
        // Only a missing key falls back to the defaults. A saved empty map is stored as "{}" and
        // reads back as an empty map.
        if (listsJson.isEmpty()) {
            // Listas padrão
            return getDefaultShoppingLists()
        }
        
        return try {
            val jsonObject = JsonReader().parse(listsJson)
            // The map key and ShoppingList.name both come from the parsed field name, which
            // JsonReader has already unescaped. The name saved inside the list object itself is
            // never written.
            asObject(jsonObject).mapValues { (_, jsonValue) ->
                ShoppingList(
                    name = jsonValue.name(),
                    items = asArray(jsonValue.get("items")).map { itemValue ->
                        ShoppingListItem(
                            itemId = itemValue.getInt("itemId"),
                            quantity = itemValue.getInt("quantity")
                        )
                    }
                )
            }
        } catch (e: Exception) {
            // Any parse failure discards everything read so far and returns the defaults, unlike
            // the history and statistics readers.
            getDefaultShoppingLists()
        }
    }
    
    /**
     * The items of each list become an array of objects holding itemId and quantity, nested under
     * the escaped list name.
     */
    fun saveShoppingLists(playerId: String, lists: Map<String, ShoppingList>) {
        val key = KEY_LISTS + playerId
        
        val jsonBuilder = StringBuilder()
        jsonBuilder.append("{")
        var first = true
        
        lists.forEach { (name, list) ->
            if (!first) jsonBuilder.append(",")
            first = false
            
            // Escapa barras e aspas do nome para manter o JSON válido
            val escapedName = name.replace("\\", "\\\\").replace("\"", "\\\"")
            // Backslashes are escaped before quotes, because the other order would double the
            // backslashes just added for quotes.
            jsonBuilder.append("\"$escapedName\":{")
            jsonBuilder.append("\"items\":[")
            
            list.items.forEachIndexed { index, item ->
                if (index > 0) jsonBuilder.append(",")
                jsonBuilder.append("{")
                jsonBuilder.append("\"itemId\":${item.itemId},")
                jsonBuilder.append("\"quantity\":${item.quantity}")
                jsonBuilder.append("}")
            }
            
            jsonBuilder.append("]}")
        }
        
        jsonBuilder.append("}")
        
        preferences.putString(key, jsonBuilder.toString())
        preferences.flush()
    }
    
    // === Gerenciamento de Estatísticas ===
    fun getStatistics(playerId: String): MutableMap<Int, ModernShopDialog.ItemStatistics> {
        // Statistics are a JSON object keyed by item id written as a string, such as "15":{...}.
        val key = KEY_STATS + playerId
        val statsJson = preferences.getString(key, "")
        
        if (statsJson.isEmpty()) {
            return mutableMapOf()
        }
        
        val result = mutableMapOf<Int, ModernShopDialog.ItemStatistics>()
        try {
            val jsonObject = JsonReader().parse(statsJson)
            // A key that is not an integer makes toInt throw, which stops the walk, so entries
            // after it are lost.
            asObject(jsonObject).forEach { (keyStr, jsonValue) ->
                result[keyStr.toInt()] = ModernShopDialog.ItemStatistics(
                    timesPurchased = jsonValue.getInt("timesPurchased"),
                    totalQuantity = jsonValue.getInt("totalQuantity"),
                    lastPurchaseTime = jsonValue.getLong("lastPurchaseTime")
                )
            }
        } catch (e: Exception) {
            // Mantém as estatísticas lidas até o erro
        }
        // The map is mutable so callers can update counts and pass it back to saveStatistics.
        return result
    }
    
    fun saveStatistics(playerId: String, statistics: Map<Int, ModernShopDialog.ItemStatistics>) {
        val key = KEY_STATS + playerId
        
        val jsonBuilder = StringBuilder()
        jsonBuilder.append("{")
        var first = true
        
        statistics.forEach { (itemId, stats) ->
            if (!first) jsonBuilder.append(",")
            first = false
            
            // Int keys are written as quoted numbers so that getStatistics can turn them back with
            // toInt.
            jsonBuilder.append("\"$itemId\":{")
            jsonBuilder.append("\"timesPurchased\":${stats.timesPurchased},")
            jsonBuilder.append("\"totalQuantity\":${stats.totalQuantity},")
            jsonBuilder.append("\"lastPurchaseTime\":${stats.lastPurchaseTime}")
            jsonBuilder.append("}")
        }
        
        jsonBuilder.append("}")
        
        preferences.putString(key, jsonBuilder.toString())
        preferences.flush()
    }
    
    // === Gerenciamento de Preferências de Usuário ===
    fun getUserPreferences(playerId: String): ShopUserPreferences {
        // Missing fields fall back one by one to the same defaults the data class declares.
        val key = KEY_PREFERENCES + playerId
        val prefsJson = preferences.getString(key, "")
        
        if (prefsJson.isEmpty()) {
            return ShopUserPreferences() // Valores padrão
        }
        
        return try {
            val jsonValue = JsonReader().parse(prefsJson)
            ShopUserPreferences(
                defaultCategory = jsonValue.getString("defaultCategory", "ALL"),
                defaultSort = jsonValue.getString("defaultSort", "NAME_ASC"),
                showTooltips = jsonValue.getBoolean("showTooltips", true),
                soundEnabled = jsonValue.getBoolean("soundEnabled", true)
            )
        } catch (e: Exception) {
            // Unparseable JSON yields all the defaults rather than a partial result.
            ShopUserPreferences()
        }
    }
    
    fun saveUserPreferences(playerId: String, userPrefs: ShopUserPreferences) {
        val key = KEY_PREFERENCES + playerId
        
        val jsonBuilder = StringBuilder()
        jsonBuilder.append("{")
        // The string values are inserted between quotes without escaping.
        jsonBuilder.append("\"defaultCategory\":\"${userPrefs.defaultCategory}\",")
        jsonBuilder.append("\"defaultSort\":\"${userPrefs.defaultSort}\",")
        jsonBuilder.append("\"showTooltips\":${userPrefs.showTooltips},")
        jsonBuilder.append("\"soundEnabled\":${userPrefs.soundEnabled}")
        jsonBuilder.append("}")
        
        preferences.putString(key, jsonBuilder.toString())
        preferences.flush()
    }
    
    // === Dados Padrão ===
    private fun getDefaultShoppingLists(): Map<String, ShoppingList> {
        // A new map is built on each call, so callers cannot change the defaults that later calls
        // return.
        return mapOf(
            "Battle Preparation" to ShoppingList(
                name = "Battle Preparation",
                items = listOf(
                    ShoppingListItem(1, 10),
                    ShoppingListItem(2, 5),
                    ShoppingListItem(10, 5),
                    ShoppingListItem(15, 10)
                )
            ),
            "Catching Kit" to ShoppingList(
                name = "Catching Kit",
                items = listOf(
                    ShoppingListItem(20, 20),
                    ShoppingListItem(21, 10),
                    ShoppingListItem(22, 5)
                )
            ),
            "Status Recovery" to ShoppingList(
                name = "Status Recovery",
                items = listOf(
                    ShoppingListItem(11, 5),
                    ShoppingListItem(12, 5),
                    ShoppingListItem(13, 5),
                    ShoppingListItem(14, 5)
                )
            )
        )
    }
    
    // === Classes de Dados ===
    data class BuyBackItem(
        val itemId: Int,
        val quantity: Int,
        val sellPrice: Int,
        val timestamp: Long
    )
    
    /**
     * The map key passed to saveShoppingLists is what gets stored, so name only survives a round
     * trip when it matches that key.
     */
    data class ShoppingList(
        val name: String,
        val items: List<ShoppingListItem>
    )
    
    data class ShoppingListItem(
        val itemId: Int,
        val quantity: Int
    )
    
    /**
     * These defaults are repeated as fallbacks in getUserPreferences, so a change here should be
     * mirrored there.
     */
    data class ShopUserPreferences(
        val defaultCategory: String = "ALL",
        val defaultSort: String = "NAME_ASC",
        val showTooltips: Boolean = true,
        val soundEnabled: Boolean = true
    )
    
    // === Métodos Auxiliares ===
    private fun asObject(value: JsonValue): Map<String, JsonValue> {
        /**
         * mutableMapOf keeps insertion order, so entries come back in document order.
         */
        val entries = mutableMapOf<String, JsonValue>()
        /**
         * libGDX JsonValue keeps children as a linked list reached through child and next.
         */
        var current = value.child
        while (current != null) {
            // If a name repeats, the later child overwrites the earlier one.
            entries[current.name()] = current
            current = current.next
        }
        return entries
    }

    /**
     * Any value with children is accepted, so an object passed here yields its fields as a list.
     */
    private fun asArray(value: JsonValue): List<JsonValue> {
        val entries = mutableListOf<JsonValue>()
        var current = value.child
        while (current != null) {
            entries.add(current)
            current = current.next
        }
        return entries
    }
}
