/*
 * Shows a sprite as a static region until the provider reports the full sheet downloaded and no
 * wider than the GPU's maximum texture size, then switches to a frame animation. `act` checks that
 * condition every frame; afterwards it advances `stateTime` and swaps the drawable's region to the
 * current key frame. `draw` renders optional shiny particles behind the sprite and, for alpha
 * keys, draws the sprite through the manager's outline shader. `loadAnimatedTexture` splits the
 * sheet either into square gen-5 frames with its own scaling or by the count and duration from
 * `frameData`.
 */
package com.jalvera.game.client.ui.widget

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.ParticleEffect
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.BufferUtils
import com.badlogic.gdx.utils.Scaling
import com.kotcrab.vis.ui.widget.VisImage
import com.jalvera.game.client.assets.data.PokemonFrameData
import com.jalvera.game.client.assets.data.PokemonSpriteCacheKey
import com.jalvera.game.client.ui.PokemonImageShaderManager
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.SpriteStyle
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO
import java.nio.IntBuffer
import java.util.Arrays
import kotlin.math.max

class DownloadableAnimatedPokemonImage(
  private val key: PokemonSpriteCacheKey,
  private val frameData: PokemonFrameData.FramesData,
  private val textureProvider: AnimatedPokemonTextureProvider,
) : VisImage() {
  private lateinit var animation: Animation<TextureRegion>
  private var stateTime = 0f
  private var looping = true
  /**
   * The sheet is animated only when its width does not exceed the GPU's maximum texture size.
   */
  private var isAnimatedSpriteAvailable = textureProvider.hasTextureRegionDownloaded() &&
    maxTextureSize >= textureProvider.getAnimatedOrStaticTextureRegion().regionWidth
  private val manager = PokemonImageShaderManager.MANAGER
  var showParticles = true
  private var particles: ParticleEffect? = null

  init {
    // When the sheet is ready but animated sprites are turned off, `animation` stays uninitialised
    // and the static region is kept.
    if (isAnimatedSpriteAvailable && PokemonUIUtils.useAnimatedSprites()) {
      loadAnimatedTexture(textureProvider.getAnimatedOrStaticTextureRegion())
    } else {
      drawable = TextureRegionDrawable(textureProvider.getNonAnimatedTextureRegion())
    }
    // `showParticles` still has its default value here, so particles are created only at
    // construction; changing it later only pauses or resumes their update and drawing.
    if (key.isShiny && showParticles && GraphicsSettingsIO.loadSettingsFromJson().particleWeather) {
      particles = createParticle()
    }
  }

  private fun createParticle(): ParticleEffect {
    val shinyEffect: ParticleEffect = ParticleEffect(UIUtils.getAsset("assets/particles/explosion.p", ParticleEffect::class.java))
    shinyEffect.start()
    return shinyEffect
  }

  private val maxTextureSize: Int
    get() {
      // Only the first entry is read, since GL_MAX_TEXTURE_SIZE returns a single value.
      val buffer: IntBuffer = BufferUtils.newIntBuffer(16)
      Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, buffer)
      return buffer.get(0)
    }

  override fun act(delta: Float) {
    if (!isAnimatedSpriteAvailable) {
      if (textureProvider.hasTextureRegionDownloaded() && maxTextureSize >= textureProvider.getAnimatedOrStaticTextureRegion().regionWidth) {
        isAnimatedSpriteAvailable = true
        loadAnimatedTexture(textureProvider.getAnimatedOrStaticTextureRegion())
      } else {
        // Every path sets `drawable` to a TextureRegionDrawable, so this cast holds, and the
        // static region is refreshed while the download is pending.
        val frame = (drawable as TextureRegionDrawable)
        frame.region = textureProvider.getNonAnimatedTextureRegion()
      }
    } else if (::animation.isInitialized) {
      val frame = (drawable as TextureRegionDrawable)
      stateTime += delta
      frame.region = animation.getKeyFrame(stateTime, looping)
    }
    super.act(delta)
    updateParticlesIfShiny(delta)
  }

  private fun updateParticlesIfShiny(delta: Float) {
    particles?.takeIf { showParticles }?.update(delta)
  }

  override fun draw(batch: Batch, parentAlpha: Float) {
    drawParticlesIfShiny(batch)

    if (key.isAlpha) {
      val frameRegion = (drawable as TextureRegionDrawable).region
      val textureWidth = frameRegion.texture.width
      val textureHeight = frameRegion.texture.height
      val u = frameRegion.u
      val v = frameRegion.v
      val u2 = frameRegion.u2
      val v2 = frameRegion.v2

      // The outline shader gets the texture size and the current frame's UV bounds, so the outline
      // is computed inside that frame of the sheet; resetting to null restores the batch's default
      // shader.
      batch.shader = manager.outlineShader
      manager.applyUniforms(textureWidth, textureHeight)
      manager.applyUVBounds(u, v, u2, v2)

      super.draw(batch, parentAlpha)

      batch.shader = null
    } else {
      super.draw(batch, parentAlpha)
    }
  }

  private fun drawParticlesIfShiny(batch: Batch) {
    // Centred on the drawable's unscaled minimum size, not on the actor's scaled bounds.
    particles?.takeIf { showParticles }?.let { effect ->
      effect.setPosition(
        x + drawable.minWidth / 2,
        y + drawable.minHeight / 2
      )
      // Additive blending applies only to the particles; standard alpha blending is restored
      // before the sprite is drawn.
      batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE) // Additive for glow
      effect.draw(batch)
      batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA) // Reset
    }
  }

  private fun loadAnimatedTexture(region: TextureRegion) {
    val spriteStyle = key.spriteStyle
    if (spriteStyle == SpriteStyle.ANIMATION_GEN5) {
      region.texture.setFilter(
        Texture.TextureFilter.Nearest,
        Texture.TextureFilter.Nearest,
      )

      // Frames are treated as squares in a single row: a 640x64 sheet gives 10 frames 64 wide.
      val frameHeight = region.texture.height
      val totalFrames = region.texture.width / frameHeight
      val frameWidth = region.texture.width / totalFrames

      // Split animation
      val split: Array<Array<TextureRegion>> = region.split(frameWidth, frameHeight)
      val frames = arrayOfNulls<TextureRegion>(totalFrames)

      var index = 0
      // Only the first row of the split is used.
      for (i in 0..<1) {
        for (j in 0..<totalFrames) {
          frames[index++] = split[i][j]
        }
      }

      // Setup animation
      val frameDuration = if (frames.size > 50) 0.08f else 0.1f
      // Sheets with more than 50 frames play faster, at 0.08 s per frame.
      animation = Animation(frameDuration, *Arrays.copyOf(frames, frames.size))

      // Get the first frame for static use
      val firstFrame = animation.getKeyFrame(0f)
      drawable = TextureRegionDrawable(firstFrame)

      // Responsive sizing calculations
      val maxSize = 192f
      val maxSpriteScale = 4f
      val scaleBoost = 2f
      val frameSize = max(frameWidth, frameHeight).toFloat()

      // Calculate the *maximum allowed* scale based on frame size
      val maxScale = maxSize / frameSize

      // Final scale to use
      val finalScale = if (frameSize > maxSize / 2) {
        // Large frame → use max scale directly
        maxScale
      } else {
        // Small frame → scale up, but keep within max
        scaleBoost
          .coerceAtMost(maxScale)
          .coerceIn(1.2f, maxSpriteScale)
      }

      // Apply scaling and alignment
      align = Align.center
      // Scaling around the frame centre keeps the enlarged sprite centred on its position.
      setOrigin(frameWidth / 2f, frameHeight / 2f)
      setScale(finalScale)
    } else {
      // Split the animation sprite sheet
      val split: Array<Array<TextureRegion>> = region.split(
        region.regionWidth / frameData.totalFrames,
        region.regionHeight,
      )

      val frames = arrayOfNulls<TextureRegion>(frameData.totalFrames)
      var index = 0
      for (i in 0..<1) {
        for (j in 0..<frameData.totalFrames) {
          frames[index++] = split[i][j]
        }
      }

      animation = Animation(frameData.frameDuration, *Arrays.copyOf(frames, frames.size))

      val firstFrame = animation.getKeyFrame(0f)
      drawable = TextureRegionDrawable(firstFrame)

      setScaling(Scaling.stretch)
      setAlign(Align.center)
      // The image is sized to its preferred size, and stretch scaling fills those bounds.
      setSize(prefWidth, prefHeight)
    }
  }

  fun isGen5Sprite() = key.spriteStyle == SpriteStyle.ANIMATION_GEN5
}
