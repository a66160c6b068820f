/*
 * Implements an Image actor that plays a sprite-sheet animation. The sheet is cut into a grid of
 * frames, advanced in act(), and a listener fires once when the animation finishes. The companion
 * keeps one process-wide, access-ordered map of the texture paths used in battles, filled by
 * trackAndLoadTexture and by the constructor. At battle end, disposeAllBattleTextures either frees
 * every texture when free heap is low or evicts the least recently used paths beyond an adaptive
 * cap.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FileTextureData
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.screens.MainGameScreen
import java.util.LinkedHashMap

class MoveAnimationImage : Image {

    private var animation: Animation<TextureRegion>
    private var stateTime: Float = 0f
    /**
     * A no-op default lets act() run the listener without a null check.
     */
    private var onAnimationOverListener: Runnable = EMPTY
    /**
     * This flag ensures the listener runs at most once per instance.
     */
    private var animationOverFired = false

    companion object {
        private val EMPTY = Runnable {}

        // Track all textures used in current battle (access-ordered for LRU eviction)
        private val battleTextureCache = LinkedHashMap<String, Long>(16, 0.75f, true)
        /**
         * The cap is computed once, on first use, from the maximum heap in MB. Mobile gets 20
         * above 1024 MB and 10 otherwise; desktop gets 30 above 2048 MB, 20 above 1024 MB and 10
         * otherwise. For example, a desktop with 4096 MB gets 30 and a phone with 768 MB gets 10.
         */
        private val MAX_CACHE_SIZE: Int by lazy {
            // Adaptive cache size based on maximum heap size
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory() / (1024 * 1024) // MB
            Gdx.app.log("MoveAnimationImage", "Max heap memory: ${maxMemory} MB")

            when {
                MainGameScreen.isMobile() -> {
                    when {
                        maxMemory > 2048 -> 20  // High-end devices
                        maxMemory > 1024 -> 20  // Mid-range devices
                        maxMemory > 512 -> 10
                        else -> 10  // Low-end devices
                    }
                }
                else -> {
                    when { // Desktop
                        maxMemory > 2048 -> 30  // High-end desktop
                        maxMemory > 1024 -> 20  // Mid-range desktop
                        else -> 10  // Low-end desktop
                    }
                }
            }
        }

        @JvmStatic
        fun trackAndLoadTexture(path: String): TextureRegion {
            // The texture is loaded through the UIUtils cache, and then its path is recorded so
            // the battle-end cleanup can dispose it.
            val textureRegion = UIUtils.loadAndCacheDirectTextureRegion(path)
            trackTexture(path)

            return textureRegion
        }

        fun trackTexture(path: String) {
            // In an access-ordered map, put moves an existing key to the end, so iteration starts
            // at the least recently used path.
            battleTextureCache[path] = System.currentTimeMillis()
            Gdx.app.debug("MoveAnimation", "Tracking texture: $path (Cache size: ${battleTextureCache.size})")
        }

        fun disposeAllBattleTextures() {
            // Adaptive strategy based on memory pressure
            val memoryUsage = Runtime.getRuntime().run {
                val maxMemory = maxMemory()
                val usedMemory = totalMemory() - freeMemory()
                val availableMemory = maxMemory - usedMemory
                availableMemory / (1024 * 1024) // Available MB
            }

            when {
                // Critical memory pressure - aggressive cleanup
                memoryUsage < 100 -> {
                    // Below 100 MB available, every tracked texture is disposed and the method
                    // returns early, skipping the final log.
                    Gdx.app.debug(
                        "MoveAnimation",
                        "Low available memory (${memoryUsage} MB), clearing entire cache"
                    )
                    battleTextureCache.keys.forEach { path ->
                        UIUtils.forceDisposeCachedTexture(path)
                    }
                    battleTextureCache.clear()
                    return
                }

                // Normal cleanup - LRU eviction
                battleTextureCache.size > MAX_CACHE_SIZE -> {
                    // With 25 tracked paths and a cap of 20, the 5 least recently used are
                    // evicted. With 100 MB or more free and the cap not exceeded, nothing is
                    // freed.
                    val toRemove = battleTextureCache.size - MAX_CACHE_SIZE
                    val iterator = battleTextureCache.iterator()

                    Gdx.app.debug(
                        "MoveAnimation",
                        "Trimming cache from ${battleTextureCache.size} to $MAX_CACHE_SIZE textures"
                    )

                    // Entries are removed through the iterator so the map is not modified behind
                    // it during iteration.
                    repeat(toRemove) {
                        if (iterator.hasNext()) {
                            val entry = iterator.next()
                            UIUtils.forceDisposeCachedTexture(entry.key)
                            iterator.remove()
                            Gdx.app.debug("MoveAnimation", "Evicted: ${entry.key}")
                        }
                    }
                }
            }

            Gdx.app.debug(
                "MoveAnimation",
                "Battle ended. Cache size: ${battleTextureCache.size}/$MAX_CACHE_SIZE"
            )
        }
    }

    constructor(region: TextureRegion, rows: Int, columns: Int, frameDuration: Float = 0.8f) {
        // The frame size is the region divided by columns and rows. For example, a 512x256 sheet
        // with 2 rows and 4 columns gives 128x128 frames, flattened row by row into 8 frames;
        // pixels left over by integer division are dropped.
        val textureRegions = region.split(region.regionWidth / columns, region.regionHeight / rows)
        val flattenTextureRegions = arrayOfNulls<TextureRegion>(rows * columns)
        var index = 0
        for (i in 0..<rows) {
            for (j in 0..<columns) {
                flattenTextureRegions[index++] = textureRegions[i][j]
            }
        }
        // Each frame is shown for frameDuration seconds, 0.8 by default.
        animation = Animation(frameDuration, *flattenTextureRegions)
        // The drawable starts on the first frame; act() later swaps its region in place, which
        // requires it to stay a TextureRegionDrawable.
        this.drawable = TextureRegionDrawable(animation.getKeyFrame(0f))
        this.setScaling(Scaling.stretch)
        this.setAlign(Align.center)
        setSize(this.getPrefWidth(), this.getPrefHeight())
        // Only file-backed textures have a path, so only those are tracked.
        if (region.texture.textureData is FileTextureData) {
            val textureData = region.texture.textureData as FileTextureData
            val path = textureData.fileHandle.path()
            Companion.trackTexture(path)
        }
    }

    /**
     * In normal play mode this becomes true once stateTime reaches the frame count times
     * frameDuration, for example 6.4 s for 8 frames at 0.8 s.
     */
    fun isAnimationFinished(): Boolean {
        return animation.isAnimationFinished(stateTime)
    }

    fun setOnAnimationOverListener(onAnimationOverListener: Runnable) {
        this.onAnimationOverListener = onAnimationOverListener
    }

    override fun act(delta: Float) {
        val drawable1 = this.drawable as TextureRegionDrawable
        stateTime += delta
        // Non-looping lookup holds the last frame once time runs past the end.
        drawable1.region = animation.getKeyFrame(stateTime, false)
        // Queued actions run before the finish check, and the listener fires on the first act
        // after completion.
        super.act(delta)
        // The listener fires once, on the first act call after completion.
        if (!animationOverFired && isAnimationFinished()) {
            animationOverFired = true
            onAnimationOverListener.run()
        }
    }

    override fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        // The x and y arguments are not applied; only width and height are set, and sizeChanged
        // runs only when one of them differs.
        if (this.getWidth() != width || this.getHeight() != height) {
            this.setWidth(width)
            this.setHeight(height)
            sizeChanged()
        }
    }
}
