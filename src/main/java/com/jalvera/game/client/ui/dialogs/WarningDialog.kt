/*
 * Shows a blocking warning overlay: the constructor locks the map keyboard, builds a dimmed layer
 * with a red title, the warning text, a footer notice and an acknowledge button, scales and
 * centres the content, fades it in and adds it to the stage. Clicking acknowledge runs the stored
 * callback, unlocks the keyboard and then fades the overlay out and removes it. Unlike the
 * tutorial dialog, close here never touches the keyboard lock.
 */
package com.jalvera.game.client.ui.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.util.ShadowedLabel
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

/**
 * A full-screen warning modal with an acknowledge button.
 */
class WarningDialog(
    warningText: String,
    private val warningId: Long,
    stage: Stage,
    mapManager: MapManager
) {

    private val overlayGroup: Group = Group()
    /**
     * Assigned through setOnAcknowledge and read only when the button is clicked; if it is null,
     * clicking only unlocks and closes.
     */
    private var onAcknowledgeCallback: (() -> Unit)? = null

    init {
        // Released only in the acknowledge click handler, not in close.
        mapManager.setKeyboardLock(true)
        overlayGroup.setSize(stage.viewport.worldWidth, stage.viewport.worldHeight)
        overlayGroup.setPosition(0f, 0f)

        // Full-screen dark overlay
        val dim = Image(TextureRegionDrawable(V2UI.WHITE_PIXEL))
        dim.setSize(stage.viewport.worldWidth, stage.viewport.worldHeight)
        dim.setPosition(0f, 0f)
        dim.color = Color(0f, 0f, 0f, 0.8f)
        overlayGroup.addActor(dim)

        // Content table
        val content = VisTable()

        // Red title with dark shadow
        val titleLabel = ShadowedLabel(
            LocaleService.COMMON.get("warning.title"),
            "assets/ui/font/toxigenesis.ttf",
            56,
            Color(0.9f, 0.1f, 0.1f, 1f),
            Color(0f, 0f, 0f, 0.9f),
            4f
        )
        content.add(titleLabel).padBottom(60f).row()

        // Warning text body
        val warningLabel = warningText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 18, Color.WHITE)
        warningLabel.setWrap(true)
        warningLabel.setAlignment(Align.center)
        // Wrapping within a fixed 800 width makes long text grow the table's height, and the scale
        // check below then takes that height into account.
        content.add(warningLabel).width(800f).padBottom(60f).row()

        // Footer notice
        val noticeLabel = LocaleService.COMMON.get("warning.notice").toPBOLabel("assets/ui/font/Dosis-Bold.ttf", 16, Color(1f, 0.843f, 0f, 1f))
        noticeLabel.setWrap(true)
        noticeLabel.setAlignment(Align.center)
        content.add(noticeLabel).width(700f).padBottom(80f).row()

        // "Acknowledge" button (big, red-tinted)
        val ackButton = V2UI.RoundTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("warning.acknowledge")
            fontSize = 24
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = Color(0.8f, 0.2f, 0.1f, 1f)
        }.build()
        ackButton.setSize(320f, 80f)
        ackButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // Order: the callback runs first, then the keyboard is unlocked, then the fade-out
                // starts.
                onAcknowledgeCallback?.invoke()
                mapManager.setKeyboardLock(false)
                close()
            }
        })
        content.add(ackButton).size(320f, 80f).row()

        // Position with padding, scaling down to fit small viewports
        content.pad(50f)
        // pack must run before reading height; a table taller than 90% of the world height is
        // scaled by limit / height, for example 648 / 720 = 0.9.
        content.pack()
        val maxHeight = stage.viewport.worldHeight * 0.9f
        
        if (content.height > maxHeight) {
            content.setScale(maxHeight / content.height)
        }
        
        // Centring uses the scaled size, so a scaled-down table still sits in the middle.
        val centeredX = (stage.viewport.worldWidth - content.width * content.scaleX) / 2f
        val centeredY = (stage.viewport.worldHeight - content.height * content.scaleY) / 2f
        
        content.setPosition(centeredX, centeredY)
        overlayGroup.addActor(content)

        // Fade in animation
        overlayGroup.color.a = 0f
        overlayGroup.addAction(Actions.fadeIn(0.4f))

        stage.addActor(overlayGroup)
    }

    fun close() {
        // Only fades out over 0.3 s and then removes the group; calling close directly leaves the
        // keyboard lock set.
        overlayGroup.addAction(
            Actions.sequence(
                Actions.fadeOut(0.3f),
                Actions.run { overlayGroup.remove() }
            )
        )
    }

    fun setOnAcknowledge(callback: () -> Unit) {
        // Replaces any callback set earlier.
        onAcknowledgeCallback = callback
    }
}
