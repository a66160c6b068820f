package com.jalvera.game.client.ui.widget.hud

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.jalvera.game.client.entity.player.animation.Animation

/**
 * HUDWidget is a widget that is similar to an object that is drawn on the field.
 * For example the healthbar underneath pokemons heads or the name over the player head.
 */
interface HUDWidget {

    /**
     * Releases the widget's actors and resources; call once the entity leaves the field.
     */
    fun dispose()

    /**
     * Moves the widget to follow the entity on screen each frame.
     */
    fun position(gameCamera: OrthographicCamera, position: Vector2, animation: Animation)

    /**
     * Called when the camera zoom changes so screen offsets can be recomputed.
     */
    fun zoomChanged(camera: OrthographicCamera)
}
