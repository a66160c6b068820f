package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.Align
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * Generic animation for attacks that go from one side to another. It takes in the name of the animation
 * (as in the file for the animation) and finds an image for that animation type at
 * assets/move_animations/[assetPrefix].png. It assumes that the image is one long strip and that we split that strip
 * with [rows] and [columns]. One pass through all frames takes 0.5s.
 */
open class TraversalAttackAnimation(
    private val assetPrefix: String,
    protected val rows: Int,
    private val columns: Int,
    protected val scaling: Float = AnimationAdder.DEFAULT_IMAGE_SCALE,
    protected val sfxExtension: String = "ogg",
    sound: String? = null
) : MoveAnimation {
    /**
     * Falls back to the asset name, so a move with no separate sound plays the file named like its
     * image strip.
     */
    private val soundName = sound ?: assetPrefix
    /**
     * Runs the strip from our side to the enemy (or its substitute). A missing strip is not an
     * error: the method only adds a delay and returns, so no image, dummy action or shake is
     * created.
     */
    open fun animateTraversalAttackFromPlayer(context: BattleScreenContext, hasAttackMissed: Boolean) {
        val ourPokemonImage = context.ourTable
        val isEnemySubstituting = context.enemySideSubstitute.isSubstituting()
        // Substitute state is read once here, so the completion listener uses the value from the
        // start of the animation, not the one current when it ends.
        val enemyPokemonImage: Image = if (isEnemySubstituting) context.enemySideSubstitute.substituteImage!! else context.enemyPokemonImage
        val moveEffectTable = context.moveEffectTable
        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(context)
            return
        }

        // get our move's animation image
        val animationImage = MoveAnimationImage(
            TextureRegion(
                MoveAnimationImage.trackAndLoadTexture("assets/move_animations/$assetPrefix.png")
            ),
            rows,
            columns,
            0.5f / (rows * columns)
        )

        // scaleBy adds to the current scale, so a scaling of 1 doubles the image.
        animationImage.scaleBy(scaling)

        // set the origin to the center of the image
        animationImage.setOrigin(Align.center)

        // get the enemy pokemon image's position and start our animation image at our pokemon
        val positionOfEnemyImageInStage = enemyPokemonImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))
        // Unlike the enemy-side path, the start point is our table's corner itself, not offset by
        // half the image size.
        val moveStartPosition = ourPokemonImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))
        animationImage.setPosition(moveStartPosition.x, moveStartPosition.y)

        // the animation images have blank frames, so we need to set this to fade out so we don't see a blank box
        animationImage.addAction(
            Actions.fadeOut(0f)
        )
        // Packing before adding the image gives the table its layout before the image joins it.
        moveEffectTable.pack()
        moveEffectTable.add(animationImage)

        // we need an action on the move effect table that we can end
        // so that other animations happen smoothly
        val dummyAction = Actions.forever(Actions.run { })
        // The table keeps this forever action until the listener calls finish, which is what marks
        // the move animation as still running; if the listener never fires, it never ends.
        moveEffectTable.addAction(
            dummyAction
        )

        // A hit ends just right of the target, vertically centred on it, and then hides the
        // target. For example, with a 100-wide target and a 50-wide image, x is the target's x +
        // 100 + 100.
        if (!hasAttackMissed) {
            animationImage.addAction(
                Actions.sequence(
                    Actions.fadeIn(0f),
                    // move the image diagonally into the enemy pokemon's image
                    Actions.moveTo(
                        positionOfEnemyImageInStage.x + enemyPokemonImage.width + (2f * animationImage.width),
                        positionOfEnemyImageInStage.y - enemyPokemonImage.height / 2f + animationImage.height / 2f,
                        0.75f,
                        Interpolation.linear
                    ),
                    // hide the enemy pokemon image
                    Actions.run { enemyPokemonImage.addAction(Actions.fadeOut(0f)) }
                )
            )
        } else {
            // A miss stops above the target's top edge and leaves the target visible.
            animationImage.addAction(
                Actions.sequence(
                    Actions.fadeIn(0f),
                    Actions.moveTo(
                        positionOfEnemyImageInStage.x,
                        positionOfEnemyImageInStage.y + enemyPokemonImage.height,
                        0.75f,
                        Interpolation.linear
                    )
                )
            )
        }
        // Fires when the frame strip finishes, which is set to 0.5s, while the move runs 0.75s.
        // The image can therefore be removed before it reaches its target.
        animationImage.setOnAnimationOverListener {
            animationImage.remove()
            // A substitute is not shaken; the dummy action is finished at once.
            if (isEnemySubstituting) {
                dummyAction.finish()
            } else {
                val shakeEnemyPokemonAction = Actions.sequence(
                    Actions.moveBy(60f, 0f, 0.025f, Interpolation.smooth),
                    Actions.moveBy(-60f, 0f, 0.025f, Interpolation.smooth),
                    // set the dummy action to complete after the shaking (dummy actions run forever)
                    Actions.run { dummyAction.finish() }
                )
                // The 60px jolt and its return take 0.05s in total, and the target ends where it
                // started.
                enemyPokemonImage.addAction(shakeEnemyPokemonAction)
            }
        }
    }

    /**
     * Mirrors the player path with a longer 0.8s move. Here "enemyPokemonImage" is the start of
     * the move, and the shake target is our table.
     */
    open fun animateTraversalAttackFromEnemy(context: BattleScreenContext, hasAttackMissed: Boolean) {
        val ourPokemonImage = context.ourTable
        val isEnemySubstituting = context.enemySideSubstitute.isSubstituting()
        // Even when the enemy attacks, the enemy's substitute state decides whether our side
        // shakes.
        val enemyPokemonImage: Image = if (isEnemySubstituting) context.enemySideSubstitute.substituteImage!! else context.enemyPokemonImage
        val moveEffectTable = context.moveEffectTable
        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(context)
            return
        }

        // get our move's animation image
        val animationImage = MoveAnimationImage(
            TextureRegion(
                MoveAnimationImage.trackAndLoadTexture("assets/move_animations/$assetPrefix.png")
            ),
            rows,
            columns,
            0.5f / (rows * columns)
        )

        animationImage.scaleBy(scaling)

        // set the origin to the center of the image
        animationImage.setOrigin(Align.center)

        // get our pokemon image's position and start our animation image at the enemy pokemon
        val positionOfEnemyImageInStage = ourPokemonImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))
        // Starts the image centred on the enemy image's corner, not at the corner.
        val moveStartPosition = enemyPokemonImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))
        animationImage.setPosition(
            moveStartPosition.x - animationImage.width / 2f,
            moveStartPosition.y - animationImage.height / 2f
        )

        // the animation images have blank frames, so we need to set this to fade out so we don't see a blank box
        animationImage.addAction(
            Actions.fadeOut(0f)
        )
        // Same order as the player path: pack the table, then add the image.
        moveEffectTable.pack()
        moveEffectTable.add(animationImage)

        // we need an action on the move effect table that we can end
        // so that other animations happen smoothly
        val dummyAction = Actions.forever(Actions.run { })
        // This ends only when the listener finishes it, either at once or after the shake.
        moveEffectTable.addAction(
            dummyAction
        )

        if (!hasAttackMissed) {
            animationImage.addAction(
                Actions.sequence(
                    Actions.fadeIn(0f),
                    // move the image diagonally towards our pokemon's image
                    Actions.moveTo(
                        positionOfEnemyImageInStage.x - enemyPokemonImage.width - animationImage.width,
                        positionOfEnemyImageInStage.y - enemyPokemonImage.height - animationImage.height / 2f,
                        0.8f,
                        Interpolation.linear
                    ),
                    // hide the enemy pokemon image
                    Actions.run { enemyPokemonImage.addAction(Actions.fadeOut(0f)) }
                )
            )
        } else {
            animationImage.addAction(
                Actions.sequence(
                    Actions.fadeIn(0f),
                    Actions.moveTo(
                        positionOfEnemyImageInStage.x,
                        positionOfEnemyImageInStage.y - enemyPokemonImage.height / 2f - animationImage.height / 2f,
                        0.8f,
                        Interpolation.linear
                    )
                )
            )
        }
        // The move takes 0.8s, but the listener is tied to the 0.5s strip.
        animationImage.setOnAnimationOverListener {
            animationImage.remove()
            if (isEnemySubstituting) {
                dummyAction.finish()
            } else {
                val shakeEnemyPokemonAction = Actions.sequence(
                    Actions.moveBy(-60f, 0f, 0.025f),
                    Actions.moveBy(60f, 0f, 0.025f),
                    // set the dummy action to complete after the shaking (dummy actions run forever)
                    Actions.run { dummyAction.finish() }
                )
                // This shake first moves left, the opposite of the player-side shake.
                ourPokemonImage.addAction(shakeEnemyPokemonAction)
            }
        }
    }

    /**
     * The animation and the sound start in the same frame; playSound does not wait for the
     * animation.
     */
    override fun ourAttack(
        context: BattleScreenContext,
        effectiveness: MoveEffectiveness,
        totalHits: Int
    ) {
        animateTraversalAttackFromPlayer(context, false)
        playSound(context, sfxExtension, soundName)
    }

    override fun ourAttackMissed(context: BattleScreenContext) {
        animateTraversalAttackFromPlayer(context, true)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttack(
        context: BattleScreenContext,
        effectiveness: MoveEffectiveness,
        totalHits: Int
    ) {
        animateTraversalAttackFromEnemy(context, false)
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttackMissed(context: BattleScreenContext) {
        animateTraversalAttackFromEnemy(context, true)
        playSound(context, sfxExtension, soundName)
    }
}
