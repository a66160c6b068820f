/*
 * Stacks several scene2d drawables into one and draws the non-null layers in array order, so index
 * 0 ends up at the bottom. Its reported min size and padding are the largest of any layer.
 * scaleMode picks whether each layer fills the given bounds or keeps its own min size.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable
import com.badlogic.gdx.scenes.scene2d.utils.Drawable

/**
 * A drawable that draws multiple drawables on top of each other (layered)
 */
class LayeredDrawable(
    drawables: Array<Drawable?>,
    private val scaleMode: Boolean = true
) : BaseDrawable() {

    /**
     * Copies the array so later writes to the caller's array do not change the layers; the
     * drawables themselves are shared, not copied.
     */
    private val layers = drawables.copyOf()

    /**
     * Null slots are ignored, and with no non-null layers every metric stays 0.
     */
    init {
        // Calculate size based on largest drawable
        var maxMinWidth = 0f
        var maxMinHeight = 0f
        var maxLeftWidth = 0f
        var maxRightWidth = 0f
        var maxTopHeight = 0f
        var maxBottomHeight = 0f

        for (drawable in layers.filterNotNull()) {
            maxMinWidth = maxOf(maxMinWidth, drawable.minWidth)
            maxMinHeight = maxOf(maxMinHeight, drawable.minHeight)
            maxLeftWidth = maxOf(maxLeftWidth, drawable.leftWidth)
            maxRightWidth = maxOf(maxRightWidth, drawable.rightWidth)
            maxTopHeight = maxOf(maxTopHeight, drawable.topHeight)
            maxBottomHeight = maxOf(maxBottomHeight, drawable.bottomHeight)
        }
        minWidth = maxMinWidth
        minHeight = maxMinHeight
        leftWidth = maxLeftWidth
        rightWidth = maxRightWidth
        topHeight = maxTopHeight
        bottomHeight = maxBottomHeight
    }

    override fun draw(batch: Batch, x: Float, y: Float, width: Float, height: Float) {
        for (drawable in layers.filterNotNull()) {
            if (scaleMode) {
                // Stretch to fit
                drawable.draw(batch, x, y, width, height)
            } else {
                // Draw at min size
                drawable.draw(batch, x, y, drawable.minWidth, drawable.minHeight)
            }
        }
    }

    /**
     * Returns null both for an out-of-range index and for a null slot.
     */
    fun getLayer(index: Int): Drawable? {
        return if (index in layers.indices) layers[index] else null
    }

    /**
     * Null slots are counted too.
     */
    fun getLayerCount(): Int = layers.size

    fun copy(): LayeredDrawable {
        return LayeredDrawable(layers.copyOf(), scaleMode)
    }
}
