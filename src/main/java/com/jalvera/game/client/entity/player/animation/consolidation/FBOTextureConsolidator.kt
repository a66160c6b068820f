/*
 * Composites a character's base skin, eye layer and paperdoll layers into one new texture by
 * drawing them with a SpriteBatch into an offscreen RGBA framebuffer and reading the pixels back.
 * One framebuffer is reused across calls while the requested size stays the same, and is rebuilt,
 * along with the orthographic projection, when width or height changes. All layers are drawn
 * flipped vertically, eyes and paperdolls shifted by a per-call offset, and back-facing characters
 * use a type-based draw order. Successful calls feed running timing metrics, logged every 100
 * calls, while failures are logged and return the base texture itself.
 */
package com.jalvera.game.client.entity.player.animation.consolidation

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.TimeUtils
import com.jalvera.common.data.PaperDollType
import com.jalvera.game.client.entity.player.animation.PaperDoll
import com.jalvera.game.client.injector.ClientModule

/**
 * FBO-based texture consolidator.
 * Renders all layers to a framebuffer and reads the pixels back into a texture.
 */
class FBOTextureConsolidator : TextureConsolidator {
    
    /**
     * Created lazily in consolidate and kept between calls; null before the first call and again
     * after dispose.
     */
    private var frameBuffer: FrameBuffer? = null
    private val spriteBatch = SpriteBatch()
    /**
     * Identity until the first framebuffer is built, then set to an orthographic projection of the
     * buffer's size so batch coordinates are pixels with the origin at the bottom-left.
     */
    private val projectionMatrix = Matrix4()
    
    override var lastConsolidationTime: Float = 0f
        private set
    
    /**
     * Derived on read, so it always matches the current total and count; 0 while nothing has been
     * recorded, which avoids a division by zero.
     */
    override val averageConsolidationTime: Float
        get() = if (consolidationCount > 0) totalConsolidationTime / consolidationCount else 0f
    
    private var totalConsolidationTime: Float = 0f
    override var consolidationCount: Int = 0
        private set
    
    override var maxConsolidationTime: Float = 0f
        private set
    
    /**
     * Starts at Float.MAX_VALUE so the first recorded time always replaces it; the getter hides
     * that sentinel and reports 0 until a call is recorded.
     */
    override var minConsolidationTime: Float = Float.MAX_VALUE
        get() = if (consolidationCount > 0) field else 0f
        private set
    
    init {
        spriteBatch.setProjectionMatrix(projectionMatrix)
    }
    
    override fun consolidate(
        baseTexture: Texture,
        eyeTexture: Texture,
        paperDolls: List<PaperDoll>,
        width: Int,
        height: Int,
        isBackFacing: Boolean,
        eyeAndPaperdollOffsetY: Int
    ): Texture {
        val startTime = TimeUtils.nanoTime()
        
        try {
            // Create or recreate framebuffer if needed
            if (frameBuffer == null || frameBuffer!!.width != width || frameBuffer!!.height != height) {
                // The old buffer is disposed before a replacement of the new size is built, e.g. a
                // 64x64 call followed by a 64x96 call frees the first buffer's GPU resources.
                frameBuffer?.dispose()
                try {
                    frameBuffer = FrameBuffer(Pixmap.Format.RGBA8888, width, height, false)
                } catch (e: Exception) {
                    // Report device capability failure to server
                    val message = "FBOTextureConsolidator: Failed to create FrameBuffer (${width}x${height}): ${e.javaClass.simpleName}: ${e.message}"
                    // Construction failure is logged, reported to the server when both module
                    // services are available, then rethrown.
                    Gdx.app.error("FBOTextureConsolidator", message, e)
                        
                    // Reporting has its own catch so a network problem cannot replace the original
                    // exception.
                    try {
                        val messageFactory = ClientModule.getMessageFactory()
                        val networkService = ClientModule.getNetworkService()
                        if (messageFactory != null && networkService != null) {
                            val reportMessage = messageFactory.getDeviceCapabilityReportMessage(message)
                            networkService.sendTcp(reportMessage)
                        }
                    } catch (reportEx: Exception) {
                        Gdx.app.error("FBOTextureConsolidator", "Failed to send error report", reportEx)
                    }
                    
                    // Rethrown to the outer catch, which logs again and returns baseTexture.
                    throw e
                }
                // Runs only when a new buffer was built, so the projection always matches the
                // current buffer size.
                projectionMatrix.setToOrtho2D(0f, 0f, width.toFloat(), height.toFloat())
                spriteBatch.setProjectionMatrix(projectionMatrix)
            }
            
            // Begin framebuffer rendering
            frameBuffer!!.begin()
            
            // Clear with transparent background
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
            // The buffer is reused, so without this clear the previous character's pixels would
            // show through transparent areas.
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
            
            // Enable alpha blending for proper transparency handling
            Gdx.gl.glEnable(GL20.GL_BLEND)
            // Standard alpha blending lets transparent pixels of upper layers reveal the layers
            // beneath.
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            
            // Draw calls are queued between begin and end; the order of the draws below is the
            // stacking order, later layers on top.
            spriteBatch.begin()
            
            // Set default color (white = no tint)
            spriteBatch.setColor(Color.WHITE)
            
            // Draw base texture with Y-axis flip
            spriteBatch.draw(baseTexture, 0f, height.toFloat(), width.toFloat(), -height.toFloat())
            
            // Draw eye texture on top with Y-axis flip and offset
            val eyeY = height.toFloat() - eyeAndPaperdollOffsetY
            // Negative height with y at the top draws the layer flipped, spanning from eyeY down.
            // Example: height 64, offset 4 gives eyeY 60, so the quad covers 60 down to -4,
            // shifted 4 pixels toward y=0 from the base, and its last 4 rows are clipped.
            spriteBatch.draw(eyeTexture, 0f, eyeY, width.toFloat(), -height.toFloat())
            
            // Draw paperdolls in correct Z-order
            if (isBackFacing) {
                // Back-facing uses the fixed type order; front-facing keeps the list order.
                drawPaperDollsBackFacing(paperDolls, width, height, eyeAndPaperdollOffsetY)
            } else {
                drawPaperDollsFrontFacing(paperDolls, width, height, eyeAndPaperdollOffsetY)
            }
            
            // Ending the batch flushes its queued draws; reading pixels before this would miss
            // layers.
            spriteBatch.end()
            
            // Get the result as pixmap and create texture
            val pixmap = Pixmap.createFromFrameBuffer(0, 0, width, height)
            // Pixels are read while the framebuffer is still bound; end restores the default
            // framebuffer afterwards.
            frameBuffer!!.end()
            
            // A new texture is returned on every successful call, so the caller owns it and must
            // dispose it.
            val resultTexture = Texture(pixmap)
            
            // Nearest filtering keeps hard pixel edges when the result is scaled.
            resultTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
            
            // The texture has been built from the pixmap, so the CPU copy is no longer needed.
            pixmap.dispose()
            
            // Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5 ms.
            val timeMs = TimeUtils.timeSinceNanos(startTime) / 1_000_000f
            recordMetrics(timeMs)
            
            return resultTexture
            
        } catch (e: Exception) {
            Gdx.app.error("FBOTextureConsolidator", "Failed to consolidate textures using FBO", e)
            // Returns the caller's own base texture rather than a copy, and no metrics are
            // recorded for the failed call.
            return baseTexture
        }
    }
    
    /**
     * List order is draw order here, so later entries cover earlier ones.
     */
    private fun drawPaperDollsFrontFacing(
        paperDolls: List<PaperDoll>, 
        width: Int, 
        height: Int, 
        offsetY: Int = 0
    ) {
        // Draw in standard z-order
        paperDolls.forEach { paperDoll ->
            drawPaperDoll(paperDoll, width, height, offsetY)
        }
    }
    
    /**
     * Four passes over the list, each keeping list order: clothing types, then hair, then cap,
     * then every other type. The passes are disjoint, so each doll is drawn once; e.g. [CAP, HAIR,
     * SHIRT] draws SHIRT, HAIR, CAP.
     */
    private fun drawPaperDollsBackFacing(
        paperDolls: List<PaperDoll>, 
        width: Int, 
        height: Int, 
        offsetY: Int = 0
    ) {
        // Back-facing z-order
        
        // 1. Clothes first (jacket, shirt, pants, shoe, gloves)
        paperDolls.forEach { paperDoll ->
            if (paperDoll.paperDollType == PaperDollType.JACKET ||
                paperDoll.paperDollType == PaperDollType.SHIRT ||
                paperDoll.paperDollType == PaperDollType.PANTS ||
                paperDoll.paperDollType == PaperDollType.SHOE ||
                paperDoll.paperDollType == PaperDollType.GLOVES) {
                drawPaperDoll(paperDoll, width, height, offsetY)
            }
        }
        
        // 2. Hair
        paperDolls.forEach { paperDoll ->
            if (paperDoll.paperDollType == PaperDollType.HAIR) {
                drawPaperDoll(paperDoll, width, height, offsetY)
            }
        }
        
        // 3. Cap
        paperDolls.forEach { paperDoll ->
            if (paperDoll.paperDollType == PaperDollType.CAP) {
                drawPaperDoll(paperDoll, width, height, offsetY)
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
                drawPaperDoll(paperDoll, width, height, offsetY)
            }
        }
    }
    
    /**
     * The batch color multiplies the texture's colors, so a non-null colour tints the layer and
     * null leaves it untinted.
     */
    private fun drawPaperDoll(paperDoll: PaperDoll, width: Int, height: Int, offsetY: Int = 0) {
        val texture = paperDoll.texture
        val color = paperDoll.colour
        
        // Set color if specified, otherwise use white
        if (color != null) {
            spriteBatch.setColor(color)
        } else {
            spriteBatch.setColor(Color.WHITE)
        }
        
        // Draw the paperdoll texture with Y-axis flip and offset
        val paperDollY = height.toFloat() - offsetY
        // Same flip and offset as the eye layer, keeping paperdolls aligned with the eyes.
        spriteBatch.draw(texture, 0f, paperDollY, width.toFloat(), -height.toFloat())
        
        // Reset color to white after drawing
        spriteBatch.setColor(Color.WHITE)
    }
    
    /**
     * Called only after a successful consolidation, so failed calls never affect the metrics.
     */
    private fun recordMetrics(timeMs: Float) {
        lastConsolidationTime = timeMs
        totalConsolidationTime += timeMs
        consolidationCount++
        
        if (timeMs < minConsolidationTime) {
            minConsolidationTime = timeMs
        }
        if (timeMs > maxConsolidationTime) {
            // Min and max are checked independently, so the first call sets both.
            maxConsolidationTime = timeMs
        }
        
        // Log performance metrics every 100 consolidations
        if (consolidationCount % 100 == 0) {
            // Runs on every 100th call since the last reset, i.e. counts 100, 200, and so on.
            Gdx.app.log("FBOTextureConsolidator", 
                "Performance stats - Avg: ${averageConsolidationTime}ms, " +
                "Min: ${minConsolidationTime}ms, " +
                "Max: ${maxConsolidationTime}ms, " +
                "Count: $consolidationCount")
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
    
    override fun getMethod(): ConsolidationMethod = ConsolidationMethod.FBO
    
    /**
     * Frees the framebuffer and the batch, and nulls the buffer field.
     */
    override fun dispose() {
        frameBuffer?.dispose()
        frameBuffer = null
        spriteBatch.dispose()
    }
}
