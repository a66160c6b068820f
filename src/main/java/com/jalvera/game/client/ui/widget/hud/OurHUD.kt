/*
 * Builds the local player's name plate: a nine-patch table with the username between 2- and 6-unit
 * spacers, added to the secondary stage. Its initial visibility comes from
 * shouldDrawOurPlayerNames. position moves the plate only while drawName is set, but always
 * forwards to the PlayerMood widget, so moods keep following the player when the name is hidden.
 * reAdd re-attaches the same table to the stage.
 */
package com.jalvera.game.client.ui.widget.hud

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.player.animation.Animation
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.widget.PlayerMood

class OurHUD(username: String,
             private val secondaryStage: Stage,
             camera: OrthographicCamera) : ReAddableHUD {

    companion object {
        private val labelStyle = Label.LabelStyle(ClientModule.getInjector().mainAssetLoader.loadAsset("assets/ui/font/tauri.fnt", BitmapFont::class.java), Color.WHITE)
    }

    private val projectionVector = Vector3()

    /**
     * Never changed in this class, so the plate always sits 8 units lower, and spaceUsedFromHead
     * uses 12.
     */
    private var nameOffsetY = 8
    private var moodSpace = 12

    private val emojiWidget = PlayerMood(secondaryStage, this, camera)

    private val nameAndIconTable = VisTable()

    private var drawName = shouldDrawOurPlayerNames()

    private var nameOffsetX : Int

    init {
        nameAndIconTable.background = UIUtils.getNinePatch("ng")
        nameAndIconTable.add().width(2f)
        nameAndIconTable.add(VisLabel(username, labelStyle))
        nameAndIconTable.add().width(6f)
        nameAndIconTable.pack()

        nameOffsetX = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, nameAndIconTable)

        add()

        toggleHide(drawName)
    }

    private fun add() {
        secondaryStage.addActor(nameAndIconTable)
    }

    /**
     * Stage.addActor first detaches the actor from any current parent. Calling this while the
     * plate is attached therefore moves it to the top of the stage's draw order.
     */
    override fun reAdd() {
        secondaryStage.addActor(nameAndIconTable)
    }

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        if (drawName) {
            projectionVector.set(position.x - nameOffsetX, position.y + animation.height - nameAndIconTable.height / 2 - nameOffsetY, 0f)
            gameCamera.project(projectionVector)
            nameAndIconTable.setPosition(projectionVector.x, projectionVector.y)
        }
        emojiWidget.position(gameCamera, position, animation)
    }

    override fun dispose() {
        nameAndIconTable.remove()
        emojiWidget.dispose()
    }

    override fun spaceUsedFromHead(): Float {
        // Visible: the table's preferred height. Hidden: 8 - moodSpace, which is -4 with moodSpace
        // at 12.
        if (nameAndIconTable.isVisible) {
            return nameAndIconTable.prefHeight
        } else {
            return (-moodSpace + 8).toFloat()
        }
    }

    override fun showMood(moodRequest: MoodRequest) {
        emojiWidget.showMood(moodRequest)
    }

    override fun clearMood() {
        emojiWidget.clearMood()
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        // Repacks before measuring so the offset matches the current size, then passes the new
        // zoom on to the mood widget.
        nameAndIconTable.pack()
        nameOffsetX = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, nameAndIconTable)
        emojiWidget.zoomChanged(camera)
    }

    override fun toggleHide(enabled: Boolean) {
        drawName = enabled
        nameAndIconTable.isVisible = drawName
    }

}
