/*
 * Plays a sprite-sheet move effect over whichever battler is defending and plays the move's sound.
 * The four MoveAnimation callbacks only choose the attacker table, the defender table and the
 * defender image, then hand off to one of two private drawers. Each drawer first checks the sprite
 * sheet exists, builds a MoveAnimationImage at the defender's corner, and queues a short lunge on
 * the attacker. Only after the lunge does it add the effect to moveEffectTable. When the sheet's
 * frames finish, the effect is removed; on a hit, the defender's placeholder action is also
 * finished at that point.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy
import com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel
import com.badlogic.gdx.scenes.scene2d.actions.Actions.run
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalvera.game.client.ui.dialogs.UIUtils

class DrawEffectOverEnemyAnimation(
    private val assetPrefix: String,
    private val rows: Int,
    private val columns: Int,
    private val scaling: Float = AnimationAdder.DEFAULT_IMAGE_SCALE,
    private val sfxExtension: String = "ogg",
    sound: String? = null
) : MoveAnimation {

    /**
     * With no sound argument, the asset prefix doubles as the sound name, so the effect sheet and
     * its sound share one base name.
     */
    val soundName = sound ?: assetPrefix

    override fun ourAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        val ourTable = context.ourTable
        val enemyTable = context.enemyTable
        // When the enemy has a substitute up, the effect lands on the substitute image; the `!!`
        // requires substituteImage to be set whenever isSubstituting() is true.
        val image = if (context.enemySideSubstitute.isSubstituting()) context.enemySideSubstitute.substituteImage!! else context.enemyPokemonImage

        // Argument order decides direction: the first table lunges and the second is treated as
        // the defender.
        drawEffectImage(ourTable, enemyTable, image, context.moveEffectTable)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        val enemyTable = context.enemyTable
        val ourTable = context.ourTable
        val image = if (context.ourSideSubstitute.isSubstituting()) context.ourSideSubstitute.substituteImage!! else context.ourPokemonImage

        drawEffectImage(enemyTable, ourTable, image, context.moveEffectTable)
        playSound(context, sfxExtension, soundName)
    }

    override fun ourAttackMissed(context: BattleScreenContext) {
        val ourTable = context.ourTable
        val enemyTable = context.enemyTable
        val image = if (context.enemySideSubstitute.isSubstituting()) context.enemySideSubstitute.substituteImage!! else context.enemyPokemonImage

        // true marks the player as the attacker, which shifts the missed effect to the left of the
        // enemy corner.
        drawEffectImageMissedAttack(ourTable, enemyTable, image, context.moveEffectTable, true)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttackMissed(context: BattleScreenContext) {
        val enemyTable = context.enemyTable
        val ourTable = context.ourTable
        val image = if (context.ourSideSubstitute.isSubstituting()) context.ourSideSubstitute.substituteImage!! else context.ourPokemonImage

        drawEffectImageMissedAttack(enemyTable, ourTable, image, context.moveEffectTable, false)
        playSound(context, sfxExtension, soundName)
    }

    private fun drawEffectImage(attacker: Table, defenderTable: Table, defenderImage: Image, moveEffectTable: Table) {
        // With no sprite sheet, the work goes to addArtificialDelayDueToMissingAssets and nothing
        // below runs.
        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(attacker, defenderTable, defenderImage, moveEffectTable)
            return
        }

        val moveTextureRegion = TextureRegion(MoveAnimationImage.trackAndLoadTexture("assets/move_animations/$assetPrefix.png"))
        // The last argument is 0.5 divided by the frame count; for example, a 2×4 sheet gives 0.5
        // / 8 = 0.0625.
        val moveImage = MoveAnimationImage(moveTextureRegion, rows, columns, 0.5f / (rows * columns))
        moveImage.scaleBy(scaling)
        // Centring the origin makes the scaleBy above grow the effect around its middle rather
        // than its bottom-left corner.
        moveImage.setOrigin(Align.center)
        // The defender table's local (0, 0) is converted into moveEffectTable's coordinates, so
        // the effect starts at the defender's bottom-left corner in the layer it is drawn on.
        val positionOfEnemyImageInStage = defenderTable.localToActorCoordinates(moveEffectTable, Vector2(0.0f, 0.0f))
        moveImage.setPosition(positionOfEnemyImageInStage.x, positionOfEnemyImageInStage.y)
        moveEffectTable.pack()

        // The attacker nudges by (5, -10) and back over 0.1 s total; the effect appears only once
        // this lunge ends.
        attacker.addAction(sequence(
            moveBy(5f, -10f, 0.05f, Interpolation.smooth),
            moveBy(-5f, 10f, 0.05f, Interpolation.smooth),
            Actions.run {
                moveEffectTable.add(moveImage)

                // Keeps the defender table busy until the effect animation has finished
                val foreverAction = Actions.forever(Actions.run { })
                defenderTable.addAction(foreverAction)
                // The shake, (10, -20) and back over 0.1 s, runs alongside a tint that waits 0.1
                // s, greys for 0.1 s, holds 0.2 s and returns to white over 0.1 s, so the whole
                // reaction lasts 0.5 s.
                defenderImage.addAction(parallel(
                    sequence(
                        moveBy(10f, -20f, 0.05f, Interpolation.smooth),
                        moveBy(-10f, 20f, 0.05f, Interpolation.smooth)
                    ),
                    sequence(
                        delay(0.1f),
                        Actions.color(Color.GRAY, 0.1f),
                        delay(0.2f),
                        Actions.color(Color.WHITE, 0.1f),
                    )
                ))

                // finish() marks the repeating action done, so it leaves defenderTable on its next
                // act; removing moveImage takes the effect out of moveEffectTable.
                moveImage.setOnAnimationOverListener {
                    foreverAction.finish()
                    moveImage.remove()
                }
            }
        ))
    }

    private fun drawEffectImageMissedAttack(attacker: Table, defenderTable: Table, defenderImage: Image, moveEffectTable: Table, isFromPlayer: Boolean) {
        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(attacker, defenderTable, defenderImage, moveEffectTable)
            return
        }

        val moveTextureRegion = TextureRegion(MoveAnimationImage.trackAndLoadTexture("assets/move_animations/$assetPrefix.png"))
        val moveImage = MoveAnimationImage(moveTextureRegion, rows, columns, 0.5f / (rows * columns))
        moveImage.scaleBy(scaling)
        moveImage.setOrigin(Align.center)
        val positionOfEnemyImageInStage = defenderTable.localToActorCoordinates(moveEffectTable, Vector2(0.0f, 0.0f))
        // The missed effect keeps the corner's y but moves x by half: from the player, x = 400
        // becomes 200; from the enemy, it becomes 600.
        if (isFromPlayer) {
            moveImage.setPosition(positionOfEnemyImageInStage.x - (positionOfEnemyImageInStage.x / 2), positionOfEnemyImageInStage.y)
        } else {
            moveImage.setPosition(positionOfEnemyImageInStage.x + (positionOfEnemyImageInStage.x / 2), positionOfEnemyImageInStage.y)
        }
        moveEffectTable.pack()

        attacker.addAction(sequence(
            moveBy(5f, -10f, 0.05f, Interpolation.smooth),
            moveBy(-5f, 10f, 0.05f, Interpolation.smooth),
            Actions.run {
                // On a miss there is no shake or tint, and no placeholder action is added to the
                // defender table.
                moveEffectTable.add(moveImage)

                val foreverAction = Actions.forever(Actions.run { })

                moveImage.setOnAnimationOverListener {
                    foreverAction.finish()
                    moveImage.remove()
                }
            }
        ))

    }
}
