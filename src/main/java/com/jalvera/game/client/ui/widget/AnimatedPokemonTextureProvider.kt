/*
 * Supplies a sprite for one cache key. The animated texture comes from internal, external or local
 * storage, in that order, or else from an asynchronous HTTP download. The download writes the file
 * to external storage, or local storage when external is unavailable, then builds the texture on
 * the render thread through postRunnable. Until then, and whenever animated sprites are turned
 * off, callers get the static region. Both getters refresh lastAccessTime so an owner can call
 * isStale and then dispose idle providers. The disposed flag lets a download that finishes after
 * dispose free the texture it just made.
 */
package com.jalvera.game.client.ui.widget

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalvera.game.client.assets.data.PokemonSpriteCacheKey
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.SpriteStyle
import com.jalvera.game.client.ui.dialogs.UIUtils
import java.io.IOException
import org.apache.commons.lang3.time.DateUtils

/**
 * Provides the animated sprite of a Pokemon, loading it from internal, external or local storage,
 * or downloading it from the assets server when it is not present yet.
 * Falls back to the static sprite while no animated one is available.
 */
class AnimatedPokemonTextureProvider(key: PokemonSpriteCacheKey) {

    /**
     * Computed once from the key. For example, ANIMATION_GEN5, shiny, back and showdownId
     * "pikachu" give "assets/gen5_animated_sprites/back-shiny/pikachu.png".
     */
    private val fileLocation: String = locationFromCacheKey(key)
    /**
     * Resolved eagerly, so a fallback exists even before the animated texture has loaded.
     */
    private val nonAnimatedTextureRegion = PokemonUIUtils.getPokemonTextureRegion(key)

    /**
     * Stays null until a file is loaded. It is set either in the constructor or later by the
     * runnable posted after a download.
     */
    @Volatile
    private var textureRegion: TextureRegion? = null

    /**
     * Written by both getters and read by isStale. It starts at construction time, so a new
     * provider is never stale at once.
     */
    @Volatile
    var lastAccessTime: Long

    /**
     * Set by dispose and read by the posted download runnable, which may run after disposal.
     */
    @Volatile
    private var disposed = false

    init {
        lastAccessTime = System.currentTimeMillis()
        try {
            if (UIUtils.isInternalFilePresent(fileLocation)) {
                // Texture(String) resolves the path as an internal file, so bundled assets win
                // over any downloaded copy.
                textureRegion = TextureRegion(Texture(fileLocation))
            } else if (UIUtils.isExternalFilePresent(fileLocation)) {
                textureRegion = TextureRegion(Texture(Gdx.files.external(fileLocation)))
            } else if (UIUtils.isLocalFilePresent(fileLocation)) {
                textureRegion = TextureRegion(Texture(Gdx.files.local(fileLocation)))
            } else {
                // Returns without waiting, so textureRegion is still null when the constructor
                // finishes.
                downloadFileFromHttp(fileLocation)
            }
        } catch (exc: Exception) {
            // Only an exception whose cause is an IOException leads to deleting the stored copy
            // and downloading again. Any other failure just leaves the static fallback.
            if (exc.cause is IOException) {
                try {
                    // Internal files are never deleted here. Only an external or local copy is
                    // removed before the new download.
                    if (UIUtils.isExternalFilePresent(fileLocation)) {
                        Gdx.files.external(fileLocation).delete()
                    } else if (UIUtils.isLocalFilePresent(fileLocation)) {
                        Gdx.files.local(fileLocation).delete()
                    }
                    // The download is requested whether or not a file was actually deleted.
                    downloadFileFromHttp(fileLocation)
                } catch (exc2: Exception) {
                    textureRegion = null
                }
            } else {
                textureRegion = null
            }
        }
    }

    /**
     * Stays false while a download is pending, or after a failed or non-200 download.
     */
    fun hasTextureRegionDownloaded(): Boolean = textureRegion != null

    /**
     * For example, with animated sprites turned off this returns the static region even when an
     * animated one has loaded.
     */
    fun getAnimatedOrStaticTextureRegion(): TextureRegion {
        lastAccessTime = System.currentTimeMillis()
        return if (PokemonUIUtils.useAnimatedSprites()) textureRegion ?: nonAnimatedTextureRegion
        else nonAnimatedTextureRegion
    }

    fun getNonAnimatedTextureRegion(): TextureRegion {
        lastAccessTime = System.currentTimeMillis()
        return nonAnimatedTextureRegion
    }

    /**
     * Only the animated texture is disposed here, not the static region. Setting the flag also
     * covers a download still in flight, since its runnable checks the flag after creating the
     * texture.
     */
    fun dispose() {
        Gdx.app.log("AnimatedPokemonTextureProvider", "disposed $fileLocation")
        textureRegion?.texture?.dispose()
        disposed = true
    }

    /**
     * The default threshold is 30,000 ms. A provider last used at 10,000 ms is stale at 40,001 ms
     * but not at exactly 40,000 ms, because the test is strictly greater.
     */
    fun isStale(staleThresholdMs: Long = DateUtils.MILLIS_PER_SECOND * 30): Boolean {
        return System.currentTimeMillis() - lastAccessTime > staleThresholdMs
    }

    companion object {
        /*
       Final location of file would be %s/%s.png
         */
        private const val SPRITE_ANIMATION_FOLDER = "assets/animated_sprites"
        /**
         * The public constants combine with ANIMATED_SPRITE_LOCATION_FORMAT into
         * `<folder>/<showdownId>.png`.
         */
        const val NORMAL_BACK_ANIMATIONS_LOCATION = "$SPRITE_ANIMATION_FOLDER/back"
        const val SHINY_BACK_ANIMATIONS_LOCATION = "$SPRITE_ANIMATION_FOLDER/back-shiny"
        const val NORMAL_FRONT_ANIMATIONS_LOCATION = "$SPRITE_ANIMATION_FOLDER/front"
        const val SHINY_FRONT_ANIMATIONS_LOCATION = "$SPRITE_ANIMATION_FOLDER/front-shiny"

        private const val GEN5_ANIMATION_FOLDER = "assets/gen5_animated_sprites"
        const val GEN5_NORMAL_BACK_ANIMATIONS_LOCATION = "$GEN5_ANIMATION_FOLDER/back"
        const val GEN5_SHINY_BACK_ANIMATIONS_LOCATION = "$GEN5_ANIMATION_FOLDER/back-shiny"
        const val GEN5_NORMAL_FRONT_ANIMATIONS_LOCATION = "$GEN5_ANIMATION_FOLDER/front"
        const val GEN5_SHINY_FRONT_ANIMATIONS_LOCATION = "$GEN5_ANIMATION_FOLDER/front-shiny"

        private const val ANIMATED_SPRITE_LOCATION_FORMAT = "%s/%s.png"
    }

    private fun downloadFileFromHttp(fileName: String) {
        // A null URL from the resolver ends the download silently. The relative file path is
        // appended to the base URL with no separator inserted.
        val workingURL = ClientModule.getAssetsURLResolverService().getURL() ?: return
        val httpRequest = Net.HttpRequest("GET").apply { url = workingURL + fileName }
        // The timing runs from before the request to after the file write, so it covers both
        // network and disk time.
        val start = System.currentTimeMillis()
        Gdx.net.sendHttpRequest(httpRequest, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                // Any other status is ignored without logging, and the static fallback stays in
                // use.
                if (httpResponse.status.statusCode == 200) {
                    runCatching {
                        Gdx.app.log("AnimatedSprite", "Downloading $fileName from ${httpRequest.url}")
                        var timeTakenMs: Long
                        // When neither external nor local storage is available, nothing is written
                        // and nothing is logged.
                        if (Gdx.files.isExternalStorageAvailable) {
                            val tmpFile = Gdx.files.external(fileName)
                            // Passing false overwrites any earlier copy instead of appending to
                            // it.
                            tmpFile.write(httpResponse.resultAsStream, false)
                            timeTakenMs = System.currentTimeMillis() - start
                            Gdx.app.log("AnimatedSprite", "Downloaded $fileName to ${tmpFile.file().absolutePath}. Took ${timeTakenMs} ms.")
                            // The listener runs off the render thread, and a texture needs the GL
                            // context, so its creation is posted to the render thread.
                            Gdx.app.postRunnable {
                                runCatching {
                                    textureRegion = TextureRegion(Texture(Gdx.files.external(fileName)))
                                    // If dispose already ran, the newly created texture is freed
                                    // at once.
                                    if (disposed) {
                                        Gdx.app.debug("AnimatedSprite", "Texture already disposed.")
                                        textureRegion?.texture?.dispose()
                                    }
                                }
                            }
                            // Analytics are sent once the file is written, before the posted
                            // texture has been created.
                            PokemonUIUtils.sendDownloadAssetDataForAnalytics("AnimatedSprite", timeTakenMs)
                        } else if (Gdx.files.isLocalStorageAvailable) {
                            val tmpFile = Gdx.files.local(fileName)
                            tmpFile.write(httpResponse.resultAsStream, false)
                            timeTakenMs = System.currentTimeMillis() - start
                            Gdx.app.log("AnimatedSprite", "Downloaded $fileName to ${tmpFile.file().absolutePath}. Took ${timeTakenMs} ms.")
                            Gdx.app.postRunnable {
                                runCatching {
                                    textureRegion = TextureRegion(Texture(Gdx.files.local(fileName)))
                                    if (disposed) {
                                        Gdx.app.debug("AnimatedSprite", "Texture already disposed.")
                                        textureRegion?.texture?.dispose()
                                    }
                                }
                            }
                            PokemonUIUtils.sendDownloadAssetDataForAnalytics("AnimatedSprite", timeTakenMs)
                        }
                    }.onFailure {
                        Gdx.app.error("AnimatedSprite", "Something went wrong while downloading assets.", it)
                    }
                }
            }

            // A transport failure is only logged, and no retry is made.
            override fun failed(t: Throwable) {
                Gdx.app.error("AnimatedSprite", "Something went wrong while downloading assets.", t)
            }

            override fun cancelled() {
                Gdx.app.log("AnimatedSprite", "Download task was cancelled.")
            }
        })
    }

    private fun locationFromCacheKey(key: PokemonSpriteCacheKey): String {
        // The style picks the folder family, shininess picks normal or shiny, and isBack picks
        // back or front. That gives four combinations per style.
        return when (key.spriteStyle) {
            SpriteStyle.ANIMATION_GEN5 -> {
                if (key.isShiny) {
                    if (key.isBack) {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, GEN5_SHINY_BACK_ANIMATIONS_LOCATION, key.showdownId)
                    } else {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, GEN5_SHINY_FRONT_ANIMATIONS_LOCATION, key.showdownId)
                    }
                } else {
                    if (key.isBack) {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, GEN5_NORMAL_BACK_ANIMATIONS_LOCATION, key.showdownId)
                    } else {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, GEN5_NORMAL_FRONT_ANIMATIONS_LOCATION, key.showdownId)
                    }
                }
            }

            SpriteStyle.ANIMATION_3D -> {
                if (key.isShiny) {
                    if (key.isBack) {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, SHINY_BACK_ANIMATIONS_LOCATION, key.showdownId)
                    } else {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, SHINY_FRONT_ANIMATIONS_LOCATION, key.showdownId)
                    }
                } else {
                    if (key.isBack) {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, NORMAL_BACK_ANIMATIONS_LOCATION, key.showdownId)
                    } else {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, NORMAL_FRONT_ANIMATIONS_LOCATION, key.showdownId)
                    }
                }
            }

            // STATIC keys map to the same folders as ANIMATION_3D, so every style yields a path.
            SpriteStyle.STATIC -> {
                if (key.isShiny) {
                    if (key.isBack) {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, SHINY_BACK_ANIMATIONS_LOCATION, key.showdownId)
                    } else {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, SHINY_FRONT_ANIMATIONS_LOCATION, key.showdownId)
                    }
                } else {
                    if (key.isBack) {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, NORMAL_BACK_ANIMATIONS_LOCATION, key.showdownId)
                    } else {
                        String.format(ANIMATED_SPRITE_LOCATION_FORMAT, NORMAL_FRONT_ANIMATIONS_LOCATION, key.showdownId)
                    }
                }
            }
        }
    }
}
