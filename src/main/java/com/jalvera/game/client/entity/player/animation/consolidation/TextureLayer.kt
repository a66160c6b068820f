package com.jalvera.game.client.entity.player.animation.consolidation

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture

/**
 * Represents a texture layer to be consolidated.
 */
data class TextureLayer(
    val texture: Texture,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
    val tintColor: Color? = null
)
