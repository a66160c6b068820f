/*
 * Plays a sprite-sheet move effect over the defender, optionally behind a full-size background
 * flash, and plays the move's sound. Each MoveAnimation callback first empties
 * moveBackgroundTable, then picks attacker, defender and target image, and calls a private drawer.
 * On a hit, the drawer may fill the background table with a fading overlay before building the
 * effect. It then queues an attacker lunge; after the lunge it adds the effect and shakes and
 * tints the defender. On a miss, the effect is drawn beside the defender with no background, shake
 * or tint, and each effect removes itself when its frames run out.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy
import com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel
import com.badlogic.gdx.scenes.scene2d.actions.Actions.run
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalvera.game.client.ui.dialogs.UIUtils

class DrawEffectOverEnemyWithBackgroundAnimation(
    private val assetPrefix: String,
    private val playerBackgroundImage: String,
    private val enemyBackgroundImage: String,
    private val rows: Int,
    private val columns: Int,
    private val scaling: Float = AnimationAdder.DEFAULT_IMAGE_SCALE,
    private val sfxExtension: String = "ogg",
    sound: String? = null
) : MoveAnimation {

    /**
     * With no sound argument, the effect's asset prefix is also used as the sound name.
     */
    val soundName = sound ?: assetPrefix

    override fun ourAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        // Clearing first drops any overlay left from the previous move; after its fade-out that
        // overlay sits invisible in the table until this call.
        context.moveBackgroundTable.clear()
        // Each side has its own background asset: the player's version is used when we attack, and
        // the enemy's version when they attack.
        val backgroundImage = "assets/move_animations/$playerBackgroundImage.png"
        val ourTable = context.ourTable
        val enemyTable = context.enemyTable
        // A substitute, when present, receives the effect instead of the enemy sprite;
        // substituteImage must be non-null while isSubstituting() is true.
        val image = if (context.enemySideSubstitute.isSubstituting()) context.enemySideSubstitute.substituteImage!! else context.enemyPokemonImage

        // The first table is the one that lunges; the second is the defender whose corner anchors
        // the effect.
        drawEffectImage(ourTable, enemyTable, image, context.moveEffectTable, context.moveBackgroundTable, backgroundImage)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        context.moveBackgroundTable.clear()
        val backgroundImage = "assets/move_animations/$enemyBackgroundImage.png"
        val enemyTable = context.enemyTable
        val ourTable = context.ourTable
        val image = if (context.ourSideSubstitute.isSubstituting()) context.ourSideSubstitute.substituteImage!! else context.ourPokemonImage

        drawEffectImage(enemyTable, ourTable, image, context.moveEffectTable, context.moveBackgroundTable, backgroundImage)
        playSound(context, sfxExtension, soundName)
    }

    override fun ourAttackMissed(context: BattleScreenContext) {
        // Missed attacks also clear the background table, even though the miss drawer never adds
        // an overlay.
        context.moveBackgroundTable.clear()
        val ourTable = context.ourTable
        val enemyTable = context.enemyTable
        val image = if (context.enemySideSubstitute.isSubstituting()) context.enemySideSubstitute.substituteImage!! else context.enemyPokemonImage

        drawEffectImageMissedAttack(ourTable, enemyTable, image, context.moveEffectTable, true)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttackMissed(context: BattleScreenContext) {
        context.moveBackgroundTable.clear()
        val enemyTable = context.enemyTable
        val ourTable = context.ourTable
        val image = if (context.ourSideSubstitute.isSubstituting()) context.ourSideSubstitute.substituteImage!! else context.ourPokemonImage

        drawEffectImageMissedAttack(enemyTable, ourTable, image, context.moveEffectTable, false)
        playSound(context, sfxExtension, soundName)
    }

    private fun drawEffectImage(attacker: Table, defenderTable: Table, defenderImage: Image, moveEffectTable: Table, moveBackgroundTable: Table, backgroundImage: String) {
        // A missing effect sheet skips everything, background included, because this check runs
        // before the background is loaded.
        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(attacker, defenderTable, defenderImage, moveEffectTable)
            return
        }

        // A missing background image only skips the flash; the effect itself still plays.
        if (UIUtils.isInternalFilePresent(backgroundImage)) {
            val moveBackgroundTextureRegion = TextureRegion(MoveAnimationImage.trackAndLoadTexture(backgroundImage))
            val moveBackgroundDrawable = TextureRegionDrawable(moveBackgroundTextureRegion)
            // An empty Container carries the background drawable, and grow() makes it fill every
            // cell of moveBackgroundTable.
            val overlay = Container<Actor>()
            overlay.background = moveBackgroundDrawable
            moveBackgroundTable.add(overlay).grow()
            // The table's alpha rises to 1 over 0.2 s, then drops to 0 over 0.1 s, so the flash is
            // gone 0.3 s after it starts.
            moveBackgroundTable.addAction(sequence(
                fadeIn(0.2f),
                fadeOut(0.1f)
            ))
        }

        val moveTextureRegion = TextureRegion(MoveAnimationImage.trackAndLoadTexture("assets/move_animations/$assetPrefix.png"))
        // The frame timing value is 0.5 over the frame count; for example, a 3×3 sheet gives 0.5 /
        // 9 ≈ 0.056.
        val moveImage = MoveAnimationImage(moveTextureRegion, rows, columns, 0.5f / (rows * columns))
        moveImage.scaleBy(scaling)
        moveImage.setOrigin(Align.center)
        // Converting the defender table's (0, 0) into moveEffectTable's space puts the effect's
        // bottom-left at the defender's corner.
        val positionOfEnemyImageInStage = defenderTable.localToActorCoordinates(moveEffectTable, Vector2(0.0f, 0.0f))
        moveImage.setPosition(positionOfEnemyImageInStage.x, positionOfEnemyImageInStage.y)
        moveEffectTable.pack()

        // The attacker moves (5, -10) and back in 0.1 s before the effect is shown.
        attacker.addAction(sequence(
            moveBy(5f, -10f, 0.05f, Interpolation.smooth),
            moveBy(-5f, 10f, 0.05f, Interpolation.smooth),
            Actions.run {
                moveEffectTable.add(moveImage)

                // Keeps the defender table busy until the effect animation has finished
                val foreverAction = Actions.forever(Actions.run { })
                defenderTable.addAction(foreverAction)
                // This reaction is harder and shorter than the plain effect: the shake is (30,
                // -40) and back in 0.1 s. The tint waits 0.05 s, greys over 0.05 s, holds 0.05 s
                // and clears over 0.05 s, 0.2 s in all.
                defenderImage.addAction(parallel(
                    sequence(
                        moveBy(30f, -40f, 0.05f, Interpolation.smooth),
                        moveBy(-30f, 40f, 0.05f, Interpolation.smooth)
                    ),
                    sequence(
                        delay(0.05f),
                        Actions.color(Color.GRAY, 0.05f),
                        delay(0.05f),
                        Actions.color(Color.WHITE, 0.05f),
                    )
                ))

                // When the last frame plays, finish() lets the placeholder action drop off
                // defenderTable, and the effect is detached from moveEffectTable.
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
        // Half of x is subtracted or added: when the player misses, x = 300 gives 150; when the
        // enemy misses, it gives 450. The y value is unchanged.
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
                // Only the effect is added here; the defender gets no shake, tint or placeholder
                // action, and the background table stays empty after the caller cleared it.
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
