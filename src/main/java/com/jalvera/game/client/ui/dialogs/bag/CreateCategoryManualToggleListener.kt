package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisRadioButton
import com.kotcrab.vis.ui.widget.VisTable

/**
 * Listener for the "manual assignment" radio button.
 *
 * When checked, this listener hides the rule-based assignment editor container.
 *
 * @param source The actor that triggered the event.
 * @param manualRadio The radio button itself, used for checking the state.
 * @param ruleEditorContainer The UI container for the rule editor, which will be hidden.
 */
class CreateCategoryManualToggleListener(
    private val source: Actor,
    private val manualRadio: VisRadioButton,
    private val ruleEditorContainer: VisTable
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = source as VisRadioButton
        // Only the checked state hides the editor; unchecking this radio leaves visibility to the
        // rule-based listener.
        if (manualRadio.isChecked) {
            ruleEditorContainer.isVisible = false
        }
    }
}
