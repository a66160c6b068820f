/*
 * Draws a progress bar by cropping its fill texture region in proportion to `progress` and
 * stretching that slice over the matching share of the widget. Setting `progress` clamps the value
 * and requests a new layout. `draw` tints the batch, draws the optional background over the full
 * bounds, then draws the slice chosen by `fillDirection`. Preferred size is the fill drawable's
 * minimum size.
 */
package com.jalvera.game.client.ui.widget

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Widget
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable

class Custom180ProgressBar(
  backgroundTexture: TextureRegionDrawable?,
  private val fillDrawable: TextureRegionDrawable,
  private val fillDirection: FillDirection = FillDirection.LEFT_TO_RIGHT
) : Widget() {

  var progress: Float = 0f
    set(value) {
      // Clamping keeps the crop inside the region: 1.5 becomes 1 and -0.2 becomes 0.
      field = value.coerceIn(0f, 1f)
      invalidate()
    }

  private val backgroundDrawable: TextureRegionDrawable? = backgroundTexture

  override fun draw(batch: Batch, parentAlpha: Float) {
    // Set tint mengikuti actor
    val c = color
    // Alpha is multiplied by the parent's, so fading a parent also fades the bar.
    batch.setColor(c.r, c.g, c.b, c.a * parentAlpha)

    // Background
    if (backgroundDrawable != null) {
      backgroundDrawable.draw(batch, x, y, width, height)
    }

    // At zero progress only the background is drawn.
    if (!(progress > 0f)) return

    when (fillDirection) {
      FillDirection.LEFT_TO_RIGHT -> {
        val region = fillDrawable.region
        val srcWidth = region.regionWidth * progress
        // The source width is rounded to whole texels and the destination width is derived from
        // that rounded value, so the slice keeps its proportions: a region 100 wide at 0.333 gives
        // 33 texels drawn over 33% of the width.
        val srcWInt = Math.round(srcWidth)
        val destW = (srcWInt / region.regionWidth.toFloat()) * width

        batch.draw(
          region.texture,
          x,
          y,
          destW,
          height,
          region.regionX,
          region.regionY,
          srcWInt,
          region.regionHeight,
          false,
          false
        )
      }
      FillDirection.RIGHT_TO_LEFT -> {
        val region = fillDrawable.region
        val srcWidth = region.regionWidth * progress
        val srcWInt = Math.round(srcWidth)
        val destW = (srcWInt / region.regionWidth.toFloat()) * width

        // Keeps the right end: with 100 texels and 33 shown, the crop starts at regionX + 67 and
        // is drawn at x + width - destW.
        val srcX = region.regionX + (region.regionWidth - srcWInt)
        val drawX = x + (width - destW)

        batch.draw(region.texture, drawX, y, destW, height, srcX, region.regionY, srcWInt, region.regionHeight, false, false)
      }
      FillDirection.BOTTOM_TO_TOP -> {
        val srcHeight = height * progress
        val region = fillDrawable.region
        val srcH = region.regionHeight * progress
        val srcHInt = Math.round(srcH)
        // Region rows count downward from regionY, so skipping the hidden rows selects the bottom
        // srcHInt rows of the image.
        val srcY = region.regionY + (region.regionHeight - srcHInt)
        val destH = (srcHInt / region.regionHeight.toFloat()) * height

        // Draw only the bottom part of the source region
        batch.draw(
          region.texture,
          x,
          y,
          width,
          destH,
          region.regionX,
          srcY,
          region.regionWidth,
          srcHInt,
          false,
          false
        )
      }
    }
  }

  override fun getPrefWidth(): Float = fillDrawable.minWidth

  override fun getPrefHeight(): Float = fillDrawable.minHeight
}
