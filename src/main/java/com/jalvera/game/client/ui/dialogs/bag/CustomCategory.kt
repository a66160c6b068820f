package com.jalvera.game.client.ui.dialogs.bag

import kotlin.random.Random

/**
 * Represents a user-defined custom category for organizing items in the bag.
 *
 * Supports two modes:
 * - Manual mode: Items are manually added to the category
 * - Rule-based mode: Items are automatically matched based on configurable rules
 *
 * @property id Unique identifier for the category
 * @property name Display name of the category
 * @property itemIds Set of item IDs manually assigned to this category (used in manual mode)
 * @property iconName Icon identifier for display (local asset name, e.g., "bag_misc")
 * @property isRuleBased If true, items are matched dynamically by rules instead of manual assignment
 * @property rules List of rules used to automatically classify items (used in rule-based mode)
 * @property priority Priority of the category
 */
data class CustomCategory(
    val id: String,
    val name: String,
    val itemIds: MutableSet<Int>,
    val iconName: String,
    val isRuleBased: Boolean = false,
    val rules: List<CategoryRule> = emptyList(),
    val priority: Int = 0
) {
    /**
     * The factories below always give new categories the misc icon and an empty item set.
     */
    companion object {
        const val DEFAULT_ICON = "bag_misc"

        /**
         * Creates an empty manual category.
         *
         * @param name Category name
         * @param priority Category priority
         *
         * @return A new empty category
         */
        fun createEmpty(name: String, priority: Int = 0) = CustomCategory(
            id = generateId(),
            name = name,
            itemIds = mutableSetOf(),
            iconName = DEFAULT_ICON,
            priority = priority
        )

        /**
         * Creates a new rule-based category.
         *
         * @param name Category name
         * @param rules List of rules to apply
         * @param priority Category priority
         *
         * @return A new rule-based category
         */
        fun createRuleBased(name: String, rules: List<CategoryRule>, priority: Int = 0) = CustomCategory(
            id = generateId(),
            name = name,
            itemIds = mutableSetOf(),
            iconName = DEFAULT_ICON,
            isRuleBased = true,
            rules = rules,
            priority = priority
        )

        private fun generateId(): String {
            // The id is the current time in milliseconds plus a random 0 to 999 suffix, e.g.
            // "custom_1700000000000_42"; two categories made in the same millisecond can still
            // share an id.
            return "custom_${System.currentTimeMillis()}_${Random.nextInt(1000)}"
        }
    }

    /**
     * Returns a string representation of the category for display.
     * Shows the name and, for rule-based categories, the priority if it is not zero.
     */
    override fun toString(): String {
        // The priority shows only for rule-based categories with a non-zero priority, e.g.
        // "Berries [P:2]"; manual ones always show the plain name.
        return if (isRuleBased && priority != 0) {
            "$name [P:$priority]"
        } else {
            name
        }
    }

    /**
     * Checks if an itemName matches the category's rules.
     *
     * Returns false if not a rule-based category or if no rules are defined.
     *
     * @param itemName The itemName to check
     *
     * @return true if the item matches all rules, false otherwise
     */
    fun matchesRules(itemName: String): Boolean {
        // A rule-based category with no rules matches nothing, rather than everything as all() on
        // an empty list would.
        if (!isRuleBased || rules.isEmpty()) {
            return false
        }
        // Rules are combined with AND, so an item matches only when every rule accepts its name.
        return rules.all { rule -> rule.matches(itemName) }
    }

    /**
     * Equality compares every field, id included, so two categories with the same name and rules
     * but different ids are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CustomCategory

        if (isRuleBased != other.isRuleBased) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (itemIds != other.itemIds) return false
        if (iconName != other.iconName) return false
        if (rules != other.rules) return false

        return priority == other.priority
    }

    override fun hashCode(): Int {
        var result = isRuleBased.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + itemIds.hashCode()
        result = 31 * result + iconName.hashCode()
        result = 31 * result + rules.hashCode()
        result = 31 * result + priority
        return result
    }
}
