/*
 * Fades out the given window when the button is pressed; the source is cast to TextButton only to
 * check its type.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalvera.game.client.ui.dialogs.PBOWindow

class ModuleInfoCloseListener(private val source: Actor, private val window: PBOWindow) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        source as TextButton
        window.fadeOut()
    }
}
