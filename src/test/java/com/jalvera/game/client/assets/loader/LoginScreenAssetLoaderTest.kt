/*
 * Starts a headless libGDX application, switches the stored language preference to Spanish and
 * loads the login assets. It then checks that each listed font returned by get is the same object
 * that getFontIgnoringLanguage returns. The previous language is read first and put back in
 * finally, after the loader is disposed, so later tests see the preference unchanged.
 */
package com.jalvera.game.client.assets.loader

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.jalvera.game.client.network.StandInTestSupport
import kotlin.test.assertSame
import org.junit.jupiter.api.Test

class LoginScreenAssetLoaderTest {

    @Test
    fun `in Spanish each login font is the one asked for`() {
        // Creating the headless application sets Gdx.app, which getPreferences below needs.
        HeadlessApplication(object : ApplicationAdapter() {})
        // The fonts and the atlas upload their pages as textures; with no display, GL calls do nothing.
        StandInTestSupport.stubGl()
        val preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
        // If no language has been stored, "english" is what gets restored afterwards.
        val language = preferences.getString("language", "english")
        preferences.putString("language", "spanish")
        val loader = LoginScreenAssetLoader()
        try {
            loader.loadAssets()
            loader.finishLoading()
            for (font in listOf("assets/ui/font/open_sans_bold.ttf", "assets/login/fonts/franklin_gothic_regular.ttf",
                    "assets/login/fonts/franklin_gothic_regular_42.ttf", "assets/login/fonts/franklin_gothic_regular_58.ttf")) {
                assertSame(loader.getFontIgnoringLanguage(font), loader.get(font, BitmapFont::class.java), font)
            }
        } finally {
            loader.dispose()
            preferences.putString("language", language)
        }
    }
}
