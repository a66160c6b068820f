/*
 * Wraps the whole custom category list as one saved value whose equality compares the lists.
 */
package com.jalvera.game.client.ui.dialogs.bag

/**
 * Serializable container for the list of custom categories.
 */
data class CustomCategoryPersistence(val categories: List<CustomCategory>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CustomCategoryPersistence
        return categories == other.categories
    }

    /**
     * Equal lists always have equal sizes, so this agrees with equals.
     */
    override fun hashCode(): Int = categories.size
}
