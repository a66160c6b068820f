package com.jalvera.game.client.entity

import com.badlogic.gdx.graphics.OrthographicCamera

/**
 * Is positionable on the hud
 */
interface HUDPositionable {
    /** Update the position of anything which is on top of client entity hud element  */
    fun positionHUDElements(gameCamera: OrthographicCamera)

    /** Zoom has changed as update anything else display wise!!  */
    fun zoomChanged(camera: OrthographicCamera)
}
