/*
 * Forwards the spinner model's current integer to the supplied callback each time the priority
 * spinner changes, leaving what the priority means to the caller.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel
import com.kotcrab.vis.ui.widget.spinner.Spinner

class PrioritySpinnerListener(
    private val source: Actor,
    private val onPriorityChanged: (Int) -> Unit,
    private val priorityModel: IntSpinnerModel

) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val actorAsSpinner = source as Spinner
        // The value is read from the model, not the event, so the callback receives the value the
        // spinner already holds after the change.
        onPriorityChanged(priorityModel.value)
    }
}
