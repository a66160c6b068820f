package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

/**
 * Performs a live preview of the current rules against the player's bag and displays a notification with match results.
 *
 * When triggered, runs `previewRuleMatches` with the current rules list and the player's items,
 * then shows either a localized message with the number of matching items or a localized "no items match rules" message.
 *
 * @param source The actor that should be a `TextButton` for the preview button in the rules UI.
 * @param rulesList The mutable list of category rules to preview; the function does nothing if the list is empty.
 * @param dialog The BagDialog that owns the preview action (provides services, player bag, and notification sink).
 */
class CreateRulesListPreviewListener(
    private val source: Actor,
    private val rulesList: MutableList<CategoryRule>,
    private val dialog: BagDialog
) : ChangeListener() {
    override fun changed(
        event: ChangeEvent,
        actor: Actor
    ) {
        // The cast throws if source is not a TextButton, before any preview runs.
        val button = source as TextButton

        // Live preview logic
        if (rulesList.isNotEmpty()) {
            val matches =
                dialog.customCategoryService.previewRuleMatches(
                    rulesList,
                    dialog.ourPlayer.bag.items
                )
            val msg =
                if (matches.isNotEmpty()) {
                    // The match count is passed as a string argument to the localized message.
                    BagDialog.localeService.get("rules_would_match", "${matches.size}")
                } else {
                    BagDialog.localeService.get("no_items_match_rules")
                }

            dialog.notificationService.showNotification(msg)
        }
    }
}
