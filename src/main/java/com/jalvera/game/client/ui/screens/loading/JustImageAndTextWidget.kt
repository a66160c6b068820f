/*
 * Defines loading hints that pair a fixed text with one image from the shared loading atlas, plus
 * a set that groups them with an animated hint. Each constant is a single shared instance, but its
 * addAndAnimate creates fresh label and image actors on every call.
 */
package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable

val CAMERA_WIDGET = JustImageAndTextWidget(
    "Capture your PBO memories by capturing screenshots using Ctrl + S keys.",
    "camera"
)

val LURE_WIDGET = JustImageAndTextWidget(
    "Want to catch Ultra Rares? Use Lure to increase their appearance chances.",
    "lure"
)

val QUICK_ASSIGN_WIDGET = JustImageAndTextWidget(
    "In a hurry? Click/Tap yourself to show quick actions.",
    "quick-assign"
)

val FISHING_ROD_WIDGET = JustImageAndTextWidget(
    "Like Fishing? Get your own fishing rod from Jubilife City.",
    "fishing-rod"
)

val BUG_COMPETITION_WIDGET = AnimatedImageAndTextWidgetWithAtlas(
    "Are you a Bug-Collector? We hold weekly bug-catching competition.",
    "joltik",
    39,
    0.025f
)

/**
 * Five distinct instances; Kotlin's setOf keeps this insertion order when iterated.
 */
val ALL_TEXT_IMAGE_HINTS: Set<LoadingHintWidget> =
    setOf(BUG_COMPETITION_WIDGET, CAMERA_WIDGET, LURE_WIDGET, QUICK_ASSIGN_WIDGET, FISHING_ROD_WIDGET)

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
        // The image starts transparent, and its three-second fade is the hint's whole display
        // time. It outlasts the label's two-second fade, so the text is fully shown before the run
        // step removes the label, the image and animationRoot and then calls onFinish.
        cameraImage.color.a = 0f
        cameraImage.addAction(Actions.sequence(Actions.fadeIn(3f), Actions.run {
            hintLabel.remove()
            cameraImage.remove()
            animationRoot.remove()
            onFinish.invoke()
        }))

        animationParent.add(animationRoot)

        animationParent.add(animationRoot)
    }
}
