/*
 * Plays a sprite-sheet move animation in which the attacker dashes to the defender, the defender
 * shakes, and the attacker dashes back, then plays a sound. ourAttack moves context.ourTable
 * toward the enemy, and enemyAttack moves the enemy image (or its substitute) toward our table.
 * Each path first checks that the sheet file exists and falls back to
 * addArtificialDelayDueToMissingAssets if it does not. The sound is played after the animation
 * method returns, so it plays even when the sheet is missing. A forever action on moveEffectTable
 * runs for the whole dash and is finished in the last step, which also removes the effect image.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn
import com.badlogic.gdx.scenes.scene2d.actions.Actions.forever
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo
import com.badlogic.gdx.scenes.scene2d.actions.Actions.run
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.Align
import com.jalvera.game.client.ui.dialogs.UIUtils

class MovePlayerToEnemyAttackAnimation(private val assetPrefix: String,
                                       private val rows: Int,
                                       private val columns: Int,
                                       private val scaling: Float = AnimationAdder.DEFAULT_IMAGE_SCALE,
                                       private val sfxExtension: String = "ogg",
                                       sound: String? = null) : MoveAnimation {
    /**
     * Falls back to assetPrefix, so the sound file shares the sheet's name unless one is given.
     */
    private val soundName = sound ?: assetPrefix

    override fun ourAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        playerMoveToEnemyAttackAnimation(context)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        enemyMoveToPlayerAttackAnimation(context)
        playSound(context, sfxExtension, soundName)
    }

    private fun playerMoveToEnemyAttackAnimation(context: BattleScreenContext) {
        val ourPokemonImageTable = context.ourTable
        // When a substitute is active it takes the hit instead of the enemy sprite; the !! throws
        // if substituting while substituteImage is null.
        val opponentImage: Image = if (context.enemySideSubstitute.isSubstituting()) {
            context.enemySideSubstitute.substituteImage!!
        } else {
            context.enemyPokemonImage
        }

        val moveEffectTable = context.moveEffectTable
        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(context)
            return
        }
        // The last argument is half a second divided by the cell count, e.g. 2 rows by 4 columns
        // gives 0.0625.
        val moveImage = MoveAnimationImage(TextureRegion(UIUtils.loadAndCacheDirectTextureRegion("assets/move_animations/$assetPrefix.png")),
                rows, columns, 0.5f / (rows * columns))

        ourPokemonImageTable.setOrigin(Align.center)
        moveImage.scaleBy(scaling)
        moveImage.setOrigin(Align.center)

        // The enemy table's origin in moveEffectTable coordinates is where the effect image is
        // placed and what the dash aims at.
        val positionOfEnemyImageInStage = context.enemyTable.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))
        // Captured before any action runs, so the return move ends where the table started.
        val playerStartPosition = Vector2(context.ourTable.x, context.ourTable.y)
        moveImage.setPosition(positionOfEnemyImageInStage.x, positionOfEnemyImageInStage.y)

        moveEffectTable.pack()

        // Keeps an action alive on moveEffectTable until the final step calls finish on it.
        val foreverAction = forever(Actions.run { })
        moveEffectTable.addAction(foreverAction)
        val moveTo = moveTo(playerStartPosition.x, playerStartPosition.y, 0.2f, Interpolation.linear)
        // Timeline: fade to full alpha instantly, dash 0.2s to a point two enemy widths left and
        // one enemy height below the enemy (enemy at (600,300) and 96x96 gives (408,204)), show
        // the effect and shake, return 0.2s, then clean up.
        ourPokemonImageTable.addAction(sequence(
                fadeIn(0f),
                moveTo(positionOfEnemyImageInStage.x - opponentImage.width * 2F,
                        positionOfEnemyImageInStage.y - opponentImage.height,
                        0.2f, Interpolation.linear),
                Actions.run {
                    // The effect image joins the table only at the moment of contact.
                    moveEffectTable.add(moveImage)
                    // Shakes the opponent 20px right and back over 0.1s in total.
                    val action = sequence(moveBy(20f, 0f, 0.05f, Interpolation.smooth),
                            moveBy(-20f, 0f, 0.05f, Interpolation.smooth))
                    opponentImage.addAction(action)
                },
                moveTo,
                Actions.run {
                    foreverAction.finish()
                    moveImage.remove()
                }
        ))
    }

    private fun enemyMoveToPlayerAttackAnimation(context: BattleScreenContext) {
        val ourPokemonImageTable = context.ourTable
        val opponentImage: Image = if (context.enemySideSubstitute.isSubstituting()) {
            context.enemySideSubstitute.substituteImage!!
        } else {
            context.enemyPokemonImage
        }
        val moveEffectTable = context.moveEffectTable

        ourPokemonImageTable.setOrigin(Align.center)
        opponentImage.setOrigin(Align.center)

        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(context)
            return
        }
        val moveImage = MoveAnimationImage(TextureRegion(UIUtils.loadAndCacheDirectTextureRegion("assets/move_animations/$assetPrefix.png")),
                rows, columns, 0.5f / (rows * columns))
        // The enemy's starting point is taken before it moves, so the final moveTo brings it back
        // to where it was.
        val enemyStartPosition = opponentImage.localToActorCoordinates(context.enemyTable, Vector2())
        val positionOfEnemyImageInStage = context.ourTable.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))
        moveImage.setPosition(positionOfEnemyImageInStage.x, positionOfEnemyImageInStage.y)
        moveImage.scaleBy(scaling)
        moveImage.setOrigin(Align.center)

        moveEffectTable.pack()

        moveEffectTable.pack()
        moveEffectTable.add(moveImage)
        val foreverAction = forever(Actions.run { })
        moveEffectTable.addAction(foreverAction)
        opponentImage.addAction(sequence(
                fadeIn(0f),
                moveTo(positionOfEnemyImageInStage.x - ourPokemonImageTable.width - opponentImage.width, positionOfEnemyImageInStage.y - ourPokemonImageTable.height / 2,
                        0.2f, Interpolation.linear),
                Actions.run {
                    moveEffectTable.add(moveImage)
                    val action = sequence(moveBy(20f, 0f, 0.05f, Interpolation.smooth),
                            moveBy(-20f, 0f, 0.05f, Interpolation.smooth))
                    // Our table shakes 20px right and back over 0.1s as the hit lands.
                    ourPokemonImageTable.addAction(action)
                },
                moveTo(enemyStartPosition.x, enemyStartPosition.y, 0.2f, Interpolation.linear),
                Actions.run {
                    foreverAction.finish()
                    moveImage.remove()
                }
        ))
    }
}
