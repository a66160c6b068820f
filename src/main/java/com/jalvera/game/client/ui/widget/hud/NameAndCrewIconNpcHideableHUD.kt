/*
 * NPC HUD that shows a crew logo and the name together in one table on the secondary stage, with a
 * PlayerMood widget next to it. The table is built and added to the stage during construction. Its
 * horizontal centring offset is recomputed when the zoom changes, and visibility starts from the
 * NPC name preference. While visible, each position call projects a world point above the sprite
 * into screen space.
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
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.widget.PlayerMood

class NameAndCrewIconNpcHideableHUD(
    username: String,
    crewLogoId: Int,
    private val secondaryStage: Stage,
    camera: OrthographicCamera
) :
    HideableHUD {

    /**
     * Shared by every instance; the font is loaded through the injector when the class is first
     * initialised.
     */
    companion object {
        private val npcColor = Color.valueOf("FFD700")

        private val labelStyle =
            Label.LabelStyle(
                ClientModule.getInjector().mainAssetLoader.loadAsset("assets/ui/font/tauri.fnt", BitmapFont::class.java),
                npcColor
            )
    }

    private val projectionVector = Vector3()
    private val crewLogoImageTable = VisTable()
    /**
     * Starts at 8, but building nameAndIconTable below resets it to 4, so these fields must stay
     * declared above that table.
     */
    private var nameOffsetY = 8
    private var moodSpace = 12

    private var drawName = shouldDrawNPCNames()

    private val emojiWidget = PlayerMood(secondaryStage = secondaryStage, hud = this, camera = camera)

    private val nameAndIconTable =
        VisTable().apply {
            this.background = UIUtils.getNinePatch("ng")
            add()
                .width(4f)

            // run returns the logo cell after the 32 by 32 icon has been added to the inner table.
            add(crewLogoImageTable)
                .run {
                    crewLogoImageTable.add(
                        PokemonUIUtils.getShuffleIconImage(crewLogoId)
                    )
                        .width(32f)
                        .height(32f)
                    nameOffsetY = 4
                    moodSpace = 12
                    this
                }

            add()
                .width(2f)

            add(VisLabel(username, labelStyle))

            add()
                .width(6f)

            pack()
        }

    /**
     * Needs the packed size, so it must be declared after the table's initialiser.
     */
    private var nameOffsetX =
        UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(
            camera, nameAndIconTable
        )

    /**
     * Adds the table before hiding it, so the table is on the stage even when it starts hidden.
     */
    init {
        add()
        toggleHide(drawName)
    }

    private fun add() {
        secondaryStage.addActor(nameAndIconTable)
    }

    override fun toggleHide(enabled: Boolean) {
        drawName = enabled
        nameAndIconTable.isVisible = enabled
    }

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        if (drawName) {
            // For example, world y 100, frame height 32 and table height 40 give 100 + 32 - 20 - 4
            // = 108 before projection.
            projectionVector.set(
                position.x - nameOffsetX,
                position.y + animation.height - (nameAndIconTable.height / 2) - nameOffsetY,
                0f
            )

            gameCamera.project(projectionVector)

            nameAndIconTable.setPosition(projectionVector.x, projectionVector.y)

            emojiWidget.position(gameCamera, position, animation)
        }
    }

    /**
     * Removes the table from its stage and releases the mood widget.
     */
    override fun dispose() {
        nameAndIconTable.remove()
        emojiWidget.dispose()
    }

    /**
     * A table 40 high reports 28.
     */
    override fun spaceUsedFromHead(): Float =
        nameAndIconTable.height - moodSpace

    override fun showMood(moodRequest: MoodRequest) {
        emojiWidget.showMood(moodRequest)
    }

    override fun clearMood() {
        emojiWidget.clearMood()
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        // Recomputed from the new camera so the table stays centred over the sprite.
        nameOffsetX = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, nameAndIconTable)
    }
}
