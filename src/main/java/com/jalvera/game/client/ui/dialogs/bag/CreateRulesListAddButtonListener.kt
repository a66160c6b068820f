package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Opens a nested "Add Rule" dialog and appends the resulting `CategoryRule` to the provided `rulesList` when the add-rule button is clicked.
 *
 * This listener expects the Actor that was used to register the listener to be a `TextButton`. On change it invokes
 * `dialog.showAddRuleDialog` to let the user create a rule; once a rule is added the provided
 * `refreshCallback` is invoked so the UI can refresh to show the new rule.
 *
 * @param source the actor that previously registered this listener; expected to be a `TextButton` representing the "add rule" control
 * @param dialog the active `BagDialog` that will display the nested add-rule dialog
 * @param addRuleButton the button instance passed to the nested add-rule dialog
 * @param rulesList mutable list of `CategoryRule` to which the newly created rule will be appended
 * @param refreshCallback callback invoked after a rule is added to allow the UI to refresh its rules display
 */
class CreateRulesListAddButtonListener(
    private val source: Actor,
    private val dialog: BagDialog,
    private val addRuleButton: TextButton,
    private val rulesList: MutableList<CategoryRule>,
    private val refreshCallback: () -> Unit
) : ChangeListener() {
    /**
     * Every change event opens another add-rule dialog; nothing here guards against opening a
     * second one.
     */
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        // The cast fails with ClassCastException if source is not a TextButton, even though the
        // result is unused.
        val button = source as TextButton

        // Show dialog for adding a new rule
        dialog.showAddRuleDialog(addRuleButton, RulesListAddRuleCallback(rulesList, refreshCallback))
    }
}
