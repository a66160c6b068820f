/*
 * Plays a U-turn move animation in which the attacker and a sprite-sheet overlay lunge at the
 * target, the target shakes, and both return before the overlay is removed. ourAttack and
 * enemyAttack each run the animation for their side and then play the sound. The sheet is read
 * from assets/move_animations under the asset prefix and cut into rows by columns frames. If the
 * file is missing, only an artificial delay is added. A no-op forever action on the move-effect
 * table stays unfinished until the attacker's sequence ends it.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Align
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * With the defaults, the sheet is u_turn.png split into 2 rows and 5 columns, and the sound is the
 * wav named bug.
 */
class UTurnAnimation(private val assetPrefix : String = "u_turn", private val rows : Int = 2,
                     private val columns : Int = 5, private val scaling : Float = AnimationAdder.DEFAULT_IMAGE_SCALE,
                     private val sfxExtension : String = "wav", sound : String? = "bug") : MoveAnimation {

    /**
     * When sound is null the sound shares the sprite's asset prefix; the default plays the
     * "bug" sound instead.
     */
    private val soundName = sound ?: assetPrefix

    override fun ourAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        playerUTurnAnimation(context)
        // The sound is played even when a missing sprite sheet made the animation fall back to a
        // delay.
        playSound(context, sfxExtension, soundName)
    }

    override fun enemyAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        enemyUTurnAnimation(context)
        playSound(context, sfxExtension, soundName)
    }

    private fun playerUTurnAnimation(context : BattleScreenContext) {
        val ourPokemonImageTable = context.ourTable

        // If isSubstituting returns true, substituteImage must be non-null or the !! throws; the
        // substitute is then the image that gets shaken.
        val opponentImage = if (context.enemySideSubstitute.isSubstituting()) {
            context.enemySideSubstitute.substituteImage!!
        } else {
            context.enemyPokemonImage
        }

        val moveEffectTable = context.moveEffectTable

        // A missing sheet skips every movement, including the attacker's lunge, not just the
        // overlay.
        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(context)
            return
        }

        // The last argument is 0.5 divided by the frame count, so the default 2 by 5 sheet gives
        // 0.5 / 10 = 0.05.
        val overlayImage = MoveAnimationImage(TextureRegion(UIUtils.loadAndCacheDirectTextureRegion(
                "assets/move_animations/$assetPrefix.png")), rows, columns, 0.5f / (rows * columns))
        // scaleBy adds to the current scale, so an overlay at scale 1 ends up at 1 + scaling on
        // both axes.
        overlayImage.scaleBy(scaling)
        overlayImage.setOrigin(Align.center)
        ourPokemonImageTable.setOrigin(Align.center)

        // The enemy table's origin is converted into moveEffectTable space, which is the space the
        // overlay is positioned in.
        val positionOfEnemyImageInStage = context.enemyTable.localToActorCoordinates(moveEffectTable, Vector2(0f,0f))
        // The table's current position in its parent's space, so moveBack returns the
        // table to the point it was at before the lunge.
        val playerStartPosition = Vector2(context.ourTable.x, context.ourTable.y)

        val overlayStartPos = context.ourTable.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))

        overlayImage.setPosition(overlayStartPos.x, overlayStartPos.y)
        moveEffectTable.add(overlayImage)
        moveEffectTable.pack()

        // Only the last step of the attacker's sequence finishes this action, so it stays active
        // for about 0.5 s (0.2 lunge, 0.1 pause, 0.2 return).
        val foreverAction = Actions.forever(Actions.run {})
        moveEffectTable.addAction(foreverAction)

        val moveBack = Actions.moveTo(playerStartPosition.x, playerStartPosition.y, 0.2f, Interpolation.linear)

        // The overlay and the attacker share one target, offset left by twice the opponent's width
        // and down by its height, so they travel together. The overlay then returns to its own
        // start point and removes itself.
        overlayImage.addAction(
                Actions.sequence(
                        Actions.fadeIn(0f),
                        Actions.moveTo(positionOfEnemyImageInStage.x - opponentImage.width * 2, positionOfEnemyImageInStage.y - opponentImage.height, 0.2f, Interpolation.linear),
                        Actions.delay(0.1f),
                        Actions.moveTo(overlayStartPos.x, overlayStartPos.y, 0.2f, Interpolation.linear),
                        Actions.run {
                            overlayImage.remove()
                        }
                )
        )

        ourPokemonImageTable.addAction(

                Actions.sequence(
                        Actions.fadeIn(0f),
                        Actions.moveTo(positionOfEnemyImageInStage.x - opponentImage.width * 2, positionOfEnemyImageInStage.y - opponentImage.height, 0.2f, Interpolation.linear),
                        Actions.run {
                            // This is built when the lunge arrives. The target moves 20 right and
                            // then 20 back over 0.1 s, so it ends where it started.
                            val shakeAction = Actions.sequence(
                                    Actions.moveBy(20f, 0f, 0.05f, Interpolation.smooth),
                                    Actions.moveBy(-20f, 0f, 0.05f, Interpolation.smooth)
                            )

                            opponentImage.addAction(shakeAction)
                        },
                        Actions.delay(0.1f),
                        moveBack,
                        Actions.run { foreverAction.finish() }
                )
        )
    }

    private fun enemyUTurnAnimation(context : BattleScreenContext) {
        val ourPokemonImageTable = context.ourTable

        val opponentImage = if (context.enemySideSubstitute.isSubstituting()) {
            context.enemySideSubstitute.substituteImage!!
        } else {
            context.enemyPokemonImage
        }

        val moveEffectTable = context.moveEffectTable

        if (!UIUtils.isInternalFilePresent("assets/move_animations/$assetPrefix.png")) {
            addArtificialDelayDueToMissingAssets(context)
            return
        }

        val overlayImage = MoveAnimationImage(TextureRegion(UIUtils.loadAndCacheDirectTextureRegion(
                "assets/move_animations/$assetPrefix.png")), rows, columns, 0.5f / (rows * columns))
        overlayImage.scaleBy(scaling)
        overlayImage.setOrigin(Align.center)
        opponentImage.setOrigin(Align.center)

        // Our table's origin in moveEffectTable space is the anchor the enemy lunges toward.
        val positionOfOurImageInStage = context.ourTable.localToActorCoordinates(moveEffectTable, Vector2(0f,0f))
        // moveBack sends the opponent image to this point when its attack ends.
        val enemyStartPosition = opponentImage.localToActorCoordinates(moveEffectTable, Vector2(0f,0f))

        val overlayStartPos = opponentImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))

        // Subtracting half the overlay's size centres it on the opponent's origin; a 100 by 80
        // overlay at (300, 200) is placed at (250, 160).
        overlayImage.setPosition(overlayStartPos.x - overlayImage.width / 2, overlayStartPos.y - overlayImage.height / 2)
        moveEffectTable.add(overlayImage)
        moveEffectTable.pack()

        val foreverAction = Actions.forever(Actions.run {})
        moveEffectTable.addAction(foreverAction)

        val moveBack = Actions.moveTo(enemyStartPosition.x, enemyStartPosition.y, 0.2f, Interpolation.linear)

        overlayImage.addAction(
                Actions.sequence(
                        Actions.fadeIn(0f),
                        Actions.moveTo(positionOfOurImageInStage.x - ourPokemonImageTable.width - opponentImage.width, positionOfOurImageInStage.y - ourPokemonImageTable.height / 2, 0.2f, Interpolation.linear),
                        Actions.delay(0.1f),
                        Actions.moveTo(overlayStartPos.x - overlayImage.width / 2, overlayStartPos.y - overlayImage.height / 2, 0.2f, Interpolation.linear),
                        Actions.run {
                            overlayImage.remove()
                        }
                )
        )

        opponentImage.addAction(

                Actions.sequence(
                        Actions.fadeIn(0f),
                        Actions.moveTo(positionOfOurImageInStage.x - ourPokemonImageTable.width - opponentImage.width, positionOfOurImageInStage.y - ourPokemonImageTable.height / 2, 0.2f, Interpolation.linear),
                        Actions.run {
                            // This mirrors the player's shake: our table moves 20 left and then
                            // back, ending where it started.
                            val shakeAction = Actions.sequence(
                                    Actions.moveBy(-20f, 0f, 0.05f, Interpolation.smooth),
                                    Actions.moveBy(20f, 0f, 0.05f, Interpolation.smooth)
                            )

                            ourPokemonImageTable.addAction(shakeAction)
                        },
                        Actions.delay(0.1f),
                        moveBack,
                        Actions.run { foreverAction.finish() }
                )
        )
    }
}
