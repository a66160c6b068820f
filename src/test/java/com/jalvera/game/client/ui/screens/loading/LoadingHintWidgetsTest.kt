/*
 * Starts a headless libGDX app with GL stubbed and VisUI loaded. It then swaps the loading-screen
 * assets loader that ClientModule hands out for a mock whose atlas returns a mock region for any
 * name. The test runs CatchPokemonHintWidget.addAndAnimate by acting both parents in 0.05 s steps.
 * Inside the finish callback it records the label's alpha and whether the label still has a
 * parent, then checks that the callback ran once, after the fade and the removal.
 */
package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.kotcrab.vis.ui.VisUI
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.assets.loader.LoadingScreenAssetsLoader
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.StandInTestSupport
import dagger.internal.Provider
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`

class LoadingHintWidgetsTest {

    companion object {
        @BeforeAll
        @JvmStatic
        fun startHeadlessGdx() {
            HeadlessApplication(object : ApplicationAdapter() {})
            // The hint label's font uploads its page as a texture; with no display, GL calls do nothing.
            StandInTestSupport.stubGl()
            // VisUI.load fails when a skin is already loaded, for example by another test class in
            // the same JVM.
            if (!VisUI.isLoaded()) {
                VisUI.load()
            }
            // The hints take their images from the loading atlas of the loading screen's assets loader.
            val atlas = mock(TextureAtlas::class.java)
            // anyString matches every non-null name, so each region lookup gets the same mock
            // region.
            `when`(atlas.findRegion(anyString())).thenReturn(mock(TextureAtlas.AtlasRegion::class.java))
            val loader = mock(LoadingScreenAssetsLoader::class.java)
            // Only this exact path and class are stubbed; any other get on the mock returns
            // Mockito's default, null.
            `when`(loader.get("login/atlas/loading.atlas", TextureAtlas::class.java)).thenReturn(atlas)
            val graph = ClientModule.getInstance()
            // This replaces the graph's private provider field by reflection. It works only while
            // that field name stays the same and nothing has already taken a loader from the
            // graph.
            val field = graph.javaClass.getDeclaredField("provideLoadingScreenAssetLoaderProvider")
            field.isAccessible = true
            // The lambda returns the same mock on every get.
            field.set(graph, Provider<LoadingScreenAssetsLoader> { loader })
        }
    }

    @Test
    fun theCatchHintEndsAfterItsLabelHasFadedOutAndLeftItsParent() {
        val animationParent = VisTable()
        val hintParent = VisTable()
        val style = Label.LabelStyle(BitmapFont(), Color.BLACK)
        // These start at values the callback must overwrite, so a callback that never runs leaves
        // finishes at 0 and fails the checks below.
        var finishedLabelAlpha = -1f
        var finishedLabelInParent = true
        var finishes = 0
        // lateinit because the callback reads label, which is only found after addAndAnimate
        // returns; a callback run inside addAndAnimate would throw
        // UninitializedPropertyAccessException here.
        lateinit var label: Label
        CatchPokemonHintWidget().addAndAnimate(animationParent, hintParent, style) {
            finishes++
            finishedLabelAlpha = label.color.a
            finishedLabelInParent = label.hasParent()
        }
        // The hint's label is taken to be hintParent's first child; any other actor there fails
        // the cast.
        label = hintParent.children.first() as Label
        // The loading screen acts both parents each frame; five seconds cover the balls' three second
        // drop and the fade out that follows.
        repeat(100) {
            animationParent.act(0.05f)
            hintParent.act(0.05f)
        }
        // Exactly one call shows the finish is not fired again on the frames after the fade.
        assertEquals(1, finishes)
        assertEquals(0f, finishedLabelAlpha)
        assertTrue(!finishedLabelInParent)
    }
}
