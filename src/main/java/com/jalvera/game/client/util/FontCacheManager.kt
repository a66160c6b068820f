package com.jalvera.game.client.util

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.PixmapPacker
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.tools.bmfont.BitmapFontWriter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.message.MessageFactory

/**
 * Manages disk caching of generated fonts so that previously generated
 * font atlases can be reused instead of being generated again.
 */
class FontCacheManager {

    companion object {
        private const val CACHE_DIR = "font-cache"
        private const val METADATA_FILE = "cache.json"
        private const val FNT_EXT = ".fnt"
        private const val PNG_EXT = ".png"
        private const val CACHE_VERSION = 3
        private const val MAX_CACHE_AGE_DAYS = 30
        /**
         * 30 days = 30 * 86,400,000 ms = 2,592,000,000 ms; the 24L keeps the product in Long,
         * since the same value in Int arithmetic would overflow past Int.MAX_VALUE.
         */
        private const val MAX_CACHE_AGE_MILLIS = MAX_CACHE_AGE_DAYS * 24L * 60L * 60L * 1000L
    }

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private var cacheDir: FileHandle? = null
    private var metadata: FontCacheMetadata? = null

    /**
     * Metadata must be loaded before cleanupOldVersions, which returns early when metadata is
     * null.
     */
    init {
        initializeCacheDirectory()
        loadMetadata()

        // Clean up old cache versions on startup
        cleanupOldVersions()
    }

    private fun initializeCacheDirectory() {
        cacheDir = if (Gdx.files.isExternalStorageAvailable) {
            try {
                val dir = Gdx.files.external(CACHE_DIR)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                Gdx.app.log("FontCacheManager", "Using external cache directory: ${dir.path()}")
                dir
            } catch (e: Exception) {
                Gdx.app.error("FontCacheManager", "Failed to create external cache directory", e)
                reportException("Failed to create external cache directory", e)
                null
            }
        } else if (Gdx.files.isLocalStorageAvailable) {
            // Fall back to local storage
            try {
                val dir = Gdx.files.local(CACHE_DIR)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                Gdx.app.log("FontCacheManager", "Using local cache directory: ${dir.path()}")
                dir
            } catch (e: Exception) {
                Gdx.app.error("FontCacheManager", "Failed to create local cache directory", e)
                reportException("Failed to create local cache directory", e)
                null
            }
        } else {
            Gdx.app.log("FontCacheManager", "No storage available - disk caching disabled")
            null
        }
    }

    private fun loadMetadata() {
        if (cacheDir == null) return

        val metadataFile = cacheDir!!.child(METADATA_FILE)
        metadata = if (metadataFile.exists()) {
            try {
                val json = metadataFile.readString()
                gson.fromJson(json, FontCacheMetadata::class.java) ?: FontCacheMetadata()
            } catch (e: Exception) {
                Gdx.app.error("FontCacheManager", "Failed to load font cache metadata", e)
                reportException("Failed to load font cache metadata", e)
                // An unreadable metadata file is replaced by an empty one, so every font on disk
                // counts as not cached until it is regenerated.
                FontCacheMetadata()
            }
        } else {
            FontCacheMetadata()
        }

        // Cleanup old entries on load
        metadata?.removeOldEntries(MAX_CACHE_AGE_MILLIS)
        // Saves even when nothing changed, so the pruned entry list and a fresh file replacing an
        // unreadable one both reach disk.
        saveMetadata()
    }

    private fun saveMetadata() {
        if (cacheDir == null || metadata == null) return

        try {
            val metadataFile = cacheDir!!.child(METADATA_FILE)
            val json = gson.toJson(metadata)
            metadataFile.writeString(json, false)
        } catch (e: Exception) {
            Gdx.app.error("FontCacheManager", "Failed to save font cache metadata", e)
        }
    }

    /**
     * Generates a consistent cache key for font matching
     */
    fun getCacheKey(fontPath: String, size: Int, locale: String): String {
        // Spaces and hyphens both become underscores and case is dropped, so "A-B.ttf" and "a
        // b.otf" map to the same key.
        val fontName = fontPath.substringAfterLast('/')
            .substringBeforeLast('.')
            .replace(" ", "_")
            .replace("-", "_")
            .lowercase()
        // The version suffix is what cleanupOldVersions parses back, so the key must keep ending
        // in "_v<number>". Example: "fonts/Noto Sans-Bold.ttf", 18, "en" gives
        // "noto_sans_bold_18_en_v3".
        return "${fontName}_${size}_${locale}_v${CACHE_VERSION}"
    }

    /**
     * Checks if a cached font exists and is valid
     */
    fun hasCachedFont(cacheKey: String): Boolean {
        if (cacheDir == null) return false

        val fntFile = cacheDir!!.child(cacheKey + FNT_EXT)
        val pngFile = cacheDir!!.child(cacheKey + PNG_EXT)

        // Check if the .fnt exists
        if (!fntFile.exists()) {
            return false
        }

        // A font without a metadata entry is not considered cached
        val entry = metadata?.getEntry(cacheKey)
        // Files left behind without a metadata entry, such as after a failed save, are not reused.
        if (entry == null) return false

        // Single-page fonts are checked only through the main .png below; per-page files named
        // "<key>_<i>.png" are checked only when the entry records more than one page.
        if (entry.texturePages > 1) {
            // Check if all texture pages exist
            for (i in 0 until entry.texturePages) {
                val pageFile = cacheDir!!.child("${cacheKey}_${i}${PNG_EXT}")
                if (!pageFile.exists()) {
                    return false
                }
            }
        } else if (!pngFile.exists()) {
            return false
        }

        return true
    }

    /**
     * Generates a font using FreeTypeFontGenerator and caches it to disk.
     * The font is generated using the provided parameters and saved for reuse.
     *
     * @return true if font was successfully generated and cached
     */
    fun generateAndCacheFont(
        generator: FreeTypeFontGenerator,
        parameters: FreeTypeFontGenerator.FreeTypeFontParameter,
        cacheKey: String,
        fontPath: String,
        size: Int,
        locale: String
    ): Boolean {
        if (cacheDir == null) return false

        try {
            // Create PixmapPacker with a locale-dependent page size
            val pageSize = when (locale) {
                "ja", "ko", "zh" -> 2048
                else -> 1024
            }
            // Padding of 2 pixels between glyphs; the packer is disposed in the finally block
            // whether or not generation succeeds.
            parameters.packer = PixmapPacker(
                pageSize,
                pageSize,
                Pixmap.Format.RGBA8888,
                2,
                false,
                PixmapPacker.SkylineStrategy()
            )

            // Set default shadow properties
            if (parameters.shadowOffsetX == 0 && parameters.shadowOffsetY == 0) {
                parameters.shadowOffsetY = 1
                parameters.shadowColor = Color(0f, 0f, 0f, 0.45f)
            }

            // Generate font data; the glyphs are packed into the packer's pages
            val fontData = generator.generateData(parameters)

            val pixmapPacker = parameters.packer

            // Save font using our custom method that handles multi-texture fonts
            val saved = saveFontWithPacker(fontData, pixmapPacker, cacheKey, fontPath, size, locale, pageSize, parameters.characters?.length ?: 256)

            // Failure returns false after the finally block releases the packer; exceptions are
            // reported to the server, while a false result from saving is only logged here.
            if (saved) {
                Gdx.app.log("FontCacheManager", "Generated and cached font to disk: $cacheKey")
                return true
            } else {
                Gdx.app.error("FontCacheManager", "Failed to cache font: $cacheKey")
            }
        } catch (e: Exception) {
            Gdx.app.error("FontCacheManager", "Failed to generate font: $cacheKey", e)
            reportException("Failed to generate and cache font: $cacheKey", e)
        } finally {
            // Always clean up packer
            parameters.packer?.dispose()
        }

        return false
    }

    /**
     * Reports exceptions to the server
     */
    private fun reportException(message: String, e: Exception) {
        try {
            // Any failure in reporting, including a missing network service, is swallowed so that
            // cache errors never propagate to callers.
            val networkService = ClientModule.getNetworkService()
            val messageFactory = ClientModule.getInstance(MessageFactory::class.java)

            val exceptionMessage = messageFactory.getExceptionMessage("FontCache: $message", e)
            networkService.sendTcp(exceptionMessage)
        } catch (reportError: Exception) {
            // Fallback logging for exception reporting failure
            Gdx.app.debug("FontCacheManager", "Failed to report exception to server", reportError)
        }
    }

    /**
     * Saves font data and texture with metadata using a PixmapPacker
     */
    private fun saveFontWithPacker(
        fontData: FreeTypeFontGenerator.FreeTypeBitmapFontData,
        packer: PixmapPacker?,
        cacheKey: String,
        fontPath: String,
        size: Int,
        locale: String,
        pageSize: Int,
        characterCount: Int = 256
    ): Boolean {
        if (packer == null || cacheDir == null) return false

        try {
            // Write all PixMap pages from the packer to disk
            val pagesRefs = BitmapFontWriter.writePixmaps(packer.pages, cacheDir!!, cacheKey)

            // Create font info
            val fontInfo = BitmapFontWriter.FontInfo().apply {
                face = fontPath.substringAfterLast('/').substringBeforeLast('.')
                this.size = size
                bold = false
                italic = false
                charset = ""
                unicode = true
                stretchH = 100
                smooth = true
                aa = 1
                padding = BitmapFontWriter.Padding()
                padding.up = 1
                padding.down = 1
                padding.left = 1
                padding.right = 1
                spacing = BitmapFontWriter.Spacing()
                spacing.horizontal = 1
                spacing.vertical = 1
            }

            // Write the .fnt file
            val fntFile = cacheDir!!.child(cacheKey + FNT_EXT)
            BitmapFontWriter.writeFont(
                fontData as BitmapFont.BitmapFontData,
                pagesRefs,
                fntFile,
                fontInfo,
                pageSize,
                pageSize
            )

            // Calculate total file size
            var totalSize = fntFile.length()
            // Missing page files are skipped, so the recorded size can be smaller than what was
            // written.
            for (pageRef in pagesRefs) {
                val pageFile = cacheDir!!.child(pageRef)
                if (pageFile.exists()) {
                    totalSize += pageFile.length()
                }
            }

            // Update metadata
            val cacheEntry = FontCacheMetadata.FontCacheEntry(
                cacheKey = cacheKey,
                fontPath = fontPath,
                size = size,
                locale = locale,
                createdTimestamp = System.currentTimeMillis(),
                lastAccessed = System.currentTimeMillis(),
                fileSize = totalSize,
                characterCount = characterCount,
                texturePages = pagesRefs.size
            )

            metadata?.addOrUpdateEntry(cacheEntry)
            saveMetadata()

            Gdx.app.log("FontCacheManager", "Font saved to cache: $cacheKey (${totalSize / 1024} KB, ${pagesRefs.size} pages)")
            return true

        } catch (e: Exception) {
            Gdx.app.error("FontCacheManager", "Failed to save font with packer: $cacheKey", e)
            reportException("Failed to save font to disk: $cacheKey", e)
            return false
        }
    }

    /**
     * Removes a cached font from disk and metadata
     */
    fun removeCachedFont(cacheKey: String) {
        if (cacheDir == null) return

        try {
            // Remove main .fnt file
            val fntFile = cacheDir!!.child(cacheKey + FNT_EXT)
            if (fntFile.exists()) {
                fntFile.delete()
            }

            // Check if this is a multi-texture font
            val entry = metadata?.getEntry(cacheKey)
            // Single-page entries, and keys with no entry at all, fall back to deleting only
            // "<key>.png".
            if (entry != null && entry.texturePages > 1) {
                // Remove all texture pages
                for (i in 0 until entry.texturePages) {
                    val pageFile = cacheDir!!.child("${cacheKey}_${i}${PNG_EXT}")
                    if (pageFile.exists()) {
                        pageFile.delete()
                    }
                }
            } else {
                // Remove single .png texture file
                val pngFile = cacheDir!!.child(cacheKey + PNG_EXT)
                if (pngFile.exists()) {
                    pngFile.delete()
                }
            }

            // Update metadata
            metadata?.removeEntry(cacheKey)
            saveMetadata()

            Gdx.app.log("FontCacheManager", "Removed cached font: $cacheKey")
        } catch (e: Exception) {
            Gdx.app.error("FontCacheManager", "Failed to remove cached font: $cacheKey", e)
        }
    }

    /**
     * Clears all cached fonts
     */
    fun clearCache() {
        if (cacheDir == null) return

        // Remove all cache entries
        metadata?.fonts?.keys?.toList()?.forEach { cacheKey ->
            removeCachedFont(cacheKey)
        }

        // Clear metadata
        metadata = FontCacheMetadata()
        saveMetadata()

        Gdx.app.log("FontCacheManager", "Font cache cleared")
    }

    /**
     * Gets cache statistics for debugging
     */
    fun getCacheStats(): String {
        // Metadata is null only when no cache directory could be set up.
        if (metadata == null) return "Cache not available"

        val totalFonts = metadata!!.fonts.size
        val totalSize = metadata!!.fonts.values.sumOf { it.fileSize }
        // Reported in binary megabytes; 3,145,728 bytes shows as 3.00 MB.
        val totalSizeMB = totalSize / (1024.0 * 1024.0)

        return "Cached fonts: $totalFonts, Total size: %.2f MB".format(totalSizeMB)
    }

    /**
     * Cleanup old cache entries
     */
    fun cleanupOldEntries() {
        // saveMetadata does nothing without a cache directory, so in that case pruning happens
        // only in memory.
        metadata?.removeOldEntries(MAX_CACHE_AGE_MILLIS)
        saveMetadata()
    }

    /**
     * Clean up cache entries from old versions
     */
    private fun cleanupOldVersions() {
        if (cacheDir == null || metadata == null) return

        val currentVersion = CACHE_VERSION
        try {
            // The filter builds a separate map, so removeCachedFont can remove entries from
            // metadata.fonts while this loop iterates over the copy.
            val oldVersionEntries = metadata!!.fonts.filter { (key, _) ->
                // Extract version from cache key (ends with _v{number})
                val versionPart = key.substringAfterLast("_v", "")
                val version = versionPart.toIntOrNull() ?: 0
                // Only lower versions are removed; a key from a higher version is kept.
                version < currentVersion
            }

            if (oldVersionEntries.isNotEmpty()) {
                Gdx.app.log("FontCacheManager", "Cleaning up ${oldVersionEntries.size} fonts from old cache versions")

                oldVersionEntries.keys.forEach { cacheKey ->
                    removeCachedFont(cacheKey)
                }

                Gdx.app.log("FontCacheManager", "Old cache versions cleaned up")
            }
        } catch (e: Exception) {
            Gdx.app.error("FontCacheManager", "Failed to cleanup old cache versions", e)
        }
    }
}
