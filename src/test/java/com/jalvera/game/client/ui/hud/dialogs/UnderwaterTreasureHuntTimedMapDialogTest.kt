/*
 * Builds the underwater timed treasure hunt dialog on a stage with a mock batch and collects every
 * label's text from its actor tree. It then checks that the localized treasure hunt heading
 * appears, that the battle tower leaderboard heading does not, and that one label names the map.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.viewport.ScreenViewport
import com.jalvera.game.client.network.StandInTestSupport
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.hud.dialogs.UnderwaterTreasureHuntTimedMapDialog.TimedTreasureHuntData
import com.jalvera.game.client.ui.hud.dialogs.UnderwaterTreasureHuntTimedMapDialog.UnderwaterTimedMapDialogData
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.commons.lang3.mutable.MutableLong
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.mockito.Mockito.mock

class UnderwaterTreasureHuntTimedMapDialogTest {

    companion object {
        @BeforeAll
        @JvmStatic
        fun headless() {
            StandInTestSupport.setUp()
            StandInTestSupport.loadAssets()
        }
    }

    private fun texts(actor: Actor): List<String> = when (actor) {
        is Label -> listOf(actor.text.toString())
        is Group -> actor.children.flatMap { texts(it) }
        else -> emptyList()
    }

    @Test
    fun `the dialog is headed as the treasure hunt and names its map`() {
        // The dialog reads this static data, so it has to be set before the dialog is built.
        UnderwaterTimedMapDialogData.timedTreasureLootData =
            TimedTreasureHuntData("Map 1", MutableLong(60_000L), System.currentTimeMillis() + 60_000L)
        val texts = texts(UnderwaterTreasureHuntTimedMapDialog(Stage(ScreenViewport(), mock(Batch::class.java))))

        assertTrue(LocaleService.COMMON.get("timed_treasure_hunt") in texts, texts.toString())
        assertFalse(LocaleService.COMMON.get("battle_tower_leaderboard") in texts, texts.toString())
        // The absence of "{0}" shows that the map name was put into the pattern rather than the
        // raw pattern being shown.
        assertTrue(texts.any { "Map 1" in it && "{0}" !in it }, texts.toString())
    }
}
