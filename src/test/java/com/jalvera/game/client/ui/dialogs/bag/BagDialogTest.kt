package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Input
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.viewport.FitViewport
import com.jalvera.common.data.ItemDataLoader
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.bag.Bag
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.StandInTestSupport
import com.jalvera.game.client.ui.ClientNotificationService
import dagger.internal.Provider
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`

/** The bag dialog on a headless stage, its popups against the keys. */
class BagDialogTest {

    companion object {
        private val honey = ItemDataLoader().get().values.first { it.name == "Honey" }.itemId

        @BeforeAll
        @JvmStatic
        fun loadTheGame() {
            HeadlessApplication(object : ApplicationAdapter() {})
            StandInTestSupport.loadAssets()
            // The quick access service keeps the slots in the preferences; a mock starts them empty
            // and binds them without writing there.
            val quickAccess = mock(QuickAccessService::class.java)
            `when`(quickAccess.get(anyInt())).thenReturn(null)
            `when`(quickAccess.addItemToQuickAccess(anyInt(), anyInt())).thenReturn(QuickAccessService.QuickAccessResult(true))
            provide("quickAccessServiceProvider", quickAccess)
            // The notices need the game screen's toaster: a mock, unless a test before put one in.
            if (runCatching { ClientModule.getClientNotificationService() }.isFailure) {
                provide("provideClientNotificationServiceProvider", mock(ClientNotificationService::class.java))
            }
        }

        private fun provide(binding: String, instance: Any) {
            val graph = ClientModule.getInstance()
            val field = graph.javaClass.getDeclaredField(binding)
            field.isAccessible = true
            field.set(graph, Provider { instance })
        }

        private fun <T : Actor> actors(actor: Actor, kind: Class<T>): List<T> =
            (if (kind.isInstance(actor)) listOf(kind.cast(actor)) else emptyList()) +
                ((actor as? Group)?.children?.flatMap { actors(it, kind) } ?: emptyList())
    }

    private var closed = false

    /** The bag of a player holding Honey, on a stage of the game's size, with Honey's drop popup open from a quick access slot. */
    private fun openBag(): Pair<Stage, BagDialog> {
        val bag = Bag()
        bag.addItem(honey, 1)
        val player = mock(OurPlayer::class.java)
        `when`(player.bag).thenReturn(bag)
        val stage = Stage(FitViewport(1280f, 720f), mock(Batch::class.java))
        val dialog = BagDialog(player, mock(MapManager::class.java)) { closed = true }
        stage.addActor(dialog)
        stage.act(0f)
        val slot = actors(dialog, BagDialog.QuickAccessButton::class.java).first { it.slot == 0 }
        slot.accept(honey, slot)
        // The click on the slot opens its drop popup.
        val at = slot.localToStageCoordinates(Vector2(slot.width / 2, slot.height / 2))
        for (type in listOf(InputEvent.Type.touchDown, InputEvent.Type.touchUp)) {
            slot.fire(InputEvent().also {
                it.type = type
                it.stage = stage
                it.stageX = at.x
                it.stageY = at.y
            })
        }
        return stage to dialog
    }

    /** A press and release of the key on the actor holding the keyboard focus. */
    private fun press(stage: Stage, focused: Actor, keycode: Int) {
        for (type in listOf(InputEvent.Type.keyDown, InputEvent.Type.keyUp)) {
            focused.fire(InputEvent().also {
                it.type = type
                it.stage = stage
                it.keyCode = keycode
            })
        }
    }

    /** A touch on the open popup empties the keyboard focus, which the bag, a Window, then takes: Back reaches the bag. */
    @Test
    fun backDismissesTheOpenPopupAloneAndClosesTheBagOnTheNextPress() {
        val (stage, dialog) = openBag()
        press(stage, dialog, Input.Keys.BACK)
        assertNull(dialog.additionalPopup)
        assertFalse(closed, "the bag closed with its popup")
        press(stage, dialog, Input.Keys.BACK)
        assertTrue(closed)
    }
}
