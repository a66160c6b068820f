/*
 * Empty EnemyHUD returned when an opponent shows neither name nor title. It ignores every call and
 * holds nothing to release.
 */
package com.jalvera.game.client.ui.widget.hud

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.player.animation.Animation

class NOOPHUD : EnemyHUD {

    override fun updateCrewLogoId(crewLogoId: Int?) {
        // NOOP
    }

    override fun toggleHide(enabled: Boolean) {
        // NOOP
    }

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        // NOOP!
    }

    override fun dispose() {
        // NOOP!
    }

    /**
     * Reports zero because nothing is drawn over the head.
     */
    override fun spaceUsedFromHead(): Float = 0f

    override fun showMood(moodRequest: MoodRequest) {
        // NOOP
    }

    override fun clearMood() {
        // NOOP
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        // NOOP
    }
}
