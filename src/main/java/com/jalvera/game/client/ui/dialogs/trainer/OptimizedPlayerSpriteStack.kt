/*
 * Draws every layer of a StaticSprite into one RGBA pixmap, already scaled, and shows the result
 * in this Stack as a single texture. createCompositeTexture sizes the canvas from the skin and,
 * when mounted or on a bike, the front mount, then paints the layers back to front through
 * drawTextureToPixmap. That method reads each region's pixels from its texture data, can tint
 * them, and centres them using scaledCompositeWidth and scaledCompositeHeight, which have to match
 * the canvas size chosen here. clear and remove both dispose the composite texture and release
 * every paperdoll path recorded while the canvas was built.
 */
package com.jalvera.game.client.ui.dialogs.trainer

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisImage
import com.jalvera.game.client.assets.data.SpriteItemData
import com.jalvera.game.client.entity.player.sprite.StaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSpritePaperDollLightweight
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * Optimized player sprite display using a single composite texture
 * instead of one actor per layer.
 */
class OptimizedPlayerSpriteStack(
    private val sprite: StaticSprite,
    private val scale: Float = 2f,
) : Stack() {

    private var compositeImage: VisImage? = null
    /**
     * Owned by this stack and disposed in clear or remove; it is nulled afterwards so a later call
     * does not dispose it a second time.
     */
    private var compositeTexture: Texture? = null
    /**
     * Paperdoll file paths recorded during building; on cleanup each one goes to the
     * reference-counted texture release and the list is then emptied.
     */
    private val loadedPaperdollFiles = mutableListOf<String>()

    init {
        createCompositeTexture()
    }

    private fun createCompositeTexture() {
        // Calculate composite size, including the mount when mounted or on a bike
        var maxWidth = sprite.skin.regionWidth
        var maxHeight = sprite.skin.regionHeight

        if (sprite.isMounted || sprite.isOnBike) {
            // Each dimension takes the larger of skin and front mount, e.g. a 32x48 skin and a
            // 64x40 mount at scale 2 give a 128x96 canvas.
            maxWidth = maxWidth.coerceAtLeast(sprite.mountFront.regionWidth)
            maxHeight = maxHeight.coerceAtLeast(sprite.mountFront.regionHeight)
        }

        // Create composite pixmap
        val compositeWidth = (maxWidth * scale).toInt()
        val compositeHeight = (maxHeight * scale).toInt()
        val pixmap = Pixmap(compositeWidth, compositeHeight, Pixmap.Format.RGBA8888)
        // The canvas starts fully transparent, and SourceOver blending makes each later layer
        // composite over earlier ones instead of replacing their pixels.
        pixmap.blending = Pixmap.Blending.SourceOver
        pixmap.setColor(0f, 0f, 0f, 0f)
        pixmap.fill()

        // Mount back
        if (sprite.isMounted) {
            drawTextureToPixmap(pixmap, sprite.mountBack, 0, 0)
        }

        // Player offsets only apply when mounted or on a bike
        val playerX = if (!sprite.isMounted && !sprite.isOnBike) 0 else sprite.playerOffsetX
        // Pixmap y grows downward, so the offset is negated to make a positive playerOffsetY lift
        // the rider.
        val playerY = (if (!sprite.isMounted && !sprite.isOnBike) 0 else sprite.playerOffsetY) * -1

        // Body and eyes
        drawTextureToPixmap(pixmap, sprite.skin, playerX!!, playerY)
        // On a bike, the eyes and paperdolls are drawn 11 source pixels higher than the body,
        // which is 22 canvas pixels at scale 2.
        drawTextureToPixmap(pixmap, sprite.eyes, playerX, if (sprite.isOnBike) playerY - 11 else playerY)

        // Paperdolls
        for (paperdoll in sprite.paperDolls.sortedBy { it.paperDollType }) {
            val color = paperdoll.color ?: Color.WHITE
            // A lightweight paperdoll with no region loads it on demand; its item data is cast to
            // SpriteItemData, so any other item type throws a ClassCastException here.
            val region = if (paperdoll.region == null && paperdoll is StaticSpritePaperDollLightweight) {
                val spriteId = (ItemUIUtils.getItemData(paperdoll.itemId) as SpriteItemData).spriteId

                // Track paperdoll files for cleanup
                loadedPaperdollFiles.add("assets/ui/sprite/paperdolls/$spriteId.png")
                paperdoll.loadRegion()
            } else {
                paperdoll.region
            }

            // A paperdoll that still has no region is skipped.
            if (region != null) {
                drawTextureToPixmap(
                    pixmap,
                    region,
                    playerX,
                    if (sprite.isOnBike) playerY - 11 else playerY,
                    color,
                )
            }
        }

        // Mount front
        if (sprite.isMounted || sprite.isOnBike) {
            // The front mount is painted last so it covers the rider.
            drawTextureToPixmap(pixmap, sprite.mountFront, 0, 0)
        }

        // Create texture and image
        compositeTexture = Texture(pixmap)
        pixmap.dispose()

        compositeImage = VisImage(TextureRegionDrawable(TextureRegion(compositeTexture)))
        add(Container(compositeImage))

        // Apply transformations
        compositeImage?.setScale(1f)

        // Set origin - position based on mount/player state
        compositeImage?.apply {
            // Mounted sprites keep the default originX. Every other case is centred horizontally,
            // with a pivot 16 pixels below the vertical centre.
            if (sprite.isMounted) {
                originY = height / 2
            } else {
                // Center the image
                originX = width / 2
                originY = height / 2 - 16
            }
        }
    }

    /**
     * Copies one region into the canvas, enlarged by scale and centred on the canvas plus the
     * offset times scale; a non-white color multiplies the RGB channels first.
     */
    private fun drawTextureToPixmap(
        pixmap: Pixmap,
        region: TextureRegion,
        offsetX: Int = 0,
        offsetY: Int = 0,
        color: Color = Color.WHITE,
    ) {
        val textureData = region.texture.textureData
        // consumePixmap needs prepared texture data, so it is prepared here when needed.
        if (!textureData.isPrepared) {
            textureData.prepare()
        }
        val sourcePixmap = textureData.consumePixmap()

        // Calculate region bounds
        val regionX = region.regionX
        val regionY = region.regionY
        val regionWidth = region.regionWidth
        val regionHeight = region.regionHeight

        // Calculate center position in composite
        val centerX = (scaledCompositeWidth / 2 - regionWidth * scale / 2 + offsetX * scale).toInt()
        val centerY = (scaledCompositeHeight / 2 - regionHeight * scale / 2 + offsetY * scale).toInt()

        // Apply color if needed
        if (color != Color.WHITE) {
            // Create a tinted version
            val tintedPixmap = Pixmap(regionWidth, regionHeight, Pixmap.Format.RGBA8888)
            for (x in 0 until regionWidth) {
                for (y in 0 until regionHeight) {
                    val srcX = regionX + x
                    val srcY = regionY + y
                    var pixel = sourcePixmap.getPixel(srcX, srcY)

                    // Extract RGBA
                    val r = (pixel and 0xFF000000.toInt()) ushr 24
                    val g = (pixel and 0x00FF0000) ushr 16
                    val b = (pixel and 0x0000FF00) ushr 8
                    val a = pixel and 0x000000FF

                    // Apply color tint to visible pixels only
                    if (a > 0) {
                        val newR = ((r / 255f) * color.r * 255f).toInt().coerceIn(0, 255)
                        val newG = ((g / 255f) * color.g * 255f).toInt().coerceIn(0, 255)
                        val newB = ((b / 255f) * color.b * 255f).toInt().coerceIn(0, 255)

                        pixel = (newR shl 24) or (newG shl 16) or (newB shl 8) or a
                    }
                    tintedPixmap.drawPixel(x, y, pixel)
                }
            }

            // Draw the tinted pixmap scaled
            pixmap.drawPixmap(
                tintedPixmap,
                0, 0, regionWidth, regionHeight,
                centerX, centerY,
                (regionWidth * scale).toInt(),
                (regionHeight * scale).toInt(),
            )
            tintedPixmap.dispose()
        } else {
            // Draw directly scaled
            pixmap.drawPixmap(
                sourcePixmap,
                regionX, regionY, regionWidth, regionHeight,
                centerX, centerY,
                (regionWidth * scale).toInt(),
                (regionHeight * scale).toInt(),
            )
        }

        // The source pixmap is freed only when the texture data reports that the caller must
        // dispose it.
        if (textureData.disposePixmap()) {
            sourcePixmap.dispose()
        }
    }

    override fun clear() {
        super.clear()
        compositeTexture?.dispose()
        compositeTexture = null
        compositeImage = null
        disposePaperdollTextures()
    }

    /**
     * Resources are released before the actor is detached.
     */
    override fun remove(): Boolean {
        compositeTexture?.dispose()
        compositeTexture = null
        compositeImage = null
        disposePaperdollTextures()
        return super.remove()
    }

    private fun disposePaperdollTextures() {
        loadedPaperdollFiles.forEach { UIUtils.disposeCachedTextureUsingReferenceCounter(it) }
        loadedPaperdollFiles.clear()
    }

    /**
     * This must equal the compositeWidth computed in createCompositeTexture, or layers are centred
     * against a different canvas size; the height getter below has the same rule.
     */
    private val scaledCompositeWidth: Int
        get() = if (!sprite.isMounted && !sprite.isOnBike) {
            (sprite.skin.regionWidth * scale).toInt()
        } else {
            (sprite.skin.regionWidth.coerceAtLeast(sprite.mountFront.regionWidth) * scale).toInt()
        }

    private val scaledCompositeHeight: Int
        get() = if (!sprite.isMounted && !sprite.isOnBike) {
            (sprite.skin.regionHeight * scale).toInt()
        } else {
            (sprite.skin.regionHeight.coerceAtLeast(sprite.mountFront.regionHeight) * scale).toInt()
        }
}
