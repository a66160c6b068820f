package com.jalvera.game.client.util

import com.google.gson.annotations.SerializedName

/**
 * Metadata structure for tracking cached fonts and their usage information.
 */
data class FontCacheMetadata(
    @SerializedName("version")
    val version: Int = 2,
    
    @SerializedName("fonts")
    val fonts: MutableMap<String, FontCacheEntry> = mutableMapOf()
) {
    /**
     * Individual cache entry containing metadata about a cached font file.
     */
    data class FontCacheEntry(
        @SerializedName("cache_key")
        val cacheKey: String,
        
        @SerializedName("font_path")
        val fontPath: String,
        
        @SerializedName("size")
        val size: Int,
        
        @SerializedName("locale")
        val locale: String,
        
        @SerializedName("created_timestamp")
        val createdTimestamp: Long,
        
        @SerializedName("last_accessed")
        var lastAccessed: Long,
        
        @SerializedName("file_size")
        val fileSize: Long = 0L,
        
        @SerializedName("character_count")
        val characterCount: Int = 0,
        
        @SerializedName("texture_pages")
        val texturePages: Int = 1
    )
    
    /**
     * Updates or adds a cache entry under its cache key.
     */
    fun addOrUpdateEntry(entry: FontCacheEntry) {
        /**
         * An entry with an existing cache key replaces the stored one whole, including its
         * lastAccessed time.
         */
        fonts[entry.cacheKey] = entry
    }
    
    /**
     * Gets a cache entry and updates its last accessed timestamp.
     */
    fun getEntry(cacheKey: String): FontCacheEntry? {
        // Reading an entry counts as an access: it stamps lastAccessed with the current time, so
        // entries that are looked up are not aged out by removeOldEntries. A missing key returns
        // null and changes nothing.
        return fonts[cacheKey]?.apply {
            lastAccessed = System.currentTimeMillis()
        }
    }
    
    /**
     * Removes a cache entry from metadata.
     */
    fun removeEntry(cacheKey: String) {
        fonts.remove(cacheKey)
    }
    
    /**
     * Removes entries older than the specified age in milliseconds.
     */
    fun removeOldEntries(maxAgeMillis: Long) {
        val currentTime = System.currentTimeMillis()
        // Age is measured from lastAccessed, not createdTimestamp. An entry exactly maxAgeMillis
        // old is kept; only a strictly greater age is removed. Keys are collected first and
        // removed afterwards, so the map is not changed while it is being filtered.
        val entriesToRemove = fonts.filterValues { entry ->
            (currentTime - entry.lastAccessed) > maxAgeMillis
        }.keys
        
        entriesToRemove.forEach { fonts.remove(it) }
    }
}
