package com.jalvera.game.client.entity.player.animation.consolidation

import com.badlogic.gdx.graphics.Texture
import com.jalvera.game.client.entity.player.animation.PaperDoll

/**
 * Interface for consolidating character texture layers into a single texture.
 * Supports both pixel-based (CPU) and framebuffer-based (GPU) implementations.
 */
interface TextureConsolidator {
    
    /**
     * Consolidates all texture layers (base, eye, paperdolls) into a single texture.
     * 
     * @param baseTexture The base character skin texture
     * @param eyeTexture The eye texture (generated or default)
     * @param paperDolls List of all paperdolls to composite
     * @param width Texture width in pixels
     * @param height Texture height in pixels
     * @param isBackFacing Whether the character is facing away from camera
     * @param eyeAndPaperdollOffsetY Vertical offset for eyes and paperdolls
     * @return Consolidated texture containing all layers composited together
     */
    fun consolidate(
        baseTexture: Texture,
        eyeTexture: Texture,
        paperDolls: List<PaperDoll>,
        width: Int,
        height: Int,
        isBackFacing: Boolean,
        eyeAndPaperdollOffsetY: Int = 0
    ): Texture
    
    /**
     * The last consolidation time in milliseconds.
     */
    val lastConsolidationTime: Float
    
    /**
     * The average consolidation time since the last reset.
     */
    val averageConsolidationTime: Float
    
    /**
     * Resets performance metrics.
     */
    fun resetMetrics()
    
    /**
     * Gets the consolidation method in use.
     */
    fun getMethod(): ConsolidationMethod
    
    /**
     * Number of consolidations performed since last reset.
     */
    val consolidationCount: Int
    
    /**
     * Maximum consolidation time recorded.
     */
    val maxConsolidationTime: Float
    
    /**
     * Minimum consolidation time recorded.
     */
    val minConsolidationTime: Float
    
    /**
     * Disposes of any resources (e.g., FrameBuffer).
     */
    fun dispose()
}
