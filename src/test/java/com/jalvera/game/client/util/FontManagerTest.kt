/*
 * Exercises FontManager's two caches in a headless app. The in-memory cache hands back the same
 * BitmapFont for the same file and size. The disk cache keeps .fnt files under the external
 * font-cache folder, and a later manager reads those files back. Every manager made through
 * manager() is disposed after each test, and the folder is then deleted, so each test starts with
 * no disk cache.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.graphics.GL20
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class FontManagerTest {

    companion object {
        /** A TrueType font on the test classpath (it ships with Robolectric's runtime). */
        private const val FONT = "fonts/Arvo-Regular.ttf"

        @BeforeAll
        @JvmStatic
        fun startHeadlessGdx() {
            // External files, where the font cache lives, go to a scratch home for these tests;
            // the headless backend reads user.home once, when it starts.
            val home = System.getProperty("user.home")
            // A scratch home keeps the font cache out of the real home folder.
            System.setProperty("user.home", Files.createTempDirectory("font-manager-test").toString())
            try {
                HeadlessApplication(object : ApplicationAdapter() {})
            } finally {
                // The real home is restored once the backend has read the scratch one.
                System.setProperty("user.home", home)
            }
            // Fonts upload their glyph pages as textures; with no display, GL calls do nothing.
            Gdx.gl = Proxy.newProxyInstance(GL20::class.java.classLoader, arrayOf(GL20::class.java)) { _, method, _ ->
                when (method.returnType) {
                    Int::class.javaPrimitiveType -> 0
                    Boolean::class.javaPrimitiveType -> false
                    Float::class.javaPrimitiveType -> 0f
                    else -> null
                }
            } as GL20
            // Both fields point to the proxy, so code reading either one gets the stub.
            Gdx.gl20 = Gdx.gl
        }
    }

    private val managers = mutableListOf<FontManager>()

    /**
     * The lambda gives the manager its locale; each manager is recorded so that disposeFonts frees
     * it.
     */
    private fun manager(locale: String) = FontManager { locale }.also { managers += it }

    @AfterEach
    fun disposeFonts() {
        managers.forEach { it.dispose() }
        // The folder is deleted after disposal, so the next test finds no cached .fnt or index.
        Gdx.files.external("font-cache").deleteDirectory()
    }

    @Test
    fun aFontIsMadeOncePerFileAndSize() {
        val fontManager = manager("en")

        val font16 = fontManager.getFontFromCacheOrLoad(FONT, 16)
        assertSame(font16, fontManager.getFontFromCacheOrLoad(FONT, 16))

        val font24 = fontManager.getFontFromCacheOrLoad(FONT, 24)
        assertNotSame(font16, font24)
        // 24 px fonts have taller lines than 16 px ones.
        assertTrue(font24.lineHeight > font16.lineHeight)
        assertNotNull(font16.data.getGlyph('A'))
    }

    @Test
    fun aLaterStartLoadsTheFontFromTheDiskCache() {
        val first = manager("en").getFontFromCacheOrLoad(FONT, 18)
        // The test rebuilds the cache key with the same file, size and locale to find the written
        // file.
        val cacheKey = FontCacheManager().getCacheKey(FONT, 18, "en")
        assertTrue(Gdx.files.external("font-cache").child("$cacheKey.fnt").exists())

        // A new manager has an empty memory cache, so this font can only come from disk.
        val second = manager("en").getFontFromCacheOrLoad(FONT, 18)
        // A font read from a .fnt file keeps that file; a generated one has none.
        assertEquals("$cacheKey.fnt", second.data.fontFile?.name())
        // The font read from disk matches the generated one in line height and glyph width.
        assertEquals(first.lineHeight, second.lineHeight)
        assertEquals(first.data.getGlyph('g').width, second.data.getGlyph('g').width)
    }

    @Test
    fun anEmptyCacheIndexIsStartedAgainAndTheFontIsCached() {
        val cacheKey = FontCacheManager().getCacheKey(FONT, 18, "en")
        // As an interrupted write leaves it.
        Gdx.files.external("font-cache").child("cache.json").writeString("", false)

        // Even the first call on an emptied index returns a font read from its .fnt file, so the
        // file was written and read back within this call.
        assertEquals("$cacheKey.fnt", manager("en").getFontFromCacheOrLoad(FONT, 18).data.fontFile?.name())
    }

    @Test
    fun inChineseGlyphsBeyondTheDefaultSetAreMadeOnDemand() {
        // 'ő' is not among FreeType's default characters, which the cached fonts are made of.
        assertNull(manager("en").getFontFromCacheOrLoad(FONT, 16).data.getGlyph('ő'))
        // The zh manager makes 'ő' when asked, though its font is the same file and size.
        assertNotNull(manager("zh").getFontFromCacheOrLoad(FONT, 16).data.getGlyph('ő'))
        assertNotNull(FontManager.getFontInChinese(FONT, 16).data.getGlyph('ő'))
        // getFontInChinese goes through the shared instance, which is not in managers, so it is
        // disposed here by hand.
        FontManager.getInstance().dispose()
        // No .fnt exists for the zh key, so fonts made for Chinese are not written to the disk
        // cache.
        assertFalse(Gdx.files.external("font-cache").child(FontCacheManager().getCacheKey(FONT, 16, "zh") + ".fnt").exists())
    }
}
