/*
 * Tests an item name against one value by prefix, suffix, substring, whole-string equality or
 * regular expression, optionally ignoring case. equals and hashCode compare the same three fields,
 * so equal rules hash alike.
 */
package com.jalvera.game.client.ui.dialogs.bag

import java.util.regex.Pattern

data class CategoryRule(
    val type: RuleType,
    val value: String,
    val ignoreCase: Boolean = true
) {
    /**
     * Checks if an itemName matches this rule.
     *
     * @param itemName The item name to check.
     *
     * @return The result of the check.
     */
    fun matches(itemName: String): Boolean {
        // Both sides are lowercased for the plain modes, for example value "Potion" with ENDS_WITH
        // matches "Super POTION".
        val textToMatch = if (ignoreCase) itemName.lowercase() else itemName
        val valueToMatch = if (ignoreCase) value.lowercase() else value

        return when (type) {
            RuleType.STARTS_WITH -> textToMatch.startsWith(valueToMatch)
            RuleType.ENDS_WITH -> textToMatch.endsWith(valueToMatch)
            RuleType.CONTAINS -> textToMatch.contains(valueToMatch)
            RuleType.EXACT_MATCH -> textToMatch == valueToMatch
            // The regex is compiled from the raw value on every call, and find matches anywhere,
            // so "ball$" matches "Poke Ball"; an invalid pattern yields false instead of throwing.
            RuleType.REGEX -> {
                try {
                    val flags = if (ignoreCase) Pattern.CASE_INSENSITIVE else 0
                    val pattern = Pattern.compile(value, flags)
                    pattern.matcher(itemName).find()
                } catch (_: Exception) {
                    false
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CategoryRule

        if (ignoreCase != other.ignoreCase) return false
        if (type != other.type) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ignoreCase.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }
}
