package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.Preferences
import com.badlogic.gdx.utils.Json
import com.jalvera.game.client.preferences.PreferencesManager

/**
 * Singleton that persists per-player trade house settings across sessions
 */
class TradeHousePreferencesManager private constructor() {

    // get preferences from preferences manager
    private val preferences: Preferences = PreferencesManager.getInstance().tradeHousePreferences
    private val json = Json()

    companion object {
        // Each key is this prefix plus the player ID, so settings never collide between players.
        // An empty player ID still produces a valid key shared by all empty-ID callers.
        private const val KEY_PRO_MODE = "pro_mode_"
        private const val KEY_LAST_SELECTED_TAB = "last_selected_tab_"
        private const val KEY_POKEMON_FILTER_PRESETS = "pokemon_filter_presets_"
        private const val KEY_ITEM_FILTER_PRESETS = "item_filter_presets_"

        @Volatile
        private var instance: TradeHousePreferencesManager? = null

        @JvmStatic
        fun getInstance(): TradeHousePreferencesManager {
            // The first check skips locking once the instance exists. The second check, inside the
            // lock, stops two threads that both saw null from creating two managers. @Volatile
            // makes the published instance visible to other threads.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = TradeHousePreferencesManager()
                    }
                }
            }
            // This is non-null here, because both branches above leave instance assigned.
            return instance!!
        }
    }

    // Data classes for serialization
    data class PokemonFilterPreset(
        val name: String = "",
        val type1: Int = -1,
        val type2: Int = -1,
        val nature: String = "",
        val rarityId: Int = -1,
        val caughtRegionId: Int = -1,
        val ability: String = "",
        val originalTrainer: String = "",
        val ownerFilter: String = "",
        val isShiny: Boolean = false,
        val isAlpha: Boolean = false,
        val minHpIV: Int = 0,
        val minAtkIV: Int = 0,
        val minDefIV: Int = 0,
        val minSpAtkIV: Int = 0,
        val minSpDefIV: Int = 0,
        val minSpeedIV: Int = 0,
        val sortType: String = "",
        val sortOrder: String = ""
    )

    /**
     * Default values give the class a no-arg constructor, which libGDX Json needs when rebuilding
     * objects from stored arrays. Removing the defaults would make every read fall back to an
     * empty list.
     */
    data class ItemFilterPreset(
        val name: String = "",
        val searchQuery: String = "",
        val minPrice: Int = 0,
        val maxPrice: Int = Int.MAX_VALUE,
        val category: String = "",
        val sortType: String = "",
        val sortOrder: String = ""
    )

    /**
     * Get Pro Mode state for the player
     * @param playerId The player ID
     * @return true if Pro Mode is enabled, false otherwise
     */
    fun isProModeEnabled(playerId: String): Boolean {
        val key = KEY_PRO_MODE + playerId
        return preferences.getBoolean(key, false)
    }

    /**
     * Set Pro Mode state for the player
     * @param playerId The player ID
     * @param enabled true to enable Pro Mode, false to disable
     */
    fun setProModeEnabled(playerId: String, enabled: Boolean) {
        val key = KEY_PRO_MODE + playerId
        preferences.putBoolean(key, enabled)
        // Each setter flushes at once, so a crash after the call keeps the value. The cost is a
        // disk write per change.
        preferences.flush()
    }

    /**
     * Get last selected tab for the player
     * @param playerId The player ID
     * @return The last selected tab (defaults to "buy")
     */
    fun getLastSelectedTab(playerId: String): String {
        val key = KEY_LAST_SELECTED_TAB + playerId
        // If the player has never selected a tab, "buy" is returned. No check is made that the
        // stored tab still exists.
        return preferences.getString(key, "buy")
    }

    /**
     * Set last selected tab for the player
     * @param playerId The player ID
     * @param tab The selected tab
     */
    fun setLastSelectedTab(playerId: String, tab: String) {
        val key = KEY_LAST_SELECTED_TAB + playerId
        preferences.putString(key, tab)
        preferences.flush()
    }

    /**
     * Get Pokemon filter presets for the player
     * @param playerId The player ID
     * @return List of saved Pokemon filter presets
     */
    fun getPokemonFilterPresets(playerId: String): List<PokemonFilterPreset> {
        val key = KEY_POKEMON_FILTER_PRESETS + playerId
        val presetsJson = preferences.getString(key, "")
        // An unset key and an empty string are treated the same, returning an empty list without
        // invoking the parser.
        if (presetsJson.isEmpty()) {
            return emptyList()
        }
        return try {
            // Any parse failure, such as corrupt or stale JSON, yields an empty list. The next
            // save then overwrites the stored value, so those presets are lost rather than
            // repaired.
            json.fromJson(Array<PokemonFilterPreset>::class.java, presetsJson).toList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Save a Pokemon filter preset
     * @param playerId The player ID
     * @param preset The preset to save
     */
    fun savePokemonFilterPreset(playerId: String, preset: PokemonFilterPreset) {
        // This is a read-modify-write with no locking. Two concurrent saves for the same player
        // can each read the same list, and the later flush wins.
        val presets = getPokemonFilterPresets(playerId).toMutableList()
        // Remove existing preset with same name
        presets.removeAll { it.name == preset.name }
        // Add new preset
        presets.add(preset)
        // Keep only the latest 20 presets
        if (presets.size > 20) {
            // Only one entry can be over the cap here, since each save adds exactly one. Index 0
            // is the oldest, because new or renamed presets are appended at the end. For example,
            // 20 stored plus 1 new gives 21, and dropping index 0 brings it back to 20.
            presets.removeAt(0)
        }

        val key = KEY_POKEMON_FILTER_PRESETS + playerId
        val presetsJson = json.toJson(presets.toTypedArray())
        preferences.putString(key, presetsJson)
        preferences.flush()
    }

    /**
     * Delete a Pokemon filter preset
     * @param playerId The player ID
     * @param presetName The name of the preset to delete
     */
    fun deletePokemonFilterPreset(playerId: String, presetName: String) {
        val presets = getPokemonFilterPresets(playerId).toMutableList()
        // An unknown name leaves the list unchanged, but it is still rewritten and flushed. If the
        // stored JSON was unreadable, this persists an empty array.
        presets.removeAll { it.name == presetName }

        val key = KEY_POKEMON_FILTER_PRESETS + playerId
        val presetsJson = json.toJson(presets.toTypedArray())
        preferences.putString(key, presetsJson)
        preferences.flush()
    }

    /**
     * Get Item filter presets for the player
     * @param playerId The player ID
     * @return List of saved Item filter presets
     */
    fun getItemFilterPresets(playerId: String): List<ItemFilterPreset> {
        val key = KEY_ITEM_FILTER_PRESETS + playerId
        val presetsJson = preferences.getString(key, "")
        if (presetsJson.isEmpty()) {
            return emptyList()
        }
        return try {
            json.fromJson(Array<ItemFilterPreset>::class.java, presetsJson).toList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Save an Item filter preset
     * @param playerId The player ID
     * @param preset The preset to save
     */
    fun saveItemFilterPreset(playerId: String, preset: ItemFilterPreset) {
        val presets = getItemFilterPresets(playerId).toMutableList()
        // Remove existing preset with same name
        presets.removeAll { it.name == preset.name }
        // Add new preset
        presets.add(preset)
        // Keep only the latest 20 presets
        if (presets.size > 20) {
            // This follows the same rule as the Pokemon presets: the cap is 20, and only the
            // oldest entry is evicted.
            presets.removeAt(0)
        }

        val key = KEY_ITEM_FILTER_PRESETS + playerId
        val presetsJson = json.toJson(presets.toTypedArray())
        preferences.putString(key, presetsJson)
        preferences.flush()
    }

    /**
     * Delete an Item filter preset
     * @param playerId The player ID
     * @param presetName The name of the preset to delete
     */
    fun deleteItemFilterPreset(playerId: String, presetName: String) {
        val presets = getItemFilterPresets(playerId).toMutableList()
        presets.removeAll { it.name == presetName }

        val key = KEY_ITEM_FILTER_PRESETS + playerId
        val presetsJson = json.toJson(presets.toTypedArray())
        preferences.putString(key, presetsJson)
        preferences.flush()
    }
}
