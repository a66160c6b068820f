/*
 * Animates a thrown ball for a catch attempt. The ball starts at our image's origin, travels to
 * the defender in 0.2s, hides the defender, then rocks with 0.1s rotations before running the
 * caller's task. Both positions are converted into moveEffectTable coordinates because the ball is
 * added to that table. An empty forever action stays on the table until the last step finishes it.
 * On success the ball stays and the defender stays hidden; on failure the defender reappears and
 * the ball is removed.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.kotcrab.vis.ui.widget.VisImage
import com.jalvera.game.client.ui.dialogs.ItemUIUtils

class CatchAnimation {

    /**
     * Seven rotations of 0.1s follow the 0.2s move, so the callback fires after about 0.9s; the
     * angles (20−40+40−40+40−40+20) sum to 0, leaving the ball upright.
     */
    fun animateCatchSuccess(pokeballId: Int, ourPokemonImage: Table, defenderImage: Image,
                            moveEffectTable: Table, afterAnimationCompletionTask: Runnable){
        val pokeballImage = VisImage(ItemUIUtils.getItemIcon(pokeballId))
        // 1 is libGDX's Align.center, so the rotations pivot around the ball's middle.
        pokeballImage.setOrigin(1)

        // Point (0,0) is the actor's bottom-left corner, converted into moveEffectTable space so
        // that moveTo targets match the ball's parent.
        val positionOfEnemyImageInStage: Vector2 =
            defenderImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))
        val pokeballStartPosition: Vector2 =
            ourPokemonImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))

        pokeballImage.setPosition(pokeballStartPosition.x, pokeballStartPosition.y)
        pokeballImage.addAction(Actions.fadeOut(0.toFloat())) //don't show the pokeball immediately on screen.

        moveEffectTable.pack()
        moveEffectTable.add(pokeballImage)
        val foreverAction: RepeatAction = Actions.forever(Actions.run { })
        moveEffectTable.addAction(foreverAction)
        pokeballImage.addAction(
            Actions.sequence(
                Actions.fadeIn(0.toFloat()), Actions.moveTo(
                    positionOfEnemyImageInStage.x + defenderImage.width / 2 - pokeballImage.width / 2,
                    positionOfEnemyImageInStage.y - defenderImage.height / 2 + pokeballImage.height, 0.2f, Interpolation.linear
                ),
                Actions.run { defenderImage.addAction(Actions.fadeOut(0f)) },
                Actions.rotateBy(20f, 0.1f),
                Actions.rotateBy(-40f, 0.1f),
                Actions.rotateBy(40f, 0.1f),
                Actions.rotateBy(-40f, 0.1f),
                Actions.rotateBy(40f, 0.1f),
                Actions.rotateBy(-40f, 0.1f),
                Actions.rotateBy(20f, 0.1f),
                Actions.run {
                    // The caller's task runs before the forever action is finished, so the table
                    // still holds a running action during the callback.
                    afterAnimationCompletionTask.run()
                    foreverAction.finish()
                })
        )
    }

    /**
     * Five rotations (20−40+40−40+20 = 0) follow the move, so this shorter shake ends upright
     * after about 0.7s.
     */
    fun animateCatchFailure(pokeballId: Int, ourPokemonImage: Table, defenderImage: Image,
                            moveEffectTable: Table, afterAnimationCompletionTask: Runnable){
        val pokeballImage = VisImage(ItemUIUtils.getItemIcon(pokeballId))
        pokeballImage.setOrigin(1)

        val positionOfEnemyImageInStage: Vector2 =
            defenderImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))
        val pokeballStartPosition: Vector2 =
            ourPokemonImage.localToActorCoordinates(moveEffectTable, Vector2(0f, 0f))

        pokeballImage.setPosition(pokeballStartPosition.x, pokeballStartPosition.y)
        pokeballImage.addAction(Actions.fadeOut(0.toFloat())) //don't show the pokeball immediately on screen.

        moveEffectTable.pack()
        moveEffectTable.add(pokeballImage)
        val foreverAction: RepeatAction = Actions.forever(Actions.run { })
        moveEffectTable.addAction(foreverAction)
        pokeballImage.addAction(
            Actions.sequence(
                Actions.fadeIn(0.toFloat()), Actions.moveTo(
                    positionOfEnemyImageInStage.x + defenderImage.width / 2 - pokeballImage.width / 2,
                    positionOfEnemyImageInStage.y - defenderImage.height / 2 + pokeballImage.height, 0.2f, Interpolation.linear
                ),
                Actions.run { defenderImage.addAction(Actions.fadeOut(0f)) },
                Actions.rotateBy(20f, 0.1f),
                Actions.rotateBy(-40f, 0.1f),
                Actions.rotateBy(40f, 0.1f),
                Actions.rotateBy(-40f, 0.1f),
                Actions.rotateBy(20f, 0.1f),
                Actions.run {
                    // The defender is faded back in before the callback, and the ball is removed
                    // last, so nothing from the throw stays on screen.
                    defenderImage.addAction(Actions.fadeIn(0f))
                    afterAnimationCompletionTask.run()
                    foreverAction.finish()
                    pokeballImage.remove()
                })
        )
    }
}
