/*
 * Shows a hint label that fades in over two seconds beside a given animated image, then tears
 * everything down after a fixed delay. The image's own action drives the end: three seconds after
 * it is added, it removes the label, itself and the empty animationRoot table, then calls
 * onFinish.
 */
package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.widget.AnimatedImage

class AnimatedImageAndTextWidget(private val text: String, private val animatedImage: AnimatedImage) : LoadingHintWidget {

    override fun addAndAnimate(
        animationParent: VisTable,
        hintParent: VisTable,
        hintLabelStyle: Label.LabelStyle,
        onFinish: () -> Unit,
    ) {
        val hintLabel = VisLabel(text, hintLabelStyle)
        hintLabel.color = Color.BLACK
        hintParent.add(hintLabel)
        // Alpha is zeroed after the colour is set, so the fade starts from invisible black text.
        hintLabel.color.a = 0f
        hintLabel.addAction(Actions.fadeIn(2f))
        val animationRoot = VisTable()

        animationParent.add(animatedImage).expand().bottom()
        animatedImage.addAction(Actions.sequence(Actions.delay(3f), Actions.run {
            hintLabel.remove()
            animatedImage.remove()
            animationRoot.remove()
            onFinish()
        }))
        animationParent.add(animationRoot)

        animationParent.add(animationRoot)
    }
}
