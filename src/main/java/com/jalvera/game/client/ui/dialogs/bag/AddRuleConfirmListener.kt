package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.game.client.ui.dialogs.PBOWindow

/**
 * Listener for the "Add" button in the "Add Rule" dialog.
 *
 * This listener validates the user input (rule value and type) and, if valid,
 * constructs a new [CategoryRule] and passes it to the [onRuleAdded] callback.
 * It then closes the dialog.
 */
class AddRuleConfirmListener(
    private val source: Actor,
    private val valueField: VisTextField,
    private val ruleTypeSelectBox: SelectBox<*>,
    private val ignoreCaseCheck: CheckBox,
    private val onRuleAdded: (CategoryRule) -> Unit,
    private val ruleDialog: PBOWindow
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = source as VisImageButton
        // The value is trimmed, so the rule stores text without surrounding spaces.
        val ruleValue = valueField.text?.trim()
        // Blank input does nothing and leaves the dialog open, without a notification.
        if (!ruleValue.isNullOrBlank()) {
            // The cast assumes the select box holds RuleType values; any other item type throws.
            val ruleType = ruleTypeSelectBox.selected as RuleType
            val ignoreCase = ignoreCaseCheck.isChecked
            val newRule =
                CategoryRule(
                    ruleType,
                    ruleValue,
                    ignoreCase
                )

            onRuleAdded.invoke(newRule)

            // The dialog closes only after the callback has run.
            ruleDialog.fadeOut()
        }
    }
}
