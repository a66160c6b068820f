/*
 * Shows a mega stone hint: the text fades in under hintParent while one image in animationParent
 * cycles through three atlas regions. A repeat action fades the image in and out three times, and
 * the run step at the end of each cycle swaps the drawable using a counter shared across those
 * runs. After the third cycle it fades out both the image's table and the label, and only then
 * calls onFinish.
 */
package com.jalvera.game.client.ui.screens.loading

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut
import com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import ktx.actors.alpha
import org.apache.commons.lang3.mutable.MutableInt

class MegaStoneHintWidget : LoadingHintWidget {
    override fun addAndAnimate(
        animationParent: VisTable,
        hintParent: VisTable,
        hintLabelStyle: LabelStyle,
        onFinish: () -> Unit
    ) {
        val hintLabel = VisLabel("The game has Mega-Pokemons. Which mega stone will you get?", hintLabelStyle)
        hintLabel.color = Color.BLACK
        hintParent.add(hintLabel)
        hintLabel.alpha = 0f
        hintLabel.addAction(fadeIn(1f))

        val animationRoot = VisTable()

        val megac = TextureRegionDrawable(LoadingHintWidget.atlasRegion.findRegion("megac"))
        val megav = TextureRegionDrawable(LoadingHintWidget.atlasRegion.findRegion("megav"))
        val megaw = TextureRegionDrawable(LoadingHintWidget.atlasRegion.findRegion("megaw"))
        // Index 0 must match the image's starting drawable, since the counter selects indexes 1
        // and 2 next.
        val images = listOf(megav, megac, megaw)

        val megaImage = VisImage(megav)
        megaImage.alpha = 0f


        val totalImagesUsedCounter = MutableInt(0)
        // Shows the next mega stone, or fades everything out once all images were shown
        val changeImageAction = Actions.run {
            totalImagesUsedCounter.increment()
            // Cycle trace: counts 1 and 2 load megac and megaw; count 3 ends the hint instead of
            // indexing past the end of the list.
            if(totalImagesUsedCounter.value == 3) {
                animationRoot.addAction(fadeOut(0.2f))
                hintLabel.addAction(
                    sequence(
                        fadeOut(0.2f),
                        Actions.run {
                            // Runs after the label's 0.2 s fade, so the hint is fully hidden
                            // before the caller is told it has finished.
                            onFinish()
                        }
                    )
                )
                return@run
            }
            megaImage.drawable = images[totalImagesUsedCounter.value]
            megaImage.alpha = 0f
        }
        megaImage.addAction(
            repeat(
                3,
                sequence(
                    fadeIn(1f),
                    fadeOut(0.1f),
                    changeImageAction
                )
            )
        )

        animationRoot.add(megaImage)
        animationParent.add(animationRoot).expand().bottom()

    }
}
