/*
 * Name-only NPC HUD that drives the label of a wrapped OnlyNameHUD and adds its own PlayerMood
 * widget. Visibility starts from the NPC name preference and is kept in drawName, which gates
 * every position update.
 */
package com.jalvera.game.client.ui.widget.hud

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.jalvera.game.client.entity.Emotional
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.player.animation.Animation
import com.jalvera.game.client.ui.widget.PlayerMood

class NPCHUD(private val onlyNameHUD: OnlyNameHUD) : HideableHUD, HUD, Emotional {

    private var drawName: Boolean = shouldDrawNPCNames()
    private val emojiWidget = PlayerMood(secondaryStage = onlyNameHUD.secondaryStage, hud = this, camera = onlyNameHUD.camera)

    /**
     * Applies the preference to the label container at construction, because setting drawName
     * alone would not hide it.
     */
    init {
        toggleHide(drawName)
    }

    override fun toggleHide(enabled: Boolean) {
        drawName = enabled
        onlyNameHUD.nameDialog.container.setVisible(drawName)
    }

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        // While hidden, neither the name nor the mood widget is moved.
        if (drawName) {
            // large frames need a bigger offset so the name sits on the sprite's head
            onlyNameHUD.projectionVector.set(
                position.x - onlyNameHUD.leftPositionForName,
                position.y + animation.height - (if (animation.isLargeFrame) 22 else 8),
                0f
            )
            // For a small frame 32 high at world y 100, the anchor is at y 124 before it is
            // projected into screen space.
            gameCamera.project(onlyNameHUD.projectionVector)
            onlyNameHUD.nameDialog.setPosition(onlyNameHUD.projectionVector.x, onlyNameHUD.projectionVector.y)
            emojiWidget.position(gameCamera, position, animation)
        }
    }

    /**
     * Reports half of the wrapped HUD's figure.
     */
    override fun spaceUsedFromHead(): Float = onlyNameHUD.spaceUsedFromHead() / 2f

    override fun showMood(moodRequest: MoodRequest) {
        emojiWidget.showMood(moodRequest)
    }

    override fun clearMood() {
        emojiWidget.clearMood()
    }

    override fun dispose() {
        onlyNameHUD.dispose()
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        onlyNameHUD.zoomChanged(camera)
    }
}
