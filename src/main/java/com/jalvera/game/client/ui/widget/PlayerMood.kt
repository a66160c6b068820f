/*
 * Shows a mood emote above an entity on a secondary stage and keeps it over that entity as the
 * game camera moves. showMood builds the image inside one reused container, measures the left
 * shift that centres it over the entity, and schedules its removal. position runs on each update
 * to project the world point to the screen, and does nothing while no mood is on the stage.
 * zoomChanged measures the shift again for a new camera, and clearMood or dispose remove the
 * container along with its actions.
 */
package com.jalvera.game.client.ui.widget

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.WildEncounterMoodRequest
import com.jalvera.game.client.entity.player.animation.Animation
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.mood.MoodDataWrapper
import com.jalvera.game.client.ui.dialogs.mood.getMoodPackAtlas
import com.jalvera.game.client.ui.widget.hud.MoodWidget
import com.jalvera.game.client.ui.widget.hud.PlayerHUDData

/**
 * The mood icon shown over an entity's head, above whatever its HUD already draws there. A mood
 * stays for the seconds its request gives, or until cleared or replaced.
 */
class PlayerMood(
    private val secondaryStage: Stage,
    private val hud: PlayerHUDData,
    private var camera: OrthographicCamera
) : MoodWidget {

    private val projectionVector = Vector3()
    private val moodContainer = Container<Actor>()
    private var leftPositionForMood = 0

    override fun showMood(moodRequest: MoodRequest) {
        // Clearing first stops the old mood's removal delay and spin, because the container is
        // reused and the old timer would otherwise remove the new mood early.
        clearMood()
        // Region names in a pack atlas are the mood ids, as the mood selector sends them.
        val region = getMoodPackAtlas(moodRequest.packId).findRegion(moodRequest.emoteId.toString()) ?: return
        // Reached only when the region exists; an unknown emote id returns above with no mood
        // shown, because the old one was already cleared.
        val moodImage = VisImage(region)
        // A pack missing from the CSV gives a null config here, and so gets no base background.
        val packData = UIUtils.getAsset("assets/ui/mood/mood_data.csv", MoodDataWrapper::class.java)
            .moodConfigByPackId[moodRequest.packId]
        // Packs marked "Requires Base" draw each mood over the shared base texture.
        moodContainer.background = if (packData?.requiresBase == true) {
            TextureRegionDrawable(UIUtils.getAsset("assets/ui/mood/mood_base.png", Texture::class.java))
        } else {
            null
        }
        moodContainer.actor = moodImage
        // pack sizes the container to its image and background before the centring offset is
        // measured from it.
        moodContainer.pack()
        if (moodRequest is WildEncounterMoodRequest && moodRequest.rotate) {
            // With the origin centred, the image turns in place one full turn each second,
            // counter-clockwise, until clearMood clears its actions.
            moodImage.setOrigin(Align.center)
            moodImage.addAction(Actions.forever(Actions.rotateBy(-360f, 1f)))
        }
        leftPositionForMood = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, moodContainer)
        // After the request's seconds the container removes itself; 0 seconds removes it on the
        // next act of the stage.
        moodContainer.addAction(Actions.sequence(Actions.delay(moodRequest.seconds.toFloat()), Actions.removeActor()))
        secondaryStage.addActor(moodContainer)
    }

    override fun clearMood() {
        moodContainer.clearActions()
        moodContainer.actor?.clearActions()
        moodContainer.remove()
    }

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        // The container has no stage before showMood and after its removal, so the position update
        // is skipped.
        if (moodContainer.stage == null) return
        // Sits on top of the head, raised by the space the HUD already uses there.
        projectionVector.set(position.x - leftPositionForMood, position.y + animation.height, 0f)
        // project converts the world point to screen pixels in place, reusing the one vector on
        // every call.
        gameCamera.project(projectionVector)
        moodContainer.setPosition(projectionVector.x, projectionVector.y + hud.spaceUsedFromHead())
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        this.camera = camera
        // The offset depends on the camera, so it is measured again; while no mood is shown it
        // uses the container's last packed size.
        leftPositionForMood = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, moodContainer)
    }

    override fun dispose() {
        clearMood()
    }
}
