/*
 * Builds an opponent's name plate: a nine-patch table holding an optional 32x32 crew logo and the
 * username, added to the secondary stage at construction. Each call to position projects a world
 * point above the player through the game camera to place the plate. The horizontal centering
 * offset is recomputed after every change that can resize the table (construction, logo update)
 * and on zoom. drawName controls both visibility and placement. Moods are forwarded to a
 * PlayerMood widget, which is moved only while the name is drawn.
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

class NameTitleAndClanIconOpponentHUD(username: String,
                                      crewLogoId: Int?,
                                      private val secondaryStage: Stage,
                                      private val camera: OrthographicCamera) : EnemyHUD {

    companion object {
        private val labelStyle = Label.LabelStyle(ClientModule.getInjector().mainAssetLoader.loadAsset("assets/ui/font/tauri.fnt", BitmapFont::class.java), Color.WHITE)
    }

    private val projectionVector = Vector3()

    private val crewLogoImageTable = VisTable()

    /**
     * Vertical nudge subtracted from the plate's y: 8 without a logo, 4 with one.
     */
    private var nameOffsetY = 8
    /**
     * Subtracted from the plate height in spaceUsedFromHead: 12 with a logo, and 4 after
     * updateCrewLogoId clears the logo.
     */
    private var moodSpace = 12

    private val emojiWidget = PlayerMood(secondaryStage, this, camera)

    private val nameAndIconTable = VisTable()

    private var drawName = shouldDrawPlayerNames()

    /**
     * Assigned in init only after pack, because the offset depends on the packed table size.
     */
    private var nameOffsetX : Int

    init {
        nameAndIconTable.background = UIUtils.getNinePatch("ng")
        // Spacer cells: 4 before the logo, 2 between the logo and the name, 6 after the name.
        nameAndIconTable.add().width(4f)
        nameAndIconTable.add(crewLogoImageTable)

        if (crewLogoId != null) {
            crewLogoImageTable.add(PokemonUIUtils.getShuffleIconImage(crewLogoId)).width(32f).height(32f)
            nameOffsetY = 4
            moodSpace = 12
        }
        nameAndIconTable.add().width(2f)
        nameAndIconTable.add(VisLabel(username, labelStyle))
        nameAndIconTable.add().width(6f)
        // Sizes the table to its cells, so the offset below and the height used in position are
        // real dimensions.
        nameAndIconTable.pack()

        nameOffsetX = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, nameAndIconTable)

        add()

        // Applies the initial setting, so the plate starts hidden when player names are off.
        toggleHide(drawName)
    }

    /**
     * Both branches clear the logo cell first, so a logo never stacks twice. Afterwards the table
     * is repacked and recentered, because its width changes.
     */
    override fun updateCrewLogoId(crewLogoId: Int?) {
        if (crewLogoId == null) {
            crewLogoImageTable.clear()
            nameOffsetY = 8
            moodSpace = 4
        } else {
            crewLogoImageTable.clear()
            crewLogoImageTable.add(PokemonUIUtils.getShuffleIconImage(crewLogoId)).width(32f).height(32f)
            nameOffsetY = 4
            moodSpace = 12
        }

        nameAndIconTable.pack()

        nameOffsetX = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, nameAndIconTable)
    }

    private fun add() {
        secondaryStage.addActor(nameAndIconTable)
    }

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        if (drawName) {
            // Example: position (100, 50), animation height 32, table height 40, nameOffsetY 8
            // gives world point (100 - nameOffsetX, 50 + 32 - 20 - 8 = 54). It is then projected
            // to screen coordinates for the stage.
            projectionVector.set(position.x - nameOffsetX, position.y + animation.height - nameAndIconTable.height / 2 - nameOffsetY, 0f)
            gameCamera.project(projectionVector)
            nameAndIconTable.setPosition(projectionVector.x, projectionVector.y)
            // The mood widget is moved only inside this branch, so it stops following the player
            // while the name is hidden.
            emojiWidget.position(gameCamera, position, animation)
        }
    }

    override fun dispose() {
        nameAndIconTable.remove()
        emojiWidget.dispose()
    }

    /**
     * Example: a 40-high plate with a logo reports 40 - 12 = 28.
     */
    override fun spaceUsedFromHead(): Float {
        return nameAndIconTable.height - moodSpace
    }

    override fun showMood(moodRequest: MoodRequest) {
        emojiWidget.showMood(moodRequest)
    }

    override fun clearMood() {
        emojiWidget.clearMood()
    }

    /**
     * The table is not repacked here; only the offset is recomputed for the new camera.
     */
    override fun zoomChanged(camera: OrthographicCamera) {
        nameOffsetX = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, nameAndIconTable)
    }

    /**
     * While false, position skips all placement work.
     */
    override fun toggleHide(enabled: Boolean) {
        drawName = enabled
        nameAndIconTable.isVisible = drawName
    }
}
