/*
 * Flattens a StaticSprite's layers (back mount, skin, eyes, paper dolls, front mount) into one new
 * scaled, centered texture. createCompositeRegion sizes a transparent RGBA8888 pixmap, draws each
 * layer in stacking order through drawRegion, uploads the pixmap as a Texture and returns it with
 * the paperdoll file names it recorded. drawRegion reads each source texture's pixels and
 * multiplies RGB by the tint when the tint isn't white. The caller owns the result and frees it
 * with dispose.
 */
package com.jalvera.game.client.ui.dialogs.trainer

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalvera.game.client.assets.data.SpriteItemData
import com.jalvera.game.client.entity.player.sprite.StaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSpritePaperDollLightweight
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import kotlin.jvm.JvmStatic
import kotlin.math.max

object SpriteCompositor {

    data class CompositeTextureResult(
        val textureRegion: TextureRegion,
        private val loadedPaperdollFiles: List<String>
    ) {
        /**
         * Frees the composite texture, then releases the cached texture once per recorded file
         * name, so a name listed twice is released twice.
         */
        fun dispose() {
            textureRegion.texture.dispose()
            loadedPaperdollFiles.forEach { UIUtils.disposeCachedTextureUsingReferenceCounter(it) }
        }
    }

    @JvmStatic
    fun createCompositeRegion(sprite: StaticSprite, scale: Float = 2f): CompositeTextureResult {
        // Gets one entry per lightweight paper doll drawn, for release in dispose.
        val loadedPaperdollFiles = mutableListOf<String>()
        
        // Base dimension on skin to ensure player remains centered
        // But ensure it's large enough to contain mount parts
        val baseWidth = if (sprite.isMounted || sprite.isOnBike) {
            max(sprite.skin.regionWidth, sprite.mountFront.regionWidth)
        } else {
            sprite.skin.regionWidth
        }
        val baseHeight = if (sprite.isMounted || sprite.isOnBike) {
            max(sprite.skin.regionHeight, sprite.mountFront.regionHeight)
        } else {
            sprite.skin.regionHeight
        }

        // Canvas is the larger of skin and mount size times scale, truncated; a 32x48 skin at
        // scale 2 gives 64x96.
        val width = (baseWidth * scale).toInt()
        val height = (baseHeight * scale).toInt()
        
        val pixmap = Pixmap(width, height, Pixmap.Format.RGBA8888)
        // With SourceOver, later layers composite over earlier ones, so draw order sets what
        // covers what.
        pixmap.setBlending(Pixmap.Blending.SourceOver)
        pixmap.setColor(0f, 0f, 0f, 0f)
        pixmap.fill()

        // Offset player if mounted to align with mount
        
        if (sprite.isMounted) {
            // Draw back mount part first
            drawRegion(width, scale, height, pixmap, sprite.mountBack, 0, 0)
        }

        // Draw base layers
        val playerOffsetX = if (sprite.isMounted || sprite.isOnBike) sprite.playerOffsetX else 0
        // Negated because drawRegion adds offsetY * scale and pixmap y grows downward, so a
        // positive playerOffsetY moves layers up.
        val playerOffsetY = if (sprite.isMounted || sprite.isOnBike) -sprite.playerOffsetY else 0
        
        // On a bike, eyes and paper dolls sit 11 source pixels higher than the skin (22 at scale
        // 2).
        val bikeYOffset = if (sprite.isOnBike) -11 else 0

        drawRegion(width, scale, height, pixmap, sprite.skin, playerOffsetX, playerOffsetY)
        drawRegion(width, scale, height, pixmap, sprite.eyes, playerOffsetX, playerOffsetY + bikeYOffset)
        
        // Draw paper dolls, sorted by paper doll type
        val sortedDolls = sprite.paperDolls.sortedWith { a, b -> compareValues(a.paperDollType, b.paperDollType) }
        
        for (pd in sortedDolls) {
            // Lightweight paper dolls load their region from the item's sprite file
            if (pd is StaticSpritePaperDollLightweight) {
                val itemData = ItemUIUtils.getItemData(pd.itemId) as SpriteItemData
                val spriteId = itemData.spriteId
                val fileName = "assets/ui/sprite/paperdolls/$spriteId.png"
                // Recorded before drawing, so dispose releases it together with the composite.
                loadedPaperdollFiles.add(fileName)
                
                val region = pd.loadRegion()
                // A null color falls back to white, which drawRegion treats as no tint.
                drawRegion(width, scale, height, pixmap, region, playerOffsetX, playerOffsetY + bikeYOffset, pd.color ?: Color.WHITE)
                continue
            }
            
            // Other paper dolls with no region are skipped.
            if (pd.region != null) {
                drawRegion(width, scale, height, pixmap, pd.region!!, playerOffsetX, playerOffsetY + bikeYOffset, pd.color ?: Color.WHITE)
            }
        }

        // Drawn last at zero offset to cover the player; bikes have no back part drawn.
        if (sprite.isMounted || sprite.isOnBike) {
            // Draw front mount part last
            drawRegion(width, scale, height, pixmap, sprite.mountFront, 0, 0)
        }

        val compositeTexture = Texture(pixmap)
        // The pixel data now lives in the texture, so the pixmap is freed.
        pixmap.dispose()
        
        return CompositeTextureResult(TextureRegion(compositeTexture), loadedPaperdollFiles)
    }

    private fun drawRegion(pixmapWidth: Int, scale: Float, pixmapHeight: Int, pixmap: Pixmap, region: TextureRegion, offsetX: Int, offsetY: Int, tint: Color = Color.WHITE) {
        val td = region.texture.textureData
        if (!td.isPrepared) {
            // Preparing and consuming the texture data gives CPU access to the source pixels.
            td.prepare()
        }
        val src = td.consumePixmap()
        val srcX = region.regionX
        val srcY = region.regionY
        val srcW = region.regionWidth
        val srcH = region.regionHeight
        // Centers the scaled region, then shifts by the scaled offset: canvas 64, region 32, scale
        // 2, offset 3 gives 32 - 32 + 6 = 6.
        val dstX = ((pixmapWidth / 2f) - (srcW * scale / 2f) + (offsetX * scale)).toInt()
        val dstY = ((pixmapHeight / 2f) - (srcH * scale / 2f) + (offsetY * scale)).toInt()
        
        if (tint != Color.WHITE) {
            // Manual tinting: multiply the RGB channels, keep alpha unchanged
            val tintedPixmap = Pixmap(srcW, srcH, Pixmap.Format.RGBA8888)
            for (x in 0 until srcW) {
                for (y in 0 until srcH) {
                    var pixel = src.getPixel(srcX + x, srcY + y)
                    // getPixel returns packed RGBA8888, red in the highest byte.
                    val r = (pixel and 0xff000000.toInt()) ushr 24
                    val g = (pixel and 0x00ff0000) ushr 16
                    val b = (pixel and 0x0000ff00) ushr 8
                    val a = pixel and 0x000000ff
                    
                    // Fully transparent pixels are copied unchanged.
                    if (a > 0) {
                        // Each channel is multiplied by the tint: r 200 with tint.r 0.5 becomes
                        // 100.
                        val newR = ((r / 255f) * tint.r * 255f).toInt().coerceIn(0, 255)
                        val newG = ((g / 255f) * tint.g * 255f).toInt().coerceIn(0, 255)
                        val newB = ((b / 255f) * tint.b * 255f).toInt().coerceIn(0, 255)
                        pixel = (newR shl 24) or (newG shl 16) or (newB shl 8) or a
                    }
                    tintedPixmap.drawPixel(x, y, pixel)
                }
            }
            // The tinted copy starts at its own origin, then is scaled like the untinted path.
            pixmap.drawPixmap(tintedPixmap, 0, 0, srcW, srcH, dstX, dstY, (srcW * scale).toInt(), (srcH * scale).toInt())
            tintedPixmap.dispose()
        } else {
            pixmap.drawPixmap(src, srcX, srcY, srcW, srcH, dstX, dstY, (srcW * scale).toInt(), (srcH * scale).toInt())
        }
        
        // The consumed pixmap is disposed only when the texture data reports it should be.
        if (td.disposePixmap()) {
            src.dispose()
        }
    }
}
