/*
 * Hands out BitmapFonts keyed by file, size and locale, generating each with FreeType on its first
 * request and returning the same instance afterwards. Every request passes through loadOnce, whose
 * map owns the fonts. Non-Chinese locales go through the FontCacheManager disk cache, while the zh
 * locale, the Chinese entry point and custom fonts generate directly, with one
 * FreeTypeFontGenerator kept per file. A loading screen calls queueCoreFonts once, then calls
 * update until it returns true and reads getProgress for its bar.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.settings.CustomFontLoaderDialog

/**
 * Hands out FreeType fonts by file and pixel size, generating each once and keeping it for every
 * later caller. Glyph atlases of the usual fonts are cached on disk through [FontCacheManager], so
 * a later start loads them instead of generating them again. In the Chinese game language fonts
 * make their glyphs as text needs them, as does [getFontInChinese] in any language; those are
 * kept in memory only.
 */
class FontManager internal constructor(private val gameLocaleKey: () -> String) {

    companion object {
        /**
         * Created on the first getInstance call, without locking; every later call returns the
         * same instance.
         */
        private var instance: FontManager? = null

        /**
         * The locale comes from a lambda read on each request, so a change of game language gives
         * new cache keys without a new instance.
         */
        @JvmStatic
        fun getInstance(): FontManager =
            instance ?: FontManager { LocaleService.getGameLocaleKey() }.also { instance = it }

        /**
         * The font at [path] (an asset path) in [size] pixels.
         */
        @JvmStatic
        fun getFont(path: String, size: Int): BitmapFont = getInstance().getFontFromCacheOrLoad(path, size)

        /**
         * The font at [path] able to show Chinese text whatever the game language: glyphs the text
         * needs are made when it is first drawn or measured.
         */
        @JvmStatic
        fun getFontInChinese(path: String, size: Int): BitmapFont =
            getInstance().loadOnce("$path:$size:cjk") { getInstance().generateIncremental(Gdx.files.internal(path), size) }

        /**
         * A chat font by name: a custom font the player added (see [CustomFontLoaderDialog]) is read
         * from its file, any other name goes through [Fonts.fontForChatFromName]. Throws when a
         * custom font file cannot be read.
         */
        @JvmStatic
        fun getFontWithCustomSupport(fontName: String, size: Int): BitmapFont {
            // Custom fonts are looked up by name first; only a name missing from that map falls
            // back to the built-in list.
            val customPath = CustomFontLoaderDialog.getCustomFonts()[fontName]
                ?: return getFont(Fonts.fontForChatFromName(fontName), size)
            // The :custom suffix keeps a custom font apart from a built-in font of the same path
            // and size, and its generator is keyed by the absolute path.
            return getInstance().loadOnce("$customPath:$size:custom") {
                getInstance().generate(Gdx.files.absolute(customPath), customPath, size)
            }
        }
    }

    /**
     * The fonts the chat can be set to, by name (the file name without folder and extension, the
     * same form as custom font names) in the order the settings list them.
     */
    object Fonts {
        internal const val DEFAULT_CHAT_FONT = "assets/ui/font/Tauri-Regular.ttf"
        private const val CJK_FONT = "assets/ui/font/NotoSansSC-Regular.otf"

        /**
         * A LinkedHashMap, so iteration follows the entries in the order written here.
         */
        val FONTS_FOR_CHAT: Map<String, String> = linkedMapOf(
            "Tauri-Regular" to DEFAULT_CHAT_FONT,
            "Dosis-Bold" to "assets/ui/font/Dosis-Bold.ttf",
            "Rubik-Bold" to "assets/ui/font/Rubik-Bold.ttf",
            "Vegur-Bold" to "assets/ui/font/Vegur-Bold.ttf",
            "open_sans" to "assets/ui/font/open_sans.ttf",
            "Tahoma" to "assets/ui/font/Tahoma.ttf",
            "NotoSansSC-Regular" to CJK_FONT
        )

        /**
         * The font file of a chat font name; an unknown name, a stored path included, gives the
         * default chat font.
         */
        @JvmStatic
        fun fontForChatFromName(name: String): String = FONTS_FOR_CHAT[name] ?: DEFAULT_CHAT_FONT

        /**
         * Whether the font file covers Chinese, Japanese and Korean characters.
         */
        @JvmStatic
        fun isCJKFont(path: String): Boolean = path == CJK_FONT
    }

    /**
     * Keys are path:size:locale, or path:size:cjk and path:size:custom for the special entry
     * points; the fonts are owned here and freed in dispose.
     */
    private val fonts = HashMap<String, BitmapFont>()
    /**
     * One generator per file path, shared by every size and kind of font made from that file and
     * kept until dispose.
     */
    private val generators = HashMap<String, FreeTypeFontGenerator>()
    private val cacheManager: FontCacheManager by lazy { FontCacheManager() }
    /**
     * Pending (path, size) pairs for update; queuedCount holds the total at queuing time and is
     * the denominator of getProgress.
     */
    private val queue = ArrayDeque<Pair<String, Int>>()
    private var queuedCount = 0

    /**
     * Queues the fonts most of the UI uses, so the loading screen makes them through [update].
     */
    fun queueCoreFonts() {
        val coreFonts = listOf(
            Fonts.DEFAULT_CHAT_FONT to listOf(10, 12, 14, 16, 18, 20),
            "assets/ui/font/toxigenesis.ttf" to listOf(12, 16),
            "assets/ui/font/Dosis-Bold.ttf" to listOf(12, 16)
        )
        for ((path, sizes) in coreFonts) {
            sizes.forEach { queue.addLast(path to it) }
        }
        // One call queues 10 entries, and three update calls later getProgress gives (10 - 7) / 10
        // = 0.3. A second call appends 10 more and counts everything pending.
        queuedCount = queue.size
    }

    /**
     * Loads the next queued font; true once nothing is left in the queue.
     */
    fun update(): Boolean {
        // One font per call keeps each frame short; a font that is already loaded is only looked
        // up.
        queue.removeFirstOrNull()?.let { (path, size) -> getFontFromCacheOrLoad(path, size) }
        return queue.isEmpty()
    }

    /**
     * Share of the queued fonts loaded, from 0 to 1; 1 when nothing was queued.
     */
    fun getProgress(): Float =
        if (queuedCount == 0) 1f else (queuedCount - queue.size).toFloat() / queuedCount

    /**
     * The font at [fontPath] in [fontSize] pixels, the same instance for every caller.
     */
    fun getFontFromCacheOrLoad(fontPath: String, fontSize: Int): BitmapFont {
        // The locale is part of the key, so switching to or from zh gives a separate font, and the
        // older one stays in the map until dispose.
        val locale = gameLocaleKey()
        return loadOnce("$fontPath:$fontSize:$locale") {
            // zh fonts are incremental and never use the disk cache, since their glyphs are made
            // on demand.
            if (locale == "zh") {
                generateIncremental(Gdx.files.internal(fontPath), fontSize)
            } else {
                loadThroughDiskCache(fontPath, fontSize, locale)
            }
        }
    }

    /**
     * Throws when the file is not a font FreeType can read.
     */
    fun validateCustomFont(fontPath: String) {
        // The generator is opened only to check the file and is freed at once; FreeType throws on
        // a file it cannot read.
        FreeTypeFontGenerator(Gdx.files.absolute(fontPath)).dispose()
    }

    /**
     * Frees every font and generator; fonts asked for later are made again.
     */
    fun dispose() {
        // Both maps are emptied along with freeing, so later requests build fresh fonts and
        // generators instead of returning disposed ones.
        fonts.values.forEach { it.dispose() }
        fonts.clear()
        generators.values.forEach { it.dispose() }
        generators.clear()
        // Pending loads are dropped, and getProgress reads 1 again.
        queue.clear()
        queuedCount = 0
    }

    /**
     * getOrPut runs load only for a missing key; if load throws, nothing is stored, and the next
     * request tries again.
     */
    private fun loadOnce(key: String, load: () -> BitmapFont): BitmapFont =
        fonts.getOrPut(key, load)

    private fun loadThroughDiskCache(fontPath: String, fontSize: Int, locale: String): BitmapFont {
        val cacheKey = cacheManager.getCacheKey(fontPath, fontSize, locale)
        if (!cacheManager.hasCachedFont(cacheKey)) {
            // The generator stays in generators after writing, so other sizes of the same file
            // reuse it.
            cacheManager.generateAndCacheFont(
                generatorFor(Gdx.files.internal(fontPath), fontPath), parameters(fontSize), cacheKey, fontPath, fontSize, locale
            )
        }
        // Checked again after generating, because writing the cache can fail; only an entry that
        // exists on disk is read.
        if (cacheManager.hasCachedFont(cacheKey)) {
            // Each fresh start reads the .fnt and its pages from disk instead of running FreeType
            // again.
            return BitmapFont(cacheDirectory().child("$cacheKey.fnt"))
        }
        // Without storage for the cache the font is only generated.
        return generate(Gdx.files.internal(fontPath), fontPath, fontSize)
    }

    private fun generate(file: FileHandle, key: String, fontSize: Int): BitmapFont =
        generatorFor(file, key).generateFont(parameters(fontSize))

    /**
     * Keyed by file.path(), the same string loadThroughDiskCache uses for internal files, so both
     * paths share one generator per file.
     */
    private fun generateIncremental(file: FileHandle, fontSize: Int): BitmapFont {
        // incremental lets the font add glyphs later instead of holding only those generated now.
        val parameters = parameters(fontSize).apply { incremental = true }
        // The generator stays open while the font lives: it makes the missing glyphs.
        return generatorFor(file, file.path()).generateFont(parameters)
    }

    private fun generatorFor(file: FileHandle, key: String): FreeTypeFontGenerator =
        generators.getOrPut(key) { FreeTypeFontGenerator(file) }

    /**
     * The same look as the fonts the asset loaders make, with the cache's drop shadow so a
     * generated font and its cached copy match.
     */
    private fun parameters(fontSize: Int) = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
        // The size is in pixels; the disk cache is generated with these same parameters, so cached
        // and generated copies match.
        size = fontSize
        color = Color.WHITE
        hinting = FreeTypeFontGenerator.Hinting.AutoSlight
        shadowOffsetY = 1
        shadowColor = Color(0f, 0f, 0f, 0.45f)
    }

    /**
     * The folder [FontCacheManager] writes to: external storage when there is any, else local.
     */
    private fun cacheDirectory(): FileHandle =
        if (Gdx.files.isExternalStorageAvailable) Gdx.files.external("font-cache") else Gdx.files.local("font-cache")
}
