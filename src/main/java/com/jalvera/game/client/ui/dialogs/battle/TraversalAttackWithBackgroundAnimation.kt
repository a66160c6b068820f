package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * Generic animation for attacks that go from one side to another but also use the background images
 * [playerBackgroundImage] and [enemyBackgroundImage] to show the attack happening on the battlefield.
 * It takes in the name of the animation (as in the file for the animation) and finds an image for that
 * animation type at assets/move_animations/[assetPrefix].png. It assumes that the image is one long strip
 * and that we split that strip with [rows] and [columns]. It takes in [sound] to find an appropriate
 * sound for the attack and will replace [assetPrefix] with that if provided.
 *
 * One pass through all frames takes 0.5s.
 */
class TraversalAttackWithBackgroundAnimation(
    assetPrefix: String,
    private val playerBackgroundImage: String,
    private val enemyBackgroundImage: String,
    rows: Int,
    columns: Int,
    scaling: Float = AnimationAdder.DEFAULT_IMAGE_SCALE,
    sfxExtension: String = "ogg",
    sound: String? = null
) : TraversalAttackAnimation(
    assetPrefix, rows, columns, scaling, sfxExtension, sound
) {
    /**
     * Repeats the parent's private fallback, because the parent's field cannot be reached from
     * here.
     */
    val soundName = sound ?: assetPrefix

    /**
     * Shows the background only on a hit and only if its file exists; otherwise the table stays
     * empty.
     */
    private fun addPlayerAttackBackgroundAnimation(context: BattleScreenContext, hasAttackMissed: Boolean) {
        val moveBackgroundTable = context.moveBackgroundTable
        // The background is skipped both when the attack missed and when the image file is absent.
        if (UIUtils.isInternalFilePresent("assets/move_animations/$playerBackgroundImage.png") && !hasAttackMissed) {
            val moveBackgroundImage = TextureRegionDrawable(
                TextureRegion(
                    MoveAnimationImage.trackAndLoadTexture("assets/move_animations/$playerBackgroundImage.png")
                )
            )

            // grow lets the container fill the background table, so the image covers the whole
            // battlefield area.
            moveBackgroundTable.add(Container<Actor?>().also { it.background = moveBackgroundImage }).grow()

            // Two flashes of 0.1s in and 0.3s out, 0.8s in total. The last fadeOut leaves the
            // table invisible, and the content remains until the next clear.
            moveBackgroundTable.addAction(
                sequence(
                    fadeIn(0.1f),
                    fadeOut(0.3f),
                    fadeIn(0.1f),
                    fadeOut(0.3f)
                )
            )
        }
    }

    /**
     * The same as the player version, using enemyBackgroundImage.
     */
    private fun addEnemyAttackBackgroundAnimation(context: BattleScreenContext, hasAttackMissed: Boolean) {
        val moveBackgroundTable = context.moveBackgroundTable
        if (UIUtils.isInternalFilePresent("assets/move_animations/$enemyBackgroundImage.png") && !hasAttackMissed) {
            val moveBackgroundImage = TextureRegionDrawable(
                TextureRegion(
                    MoveAnimationImage.trackAndLoadTexture("assets/move_animations/$enemyBackgroundImage.png")
                )
            )

            moveBackgroundTable.add(Container<Actor?>().also { it.background = moveBackgroundImage }).grow()

            // The total is 0.8s, which matches the enemy move duration.
            moveBackgroundTable.addAction(
                sequence(
                    fadeIn(0.1f),
                    fadeOut(0.3f),
                    fadeIn(0.1f),
                    fadeOut(0.3f)
                )
            )
        }
    }

    override fun ourAttack(
        context: BattleScreenContext,
        effectiveness: MoveEffectiveness,
        totalHits: Int
    ) {
        // Clearing first drops the container left by a previous move, so backgrounds do not stack.
        // The clear happens even when no new background is added.
        context.moveBackgroundTable.clear()
        addPlayerAttackBackgroundAnimation(context, false)
        animateTraversalAttackFromPlayer(context, false)
        playSound(context, sfxExtension, soundName)
    }

    override fun ourAttackMissed(context: BattleScreenContext) {
        // Misses clear the background but add none.
        context.moveBackgroundTable.clear()
        animateTraversalAttackFromPlayer(context, true)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttackMissed(context: BattleScreenContext) {
        context.moveBackgroundTable.clear()
        animateTraversalAttackFromEnemy(context, true)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttack(
        context: BattleScreenContext,
        effectiveness: MoveEffectiveness,
        totalHits: Int
    ) {
        context.moveBackgroundTable.clear()
        addEnemyAttackBackgroundAnimation(context, false)
        animateTraversalAttackFromEnemy(context, false)
        playSound(context, sfxExtension, soundName)
    }
}
