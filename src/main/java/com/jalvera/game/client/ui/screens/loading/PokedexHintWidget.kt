/*
 * Shows a Pokedex hint: the label fades in under hintParent while a Pokedex image in
 * animationParent fades in over 0.2 s and then tints through a colour tween repeated four times. A
 * final run step detaches the label, the image and an empty table, then calls onFinish, so the
 * whole hint lasts about 0.2 + 4 × 0.75 = 3.2 s.
 */
package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha
import com.badlogic.gdx.scenes.scene2d.actions.Actions.color
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn
import com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import ktx.actors.alpha

class PokedexHintWidget : LoadingHintWidget {
    companion object {
        private val colors = setOf(
            Color.RED,
            Color.CORAL,
            Color.GREEN,
            Color.GOLD,
            Color.YELLOW,
            Color.ORANGE,
            Color.BLUE,
            Color.DARK_GRAY,
            Color.FIREBRICK,
            Color.FOREST,
            Color.GOLDENROD,
            Color.VIOLET,
            Color.TEAL,
            Color.TAN
        )
    }

    override fun addAndAnimate(
        animationParent: VisTable,
        hintParent: VisTable,
        hintLabelStyle: LabelStyle,
        onFinish: () -> Unit
    ) {
        val hintLabel = VisLabel("Don't forget to obtain your Pokedex from Professor Rowan!", hintLabelStyle)
        hintLabel.color = Color.BLACK
        hintParent.add(hintLabel)
        hintLabel.alpha = 0f
        hintLabel.addAction(fadeIn(1f))

        val animationRoot = VisTable()
        val pokedexImage = VisImage(LoadingHintWidget.atlasRegion.findRegion("pokedex"))
        pokedexImage.alpha = 0f
        // The image goes straight into animationParent; animationRoot stays empty and is added
        // after it.
        animationParent.add(pokedexImage).expand().bottom()

        // getRandomColour is evaluated once while the sequence is built, so each of the four
        // repeats tweens toward that same colour.
        pokedexImage.addAction(
            sequence(
                alpha(1f, 0.2f),
                repeat(4, sequence(color(getRandomColour(), 0.75f))),
                Actions.run {
                    // Removes the label, the image and the empty root before signalling, so the
                    // next hint starts with clear parents.
                    hintLabel.remove()
                    pokedexImage.remove()
                    animationRoot.remove()
                    onFinish()
                }
            )
        )

        animationParent.add(animationRoot)
    }

    private fun getRandomColour(): Color {
        // Picks from the fourteen distinct preset colours in the companion set.
        return colors.random()
    }
}
