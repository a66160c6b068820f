/*
 * Wraps an AnimatedImageAndTextWidget whose image is built from one named region of the shared
 * loading atlas, and forwards addAndAnimate to it unchanged.
 */
package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.widget.AnimatedImage

class AnimatedImageAndTextWidgetWithAtlas(
    text: String,
    imageName: String,
    totalFrames: Int,
    animationDuration: Float,
) : LoadingHintWidget {
    /**
     * The image actor is created once per instance, so every addAndAnimate call on this widget
     * adds that same actor again.
     */
    private val animatedImageAndTextWidget = AnimatedImageAndTextWidget(
        text, AnimatedImage(
            TextureRegion(LoadingHintWidget.atlasRegion.findRegion(imageName)),
            1,
            totalFrames,
            animationDuration
        )
    )

    override fun addAndAnimate(
        animationParent: VisTable,
        hintParent: VisTable,
        hintLabelStyle: Label.LabelStyle,
        onFinish: () -> Unit,
    ) {
        animatedImageAndTextWidget.addAndAnimate(animationParent, hintParent, hintLabelStyle, onFinish)
    }
}
