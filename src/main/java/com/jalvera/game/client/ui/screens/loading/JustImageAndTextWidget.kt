package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable

/**
 * Shows a static atlas image that fades in over 3 seconds next to a text hint that fades in over
 * 2.
 */
class JustImageAndTextWidget(private val text: String, private val imageName: String) : LoadingHintWidget {
    override fun addAndAnimate(
        animationParent: VisTable,
        hintParent: VisTable,
        hintLabelStyle: Label.LabelStyle,
        onFinish: () -> Unit,
    ) {
        val hintLabel = VisLabel(text, hintLabelStyle)
        hintLabel.color = Color.BLACK
        hintParent.add(hintLabel)
        hintLabel.color.a = 0f
        hintLabel.addAction(Actions.fadeIn(2f))
        val animationRoot = VisTable()

        val cameraImage = VisImage(LoadingHintWidget.atlasRegion.findRegion(imageName))

        animationParent.add(cameraImage).expand().bottom()
        cameraImage.color.a = 0f
        // The cleanup and onFinish wait for the slower image fade, so the hint stays up for 3
        // seconds in total.
        cameraImage.addAction(Actions.sequence(Actions.fadeIn(3f), Actions.run {
            hintLabel.remove()
            animationRoot.remove()
            onFinish.invoke()
        }))

        animationParent.add(animationRoot)

        animationParent.add(animationRoot)
    }
}
