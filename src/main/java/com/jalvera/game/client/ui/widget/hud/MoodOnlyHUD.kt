/*
 * Mood-only HUD that draws no name and forwards every position, mood, zoom and dispose call to one
 * PlayerMood widget.
 */
package com.jalvera.game.client.ui.widget.hud

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.player.animation.Animation
import com.jalvera.game.client.ui.widget.PlayerMood

class MoodOnlyHUD(secondaryStage: Stage, camera: OrthographicCamera) : HUD {
    /**
     * The widget is built on the given stage and camera and receives this HUD.
     */
    private val moodWidget = PlayerMood(secondaryStage, this, camera)

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        moodWidget.position(gameCamera, position, animation)
    }

    /**
     * Nothing is drawn above the head, so no space is reserved there.
     */
    override fun spaceUsedFromHead(): Float = 0f

    override fun showMood(moodRequest: MoodRequest) {
        moodWidget.showMood(moodRequest)
    }

    override fun clearMood() {
        moodWidget.clearMood()
    }

    override fun dispose() {
        moodWidget.dispose()
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        moodWidget.zoomChanged(camera)
    }
}
