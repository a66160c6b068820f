/*
 * Builds the same layered character texture as the framebuffer variant, but on the CPU: a
 * transparent RGBA8888 pixmap receives the base, the eye layer and each paperdoll through
 * source-over blending, and the result is uploaded into a new texture. Source pixels come from
 * each texture's TextureData, prepared if needed and consumed as a pixmap. Colour tints are
 * applied per pixel into a temporary copy. Per-layer failures are logged and skipped, so a result
 * may lack layers, while a failure of the whole call returns the base texture.
 */
package com.jalvera.game.client.entity.player.animation.consolidation

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.TimeUtils
import com.jalvera.common.data.PaperDollType
import com.jalvera.game.client.entity.player.animation.PaperDoll

/**
 * Pixmap-based texture consolidator that directly manipulates pixel data.
 */
class PixmapTextureConsolidator : TextureConsolidator {
    
    /**
     * Updated only by successful calls; the metrics below follow the same rules as the framebuffer
     * variant but are never logged.
     */
    override var lastConsolidationTime: Float = 0f
        private set
    
    override val averageConsolidationTime: Float
        get() = if (consolidationCount > 0) totalConsolidationTime / consolidationCount else 0f
    
    private var totalConsolidationTime: Float = 0f
    override var consolidationCount: Int = 0
        private set
    
    override var maxConsolidationTime: Float = 0f
        private set
    
    /**
     * MAX_VALUE sentinel hidden by the getter, which reports 0 until a call is recorded.
     */
    override var minConsolidationTime: Float = Float.MAX_VALUE
        get() = if (consolidationCount > 0) field else 0f
        private set
    
    override fun consolidate(
        baseTexture: Texture,
        eyeTexture: Texture,
        paperDolls: List<PaperDoll>,
        width: Int,
        height: Int,
        isBackFacing: Boolean,
        eyeAndPaperdollOffsetY: Int
    ): Texture {
        // The timing covers the CPU compositing and the texture upload together.
        val startTime = TimeUtils.nanoTime()
        
        try {
            // Create new pixmap for consolidated texture
            val pixmap = createConsolidatedPixmap(baseTexture, eyeTexture, paperDolls, width, height, isBackFacing, eyeAndPaperdollOffsetY)
            
            // Create texture from pixmap
            val resultTexture = Texture(pixmap)
            
            // Set texture filter
            resultTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
            
            // Dispose pixmap as we now have the texture
            pixmap.dispose()
            
            // Nanoseconds to milliseconds, e.g. 4,000,000 ns gives 4.0 ms.
            val timeMs = TimeUtils.timeSinceNanos(startTime) / 1_000_000f
            recordMetrics(timeMs)
            
            // A new texture per successful call, owned by the caller; the error path below returns
            // baseTexture itself.
            return resultTexture
            
        } catch (e: Exception) {
            Gdx.app.error("PixmapTextureConsolidator", "Failed to consolidate textures", e)
            // Fallback to base texture on error
            return baseTexture
        }
    }
    
    private fun createConsolidatedPixmap(
        baseTexture: Texture,
        eyeTexture: Texture,
        paperDolls: List<PaperDoll>,
        width: Int,
        height: Int,
        isBackFacing: Boolean,
        eyeAndPaperdollOffsetY: Int
    ): Pixmap {
        // Create new pixmap with the requested dimensions
        val pixmap = Pixmap(width, height, Pixmap.Format.RGBA8888)
        // Source-over makes each drawPixmap alpha-composite onto the layers already drawn instead
        // of overwriting them.
        pixmap.blending = Pixmap.Blending.SourceOver
        
        // Set transparent background
        pixmap.setColor(0f, 0f, 0f, 0f)
        // The fill sets every pixel transparent, so areas no layer covers stay transparent.
        pixmap.fill()
        
        // Draw base texture as background
        drawTextureToPixmap(pixmap, baseTexture, 0, 0)
        
        // Draw eye texture on top with offset
        drawTextureToPixmap(pixmap, eyeTexture, 0, eyeAndPaperdollOffsetY)
        
        // Draw paperdolls in correct z-order for the facing direction
        if (isBackFacing) {
            // Back-facing z-order
            
            // 1. Clothes first
            paperDolls.forEach { paperDoll ->
                if (paperDoll.paperDollType == PaperDollType.JACKET ||
                    paperDoll.paperDollType == PaperDollType.SHIRT ||
                    paperDoll.paperDollType == PaperDollType.PANTS ||
                    paperDoll.paperDollType == PaperDollType.SHOE ||
                    paperDoll.paperDollType == PaperDollType.GLOVES) {
                    // Pixmap coordinates have their origin at the top-left, so a positive offset
                    // moves paperdolls down by that many rows, clipping their last rows. Clothing
                    // is drawn first, then hair and cap over it.
                    drawPaperDollToPixmap(pixmap, paperDoll, 0, eyeAndPaperdollOffsetY)
                }
            }
            
            // 2. Hair
            paperDolls.forEach { paperDoll ->
                if (paperDoll.paperDollType == PaperDollType.HAIR) {
                    drawPaperDollToPixmap(pixmap, paperDoll, 0, eyeAndPaperdollOffsetY)
                }
            }
            
            // 3. Cap
            paperDolls.forEach { paperDoll ->
                if (paperDoll.paperDollType == PaperDollType.CAP) {
                    drawPaperDollToPixmap(pixmap, paperDoll, 0, eyeAndPaperdollOffsetY)
                }
            }
            
            // 4. Rest - skip items already rendered
            paperDolls.forEach { paperDoll ->
                if (paperDoll.paperDollType != PaperDollType.HAIR &&
                    paperDoll.paperDollType != PaperDollType.CAP &&
                    paperDoll.paperDollType != PaperDollType.JACKET &&
                    paperDoll.paperDollType != PaperDollType.SHIRT &&
                    paperDoll.paperDollType != PaperDollType.PANTS &&
                    paperDoll.paperDollType != PaperDollType.SHOE &&
                    paperDoll.paperDollType != PaperDollType.GLOVES) {
                    // Catches every type not drawn by the three passes above, including any type
                    // not named there, and draws it last so it ends up on top.
                    drawPaperDollToPixmap(pixmap, paperDoll, 0, eyeAndPaperdollOffsetY)
                }
            }
        } else {
            // Front-facing z-order (standard order)
            paperDolls.forEach { paperDoll ->
                drawPaperDollToPixmap(pixmap, paperDoll, 0, eyeAndPaperdollOffsetY)
            }
        }
        
        // The caller must dispose this pixmap; consolidate does so after the upload.
        return pixmap
    }
    
    /**
     * Any failure only logs and returns, so that layer is missing from the result while the rest
     * of the composite continues.
     */
    private fun drawTextureToPixmap(targetPixmap: Pixmap, sourceTexture: Texture, offsetX: Int, offsetY: Int) {
        try {
            // Validate texture dimensions before reading its data
            if (sourceTexture.width <= 0 || sourceTexture.height <= 0) {
                Gdx.app.error("PixmapTextureConsolidator", "Invalid texture dimensions")
                return
            }
            
            val textureData = sourceTexture.textureData
            
            if (!textureData.isPrepared) {
                // Preparing loads data not yet in memory so that consumePixmap can supply it;
                // texture data that cannot supply a pixmap throws, which the catch turns into a
                // skipped layer.
                textureData.prepare()
            }
            
            val sourcePixmap = textureData.consumePixmap()
            if (sourcePixmap != null) {
                targetPixmap.drawPixmap(sourcePixmap, offsetX, offsetY)
                // True means the pixmap was produced for this call and must be freed here; false
                // means the texture data keeps it, so it must not be disposed.
                if (textureData.disposePixmap()) {
                    sourcePixmap.dispose()
                }
            }
        } catch (e: Exception) {
            Gdx.app.error("PixmapTextureConsolidator", "Error drawing texture to pixmap", e)
        }
    }
    
    private fun drawPaperDollToPixmap(targetPixmap: Pixmap, paperDoll: PaperDoll, offsetX: Int = 0, offsetY: Int = 0) {
        try {
            val texture = paperDoll.texture
            val color = paperDoll.colour
            
            if (texture.width <= 0 || texture.height <= 0) {
                // Zero-sized textures are skipped with the item id logged.
                Gdx.app.error("PixmapTextureConsolidator", "Invalid paperdoll texture for item ${paperDoll.itemId}")
                return
            }
            
            val textureData = texture.textureData
            
            if (!textureData.isPrepared) {
                textureData.prepare()
            }
            
            val sourcePixmap = textureData.consumePixmap()
            if (sourcePixmap == null) {
                Gdx.app.error("PixmapTextureConsolidator", "Failed to get pixmap for paperdoll ${paperDoll.itemId}")
                return
            }
            
            // Apply color tint if needed
            if (color != null && color != Color.WHITE) {
                // Create tinted version
                val tintedPixmap = Pixmap(sourcePixmap.width, sourcePixmap.height, Pixmap.Format.RGBA8888)
                
                // Visits every pixel once, so the cost grows with width times height for each
                // tinted paperdoll on each call.
                for (x in 0 until sourcePixmap.width) {
                    for (y in 0 until sourcePixmap.height) {
                        var pixel = sourcePixmap.getPixel(x, y)
                        
                        // Extract RGBA
                        val r = (pixel and 0xff000000.toInt()).ushr(24)
                        val g = (pixel and 0x00ff0000).ushr(16)
                        val b = (pixel and 0x0000ff00).ushr(8)
                        val a = pixel and 0x000000ff
                        
                        // Fully transparent pixels are copied unchanged; the tint's alpha is never
                        // applied, and each pixel keeps its own alpha.
                        if (a > 0) {
                            // Apply tint
                            val newR = (r / 255f * color.r * 255f).toInt().coerceIn(0, 255)
                            // Each channel is multiplied by the tint, e.g. r = 200 with color.r =
                            // 0.5 gives 200 / 255 * 0.5 * 255 = 100.
                            val newG = (g / 255f * color.g * 255f).toInt().coerceIn(0, 255)
                            val newB = (b / 255f * color.b * 255f).toInt().coerceIn(0, 255)
                            
                            // Repacks the channels in the same RGBA order they were read in.
                            pixel = (newR shl 24) or (newG shl 16) or (newB shl 8) or a
                        }
                        // Every pixel, including transparent ones, is written into the blank
                        // temporary pixmap.
                        tintedPixmap.drawPixel(x, y, pixel)
                    }
                }
                
                // The tinted copy is composited at the same offset as untinted layers, then freed
                // straight away.
                targetPixmap.drawPixmap(tintedPixmap, offsetX, offsetY)
                tintedPixmap.dispose()
            } else {
                // Draw without tint
                targetPixmap.drawPixmap(sourcePixmap, offsetX, offsetY)
            }
            
            // Runs for both the tinted and untinted paths, so the source pixmap is released either
            // way.
            if (textureData.disposePixmap()) {
                sourcePixmap.dispose()
            }
        } catch (e: Exception) {
            Gdx.app.error("PixmapTextureConsolidator", "Error drawing paperdoll to pixmap", e)
        }
    }
    
    /**
     * Same bookkeeping as the framebuffer variant, but without periodic logging.
     */
    private fun recordMetrics(timeMs: Float) {
        lastConsolidationTime = timeMs
        totalConsolidationTime += timeMs
        consolidationCount++
        
        if (timeMs < minConsolidationTime) {
            minConsolidationTime = timeMs
        }
        if (timeMs > maxConsolidationTime) {
            maxConsolidationTime = timeMs
        }
    }
    
    override fun resetMetrics() {
        lastConsolidationTime = 0f
        totalConsolidationTime = 0f
        // Restores the sentinel so the next recorded time becomes the minimum.
        minConsolidationTime = Float.MAX_VALUE
        maxConsolidationTime = 0f
        consolidationCount = 0
    }
    
    override fun getMethod(): ConsolidationMethod = ConsolidationMethod.PIXMAP
    
    /**
     * Nothing is held between calls; every pixmap created during a call is freed within it.
     */
    override fun dispose() {
        // Nothing to dispose in this implementation
    }
}
