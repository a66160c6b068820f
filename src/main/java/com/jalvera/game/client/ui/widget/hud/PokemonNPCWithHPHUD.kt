/*
 * Shows a boss HP bar: a 284-wide progress bar ranging from 0 to maxHp, stacked under a 60x44
 * panel image. The bar is added to the secondary stage at construction and placed at head height
 * by projecting through the game camera. updateHpBar sets the bar to the new HP, and the change
 * animates over 0.2 seconds. This HUD takes no head space and ignores mood and hide requests.
 */
package com.jalvera.game.client.ui.widget.hud

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.player.animation.Animation
import com.jalvera.game.client.ui.dialogs.UIUtils

class PokemonNPCWithHPHUD(secondaryStage: Stage,
                          currentHp: Int,
                          maxHp: Int,
                          camera: OrthographicCamera) : WorldBossHUD {

    companion object {
        private val hpBarStyle = ProgressBar.ProgressBarStyle().apply {
            background = UIUtils.getTextureRegion("raid_bar")
            knobBefore = UIUtils.getTextureRegion("raid_bar_ribbon")
            // A zero minimum width lets the filled ribbon shrink to nothing at 0 HP instead of
            // keeping the drawable's own width.
            knobBefore.minWidth = 0f
        }
    }

    /**
     * Assigned inside createProgressbarTable, which runs from progressBarTable's initializer. That
     * initializer is declared before init, so progressBar is set before init reads it.
     */
    private lateinit var progressBar: VisProgressBar

    private val projectionVector = Vector3()
    private val progressBarTable = createProgressbarTable(currentHp, maxHp)
    /**
     * Reads progressBarTable, so it must stay declared after that property.
     */
    private var leftPositionForProgressBar = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, progressBarTable)

    init {
        progressBar.value = currentHp.toFloat()
        progressBar.setAnimateDuration(0.2f)

        secondaryStage.addActor(progressBarTable)

    }

    override fun zoomChanged(camera: OrthographicCamera) {
        leftPositionForProgressBar = UIUtils.getPositionOffsetToSubtractForDialogToAppearOnCenterOverPlayer(camera, progressBarTable)
    }

    override fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation) {
        // No extra vertical offset: the table's bottom-left corner sits at head height, e.g. y 50
        // + height 32 = 82 world units before projection.
        projectionVector.set(position.x - leftPositionForProgressBar, position.y + animation.height, 0f)
        gameCamera.project(projectionVector)
        progressBarTable.setPosition(projectionVector.x, projectionVector.y)
    }

    /**
     * Only hpAfterChange is used; changedHp is ignored.
     */
    override fun updateHpBar(changedHp: Int, hpAfterChange: Int) {
        progressBar.value = hpAfterChange.toFloat()
    }

    override fun dispose() {
        progressBarTable.remove()
    }

    override fun spaceUsedFromHead(): Float {
        return 0f
    }

    override fun showMood(moodRequest: MoodRequest) {
        /* do nothing */
    }

    override fun clearMood() {
        /* do nothing */
    }

    override fun toggleHide(enabled: Boolean) {
        /* do nothing */
    }

    private fun createProgressbarTable(currentHp: Int, maxHp: Int): VisTable {
        val root = VisTable()

        val rootStack = Stack()

        progressBar = VisProgressBar(0f, maxHp.toFloat(), 1f, false, hpBarStyle)
        progressBar.value = currentHp.toFloat()
        // The tooltip text is built once here from the constructor values, e.g. "1500 / 2000".
        val s = "$currentHp / $maxHp"
        UIUtils.setInformationToolTip(s, progressBar)

        val progressBarTable = VisTable()

        val iconTable = VisTable()
        iconTable.left()
        iconTable.add(VisImage(UIUtils.getTextureRegion("dynamax_top_right_panel"))).height(44f).width(60f)
        // 24-unit spacer before the bar; the bar is right-aligned within the expanded cell.
        progressBarTable.add().width(24f)

        progressBarTable.add(progressBar).expandX().right().padBottom(1f).width(284f)

        // Stack draws its children in add order, so the left-aligned icon panel is drawn over the
        // bar's left end.
        rootStack.add(progressBarTable)
        rootStack.add(iconTable)
        root.add(rootStack).expand()

        return root
    }

}
