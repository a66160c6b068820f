/*
 * Builds a text label that is drawn twice inside a Stack, with a shadow-colored copy behind a main
 * copy, both made by toPBOLabel from the same text and font. The widget reports a fixed size equal
 * to the label's preferred size plus shadowOffset. The stack and both labels have touch disabled,
 * so none of them receive touch events.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.kotcrab.vis.ui.widget.VisLabel
import com.jalvera.game.client.ui.dialogs.DialogColors

/**
 * A label with a shadow for better visibility and style
 */
class ShadowedLabel(
    text: String,
    font: String,
    fontSize: Int = 14,
    labelColor: Color = Color.WHITE,
    shadowColor: Color = DialogColors.FONT_SHADOW_COLOR,
    shadowOffset: Float = 2f
) : Stack() {

    private var shadow: VisLabel
    private var label: VisLabel
    private val widthWithShadow: Float
    private val heightWithShadow: Float

    init {
        touchable = Touchable.disabled

        // Create shadow label (behind)
        shadow = text.toPBOLabel(font, fontSize, 20, shadowColor)
        shadow.touchable = Touchable.disabled
        addActor(shadow)

        // Create main label (front)
        label = text.toPBOLabel(font, fontSize, 10, labelColor)
        label.touchable = Touchable.disabled
        addActor(label)

        // Stack lays out actors by order, so we want shadow below label
        shadow.zIndex = 0

        // For example, a 100×20 label with offset 2 gives 102×22, and both the min and preferred
        // sizes return these values, so layouts cannot shrink the widget.
        widthWithShadow = label.prefWidth + shadowOffset
        heightWithShadow = label.prefHeight + shadowOffset
        this.setSize(widthWithShadow, heightWithShadow)
    }

    override fun getPrefWidth(): Float = widthWithShadow
    override fun getPrefHeight(): Float = heightWithShadow
    override fun getMinWidth(): Float = widthWithShadow
    override fun getMinHeight(): Float = heightWithShadow

    /**
     * Applied to both copies so the shadow is truncated the same way as the label.
     */
    fun setEllipsis(ellipsis: Boolean) {
        label.setEllipsis(ellipsis)
        shadow.setEllipsis(ellipsis)
    }
}
