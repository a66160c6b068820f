package com.jalvera.game.client.ui.dialogs.bag

/**
 * Creates a listener that adds a newly created CategoryRule to the provided list and triggers a UI refresh.
 *
 * When invoked with a CategoryRule, the rule is appended to `rulesList` and `refreshCallback` is executed.
 *
 * @param rulesList Mutable list of category rules that the listener will append to when a rule is added.
 * @param refreshCallback Callback invoked after a rule has been added to allow the UI to update.
 */
internal class RulesListAddRuleCallback(
    private val rulesList: MutableList<CategoryRule>,
    private val refreshCallback: () -> Unit
) : (CategoryRule) -> Unit {
    /**
         * Adds the provided CategoryRule to the shared rules list and triggers the refresh callback.
         *
         * @param rule The rule that was created, to be added to the list.
         */
    override fun invoke(rule: CategoryRule) {
        // The list is shared with the caller, so the new rule is visible to later preview and
        // create actions.
        rulesList.add(rule)
        // The refresh runs after the add so the redrawn list already contains the new rule.
        refreshCallback()
    }
}
