/*
 * Lists the text-matching rule kinds, each shown with a label from the bag locale bundle.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.jalvera.game.client.ui.dialogs.LocaleService
import java.util.Locale

enum class RuleType {
    STARTS_WITH,
    ENDS_WITH,
    CONTAINS,
    EXACT_MATCH,
    REGEX,
    ;

    /**
     * Locale.ENGLISH keeps the key stable, so EXACT_MATCH always becomes exact_match.
     */
    private val value = LocaleService.of("bag").get(name.lowercase(Locale.ENGLISH))

    override fun toString(): String = value
}
