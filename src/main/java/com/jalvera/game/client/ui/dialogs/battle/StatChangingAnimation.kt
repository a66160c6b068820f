package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

/**
 * Displays an animation of a stat changing
 */
class StatChangingAnimation(
    private val updatesOurStats: Boolean,
    private val rows: Int, private val columns: Int,
    private val scaling: Float = AnimationAdder.DEFAULT_IMAGE_SCALE,
    private val sfxExtension: String = "ogg"
) : MoveAnimation {
    /**
     * Sound and image share the same base name, chosen by whether the stats go up or down.
     */
    private val soundName = if (updatesOurStats) "stat_raise" else "stat_lower"
    private val imageName = if (updatesOurStats) "stat_raise" else "stat_lower"

    /**
     * On our turn a raise targets our Pokemon and a lower targets the enemy; enemyAttack mirrors
     * this.
     */
    override fun ourAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        if (updatesOurStats) {
            drawEffectImage(context.ourTable, context.ourPokemonImage, context.moveEffectTable)
        } else {
            drawEffectImage(context.enemyTable, context.enemyPokemonImage, context.moveEffectTable)
        }
        context.play("assets/move_animations/$soundName.$sfxExtension")
    }

    override fun enemyAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        if (updatesOurStats) {
            drawEffectImage(context.enemyTable, context.enemyPokemonImage, context.moveEffectTable)
        } else {
            drawEffectImage(context.ourTable, context.ourPokemonImage, context.moveEffectTable)
        }
        context.play("assets/move_animations/$soundName.$sfxExtension")
    }

    /**
     * Draws the actual effect image as an overlay and animates it. Also briefly tints the image of the
     * affected pokemon.
     *
     * @param tableToPositionOn The [Table] over which the effect image is positioned
     * @param imageToRecolour The [Image] that is tinted while the effect plays
     * @param moveEffectTable The [Table] on which to add the [MoveAnimationImage] to and animate it via an action
     *
     */
    private fun drawEffectImage(tableToPositionOn: Table, imageToRecolour: Image, moveEffectTable: Table) {
        val moveImage = MoveAnimationImage(
            TextureRegion(MoveAnimationImage.trackAndLoadTexture("assets/move_animations/$imageName.png")),
            rows,
            columns,
            0.5f / (rows * columns)
        )
        moveImage.scaleBy(scaling)
        moveImage.setOrigin(Align.center)

        //have to adjust the position of the overlay-image to be over the enemyImage
        val positionOfEnemyImageInStage = tableToPositionOn.localToActorCoordinates(
            moveEffectTable,
            Vector2(0.0f, 0.0f)
        )
        moveImage.setPosition(positionOfEnemyImageInStage.x, positionOfEnemyImageInStage.y)

        //add the image to the table and update its overlay position
        moveEffectTable.add(moveImage).padLeft(1.0f)
        moveEffectTable.pack()

        //empty action kept on the table until the animation is over
        val foreverAction = Actions.forever(Actions.run {})
        tableToPositionOn.addAction(foreverAction)

        imageToRecolour.addAction(
            Actions.sequence(
                Actions.delay(0.1f),
                Actions.color(if (updatesOurStats) Color.GRAY else Color.MAROON, 0.3f),
                Actions.color(Color.WHITE, 0.1f)
            )
        )
        moveImage.setOnAnimationOverListener {
            foreverAction.finish()
            moveImage.remove()
        }
    }
}
