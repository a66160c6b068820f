package com.jalvera.game.client.ui.dialogs.settings

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Handles JSON serialization for GraphicsSettings.
 * File access goes through a platform-specific file handler.
 *
 * Loaded settings are cached.
 */
object GraphicsSettingsIO {
    private const val SETTINGS_FILENAME = "graphicsSettings.json"
    /**
     * Must be set through init before any other call here; otherwise the first file access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var platformFileHandler: PlatformFileHandler

    // Cache for settings to avoid repeated file system access
    @Volatile
    private var cachedSettings: GraphicsSettingsData? = null

    fun init(handler: PlatformFileHandler) {
        this.platformFileHandler = handler
    }

    /**
     * Gson instance with type adapter for DialogStyle.
     * Handles conversion between DialogStyle values and their string representation
     * for JSON serialization/deserialization.
     */
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(DialogStyle::class.java, DialogStyleAdapter())
        .create()

    /**
     * JSON adapter for DialogStyle.
     * Writes the storage string; reads it back, falling back to the default
     * style when the value is not a JSON string.
     */
    private class DialogStyleAdapter : JsonSerializer<DialogStyle>, JsonDeserializer<DialogStyle> {
        override fun serialize(src: DialogStyle, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return JsonPrimitive(src.toStorageString())
        }

        // Any non-string value, including a number or object, falls back to DEFAULT instead of
        // failing the whole settings parse.
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DialogStyle {
            return if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
                DialogStyle.fromString(json.asString)
            } else {
                DialogStyle.DEFAULT
            }
        }
    }

    fun checkAndCreateDefaultGraphicsSettings() {
        if (!platformFileHandler.fileExists(SETTINGS_FILENAME)) {
            val defaultData = GraphicsSettingsData().apply {
                fullScreen = false
            }
            saveSettings(defaultData)
        }
    }

    /**
     * Only seeds the resolution when no file exists yet; an existing file is never overwritten
     * with these sizes.
     */
    fun checkAndCreateDefaultGraphicsSettings(width: Int, height: Int) {
        if (!platformFileHandler.fileExists(SETTINGS_FILENAME)) {
            val defaultData = GraphicsSettingsData().apply {
                fullScreen = false
                this.resolutionWidth = width
                this.resolutionHeight = height
            }
            saveSettings(defaultData)
        }
    }

    /**
     * Returns the cached instance itself, so callers that mutate it change the cache without
     * saving. A missing file yields defaults that are written out and cached through saveSettings.
     */
    fun loadSettingsFromJson(): GraphicsSettingsData {
        // Return cached settings if available
        cachedSettings?.let { return it }

        if (!platformFileHandler.fileExists(SETTINGS_FILENAME)) {
            return GraphicsSettingsData().also {
                it.fullScreen = false
                saveSettings(it)
            }
        }

        // On any read or parse failure the defaults are cached but not written, so the bad file
        // stays on disk until the next save.
        return try {
            val jsonContent = platformFileHandler.readFile(SETTINGS_FILENAME)
            // Parsed values are clamped by ensureBounds before they are cached, so out-of-range
            // numbers from a hand-edited file never reach callers.
            gson.fromJson(jsonContent, GraphicsSettingsData::class.java)
                .apply { ensureBounds() }
                .also { cachedSettings = it }
        } catch (e: Exception) {
            e.printStackTrace()
            GraphicsSettingsData()
                .also { cachedSettings = it }
        }
    }

    /**
     * The cache is updated only after the write succeeds; a failed write leaves the previous cache
     * and is only logged.
     */
    fun saveSettings(data: GraphicsSettingsData) {
        try {
            val jsonContent = gson.toJson(data)
            platformFileHandler.writeFile(SETTINGS_FILENAME, jsonContent)
            // Update cache
            cachedSettings = data
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearCache() {
        cachedSettings = null
    }
}
