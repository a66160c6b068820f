package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton

/**
 * Resets every EV slider on the party dialog; clicks are ignored while an update is running so
 * values in flight stay untouched.
 */
class EvAssignResetSlidersListener(
    private val source: Actor,
    private val dialog: PartyPokemonDialog
) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        (source as VisImageButton)
        // Ignore the click while an update is still running
        if (dialog.updateActionRunning) return

        // Reset all the EV sliders
        dialog.slidersByStatType.forEach { (_, slider) -> slider.reset() }
    }
}
