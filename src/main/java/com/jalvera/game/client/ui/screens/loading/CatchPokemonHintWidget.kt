package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import org.apache.commons.lang3.mutable.MutableInt

class CatchPokemonHintWidget : LoadingHintWidget {
    override fun addAndAnimate(
        animationParent: VisTable,
        hintParent: VisTable,
        hintLabelStyle: Label.LabelStyle,
        onFinish: () -> Unit,
    ) {
        val hintLabel = VisLabel("Don't forget your Pokeballs. There are more than 1000 Pokemons to Catch...", hintLabelStyle)
        hintLabel.color = Color.BLACK
        hintParent.add(hintLabel)
        hintLabel.color.a = 0f
        hintLabel.addAction(Actions.fadeIn(2f))
        val animationRoot = VisTable()

        val image = VisImage(LoadingHintWidget.atlasRegion.findRegion("pokeball"))
        val image2 = VisImage(LoadingHintWidget.atlasRegion.findRegion("pokeball"))
        val image3 = VisImage(LoadingHintWidget.atlasRegion.findRegion("pokeball"))
        val images = listOf(image, image2, image3)

        // Finishes once all three pokeballs have completed their animation
        val actionsCompletedCounter = MutableInt()
        val finishAction = {
            actionsCompletedCounter.increment()
            if (actionsCompletedCounter.value == 3) {
                // onFinish is called after the 0.2 second fade out, once the label has been
                // removed; the pokeballs are removed after the same fade out. The label is removed
                // inside the run action, since a removed actor no longer acts and would never
                // reach an action queued after its removal.
                animationRoot.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.removeActor()))
                hintLabel.addAction(Actions.sequence(Actions.fadeOut(0.2f),
                    Actions.run {
                        hintLabel.remove()
                        onFinish.invoke()
                    }))
            }
        }

        images.forEach { imageToAdd ->
            animationRoot.add(imageToAdd)
            imageToAdd.setOrigin(Align.center)
            // Each ball drops between 60 and 100 units, e.g. random 0.5 gives 20 - 100 = -80, over
            // 3 seconds with an elastic bounce.
            imageToAdd.addAction(Actions.sequence(Actions.moveBy(0f, (40 * Math.random()).toFloat() - 100f, 3f, Interpolation.elasticOut),
                Actions.run {
                    finishAction.invoke()
                }))
        }

        animationParent.add(animationRoot)
    }
}
