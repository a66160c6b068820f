/*
 * Shows only a username label, built from the name and admin level, above a player. The label's
 * container is added to the secondary stage at construction and centered with a camera-dependent
 * offset. Each call to position places it by projecting a point 14 world units below head height
 * through the game camera. Moods are ignored, and this HUD has no hide toggle.
 */
package com.jalvera.game.client.ui.widget.hud

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Stage
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.player.animation.Animation
import com.jalvera.game.client.entity.player.manager.AdminLevel
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.trainer.InformationLabel

class OnlyNameHUD(username: String,
                  adminLevel: AdminLevel,
                  internal val secondaryStage: Stage,
                  val camera: OrthographicCamera) : HUD {

    internal val projectionVector = Vector3()

    internal val nameDialog = InformationLabel(username, adminLevel)
    /**
     * Computed at construction from the container's current size, and refreshed by zoomChanged.
     */
    internal var leftPositionForName = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, nameDialog.container)

    init {
        add()
    }

    private fun add() {
        secondaryStage.addActor(nameDialog.container)
    }

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        // Fixed 14-unit drop from head height; e.g. position.y 50 and animation height 32 give
        // world y 68 before projection.
        projectionVector.set(position.x - leftPositionForName, position.y + animation.height - 14, 0f)
        gameCamera.project(projectionVector)
        nameDialog.setPosition(projectionVector.x, projectionVector.y)
    }

    override fun dispose() {
        nameDialog.remove()
    }

    /**
     * Reports the full container height, with no margin subtracted.
     */
    override fun spaceUsedFromHead(): Float {
        return nameDialog.container.height
    }

    override fun showMood(moodRequest: MoodRequest) {
        // can't draw any mood over me now
    }

    override fun clearMood() {
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        leftPositionForName = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, nameDialog.container)
    }

}
