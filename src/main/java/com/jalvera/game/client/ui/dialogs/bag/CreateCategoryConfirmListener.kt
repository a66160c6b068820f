package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisRadioButton
import com.kotcrab.vis.ui.widget.VisTextField
import com.kotcrab.vis.ui.widget.VisWindow
import kotlin.jvm.internal.Ref

/**
 * Listener for the "Create" button in the Create Category dialog.
 *
 * This listener handles the validation and creation of a new custom category.
 * - Validates that the name is not blank.
 * - Differentiates between a manual and rule-based category.
 * - For rule-based categories, ensures at least one rule has been added.
 * - Calls the appropriate method on the dialog's custom category service to create the category.
 * - On success, closes the dialog, selects the new category, applies rules to items, and refreshes the UI.
 * - On failure, displays an error notification.
 *
 * @param source The actor that triggered the event.
 * @param nameField The text field containing the category name.
 * @param ruleBasedRadio The radio button indicating if it's a rule-based category.
 * @param rulesList The list of [CategoryRule]s for the new category.
 * @param dialog The parent [BagDialog], for access to services and UI state.
 * @param categoryPriority An [Ref.IntRef] holding the priority value from the UI.
 * @param createDialog The dialog window to be closed upon successful creation.
 */
class CreateCategoryConfirmListener(
    private val source: Actor,
    private val nameField: VisTextField,
    private val ruleBasedRadio: VisRadioButton,
    private val rulesList: MutableList<CategoryRule>,
    private val dialog: BagDialog,
    private val categoryPriority: Ref.IntRef,
    private val createDialog: VisWindow
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        val button = source as VisImageButton
        val categoryName = nameField.text?.trim()
        // A blank name does nothing and shows no message.
        if (!categoryName.isNullOrBlank()) {
            val result =
                if (ruleBasedRadio.isChecked) {
                    // Returning here keeps the dialog open so the user can add a rule first.
                    if (rulesList.isEmpty()) {
                        dialog.notificationService.showNotification(
                            BagDialog.localeService.get("rule_based_categories_need_rules")
                        )
                        return
                    }
                    // The priority is read from the shared IntRef at click time, so the latest
                    // edited value is used.
                    dialog.customCategoryService.createRuleBasedCategory(
                        categoryName,
                        rulesList,
                        categoryPriority.element
                    )
                } else {
                    dialog.customCategoryService.createCategory(categoryName)
                }
            if (result.success) {
                createDialog.fadeOut()
                dialog.additionalPopup = null
                // A null category id is passed through when the result carries no category.
                dialog.customCategoryService.setCurrentlySelectedCategory(result.category?.id)
                // Rules are applied to the whole bag after creation so a new rule-based category
                // fills at once.
                dialog.customCategoryService.applyRulesToAllItems(dialog.ourPlayer.bag.items)
                // Refreshing comes last so the view shows the selection and rule results.
                dialog.refreshCurrentView()
            } else {
                dialog.notificationService.showNotification(
                    BagDialog.localeService.get(result.failureReason ?: "unknown_error")
                )
            }
        }
    }
}
