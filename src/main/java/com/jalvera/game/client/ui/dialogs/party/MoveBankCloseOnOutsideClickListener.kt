package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener

/**
 * Fades the move bank window out on a touch outside its bounds, unless closing is disabled.
 */
internal class MoveBankCloseOnOutsideClickListener(private val window: PartyPokemonDialog.MoveBankWindow) :
    InputListener() {
    override fun touchDown(
        event: InputEvent,
        x: Float,
        y: Float,
        pointer: Int,
        button: Int
    ): Boolean {
        // If we disabled closing, return
        if (!window.isCanClose) return false
        // Close only when the tap lands outside the window area
        if (x < 0 || x > window.width || y < 0 || y > window.height) {
            window.fadeOut()
            // Cancelling stops the touch from reaching actors behind the window.
            event.cancel()
            return true
        }
        return false
    }

}
