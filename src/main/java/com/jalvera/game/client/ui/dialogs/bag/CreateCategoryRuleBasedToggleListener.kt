package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisRadioButton
import com.kotcrab.vis.ui.widget.VisTable
import kotlin.jvm.internal.Ref

/**
 * Handles the "Rule-based" radio button selection in the Create Category dialog.
 *
 * When selected, this listener:
 * - Makes the rule editor container visible.
 * - Refreshes the rules list within the rule editor container.
 *
 * @param source The actor that triggered the change (expected to be a VisRadioButton).
 * @param ruleBasedRadio The "Rule-based" VisRadioButton.
 * @param ruleEditorContainer The VisTable containing the rule editor.
 * @param dialog The BagDialog instance, needed for refreshing the rule list.
 * @param categoryPriority The IntRef for the priority field, needed for refreshing the rule list.
 * @param rulesList The MutableList of CategoryRules, needed for refreshing the rule list.
 */
class CreateCategoryRuleBasedToggleListener(
    private val source: Actor,
    private val ruleBasedRadio: VisRadioButton,
    private val ruleEditorContainer: VisTable,
    private val dialog: BagDialog,
    private val categoryPriority: Ref.IntRef,
    private val rulesList: MutableList<CategoryRule>
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = source as VisRadioButton
        // Radio buttons also fire a change when they become unchecked, so the state is checked
        // before acting.
        if (ruleBasedRadio.isChecked) {
            ruleEditorContainer.isVisible = true
            // The list is rebuilt each time the editor is shown, so rules added earlier appear.
            refreshRulesList(ruleEditorContainer, dialog, categoryPriority, rulesList)
        }
    }
}
