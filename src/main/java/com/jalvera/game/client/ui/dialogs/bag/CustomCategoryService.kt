/*
 * Keeps the player's custom bag categories in memory, stores them as JSON in the libGDX
 * preferences and tracks which one is selected. A category is either manual, where item ids are
 * added and removed by hand, or rule-based, where applyRulesToItem and applyRulesToAllItems place
 * items by matching their readable names. Each mutating method checks its input, changes the
 * shared customCategories list, then calls saveCustomCategories so storage matches memory; loading
 * runs once, at construction. Item assignment keeps each id in at most one category, and the
 * selected category is re-pointed or cleared whenever its entry is replaced or deleted.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.Gdx
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jalvera.game.client.entity.player.bag.Item
import com.jalvera.game.client.injector.ClientModule
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CustomCategoryService
    @Inject
    constructor(
        private val gson: Gson,
    ) {
        // This must be declared above the init block: property initializers and init blocks run in
        // declaration order, so loading into a list not yet created would fail.
        private val customCategories = mutableListOf<CustomCategory>()
        // Points at an entry of customCategories; methods that swap an entry for a copy re-point
        // it here so the selection does not keep the outdated object.
        private var currentlySelectedCustomCategory: CustomCategory? = null

        // Reads stored categories through the custom deserializer.
        private val compatibleGson: Gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(CustomCategory::class.java, CustomCategoryDeserializer())
                .create()
        }

        // Loading at construction means callers of the singleton see stored categories without a
        // separate load step.
        init {
            loadCustomCategories()
        }

        // failureReason is set only on failure; category is set only by create, update and rename
        // calls that succeed.
        data class CustomCategoryResult(
            val success: Boolean,
            val failureReason: String? = null,
            val category: CustomCategory? = null,
        )

        fun createCategory(name: String): CustomCategoryResult {
            if (name.isBlank()) {
                return CustomCategoryResult(false, "category_name_empty")
            }

            /**
             * The comparison ignores case, so "Potions" is rejected when "potions" already exists.
             */
            if (customCategories.any { it.name.equals(name, ignoreCase = true) }) {
                return CustomCategoryResult(false, "category_name_exists")
            }

            val newCategory = CustomCategory.createEmpty(name.trim())
            customCategories.add(newCategory)
            saveCustomCategories()
            return CustomCategoryResult(true, category = newCategory)
        }

        fun createRuleBasedCategory(
            name: String,
            rules: List<CategoryRule>,
            priority: Int = 0,
        ): CustomCategoryResult {
            if (name.isBlank()) {
                return CustomCategoryResult(false, "category_name_empty")
            }

            if (customCategories.any { it.name.equals(name, ignoreCase = true) }) {
                return CustomCategoryResult(false, "category_name_exists")
            }

            // A rule-based category with no rules is refused here, and updateCategoryRules refuses
            // the same.
            if (rules.isEmpty()) {
                return CustomCategoryResult(false, "category_rules_empty")
            }

            val newCategory = CustomCategory.createRuleBased(name.trim(), rules, priority)
            customCategories.add(newCategory)
            saveCustomCategories()
            return CustomCategoryResult(true, category = newCategory)
        }

        fun deleteCategory(categoryId: String): CustomCategoryResult {
            val categoryToDelete = customCategories.find { it.id == categoryId }
            if (categoryToDelete == null) {
                return CustomCategoryResult(false, "category_not_found")
            }

            customCategories.remove(categoryToDelete)

            // Deleting the selected category clears the selection so it never points at a removed
            // entry.
            if (currentlySelectedCustomCategory?.id == categoryId) {
                currentlySelectedCustomCategory = null
            }

            saveCustomCategories()
            return CustomCategoryResult(true)
        }

        fun addItemToCategory(
            categoryId: String,
            itemId: Int,
        ): CustomCategoryResult {
            val category = customCategories.find { it.id == categoryId }
            if (category == null) {
                return CustomCategoryResult(false, "category_not_found")
            }

            if (category.isRuleBased) {
                return CustomCategoryResult(false, "cannot_manually_assign_to_rule_based_category")
            }

            if (category.itemIds.contains(itemId)) {
                return CustomCategoryResult(false, "item_already_in_category")
            }

            // An item belongs to at most one category.
            customCategories.forEach { otherCategory ->
                if (otherCategory.id != categoryId) {
                    // Rule-based categories lose the id too, so a manual assignment takes the item
                    // out of rule placement, and applyRulesToItem afterwards leaves it where it
                    // is.
                    otherCategory.itemIds.remove(itemId)
                }
            }

            category.itemIds.add(itemId)
            saveCustomCategories()
            return CustomCategoryResult(true)
        }

        fun removeItemFromCategory(
            categoryId: String,
            itemId: Int,
        ): CustomCategoryResult {
            val category = customCategories.find { it.id == categoryId }
            if (category == null) {
                return CustomCategoryResult(false, "category_not_found")
            }

            if (category.isRuleBased) {
                return CustomCategoryResult(false, "cannot_manually_remove_from_rule_based_category")
            }

            if (!category.itemIds.contains(itemId)) {
                return CustomCategoryResult(false, "item_not_in_category")
            }

            category.itemIds.remove(itemId)
            saveCustomCategories()
            return CustomCategoryResult(true)
        }

        fun removeItemFromAllCategories(itemId: Int) {
            var hasChanges = false
            customCategories.forEach { category ->
                if (category.itemIds.remove(itemId)) {
                    hasChanges = true
                }
            }
            if (hasChanges) {
                saveCustomCategories()
            }
        }

        // Returns the first match in list order; since assignment keeps each id in one category,
        // at most one should match.
        fun findCategoryForItem(itemId: Int): CustomCategory? =
            customCategories.find { it.itemIds.contains(itemId) }

        fun getAllCategories(sortByPriority: Boolean = false): List<CustomCategory> =
            if (sortByPriority) {
                // sortedByDescending is stable, so equal priorities keep list order; both branches
                // return a new list, but the category objects in it are the live ones.
                customCategories.sortedByDescending { it.priority }
            } else {
                customCategories.toList()
            }

        fun getCurrentlySelectedCategory(): CustomCategory? = currentlySelectedCustomCategory

        fun setCurrentlySelectedCategory(categoryId: String?) {
            currentlySelectedCustomCategory =
                if (categoryId != null) {
                    // An id that matches no category clears the selection rather than keeping the
                    // old one.
                    customCategories.find { it.id == categoryId }
                } else {
                    null
                }
        }

        fun hasCustomCategories(): Boolean = customCategories.isNotEmpty()

        fun applyRulesToAllItems(playerBagItems: List<Item>) {
            var hasChanges = false

            // Rule-based categories are rebuilt from scratch.
            customCategories.forEach { category ->
                if (category.isRuleBased && category.itemIds.isNotEmpty()) {
                    // Emptying rule-based categories first makes items that no longer match any
                    // rule drop out; the clearing itself counts as a change so it gets saved.
                    category.itemIds.clear()
                    hasChanges = true
                }
            }

            playerBagItems.forEach { item ->
                val assignedCategory = applyRulesToItem(item.id, item.readableName)
                if (assignedCategory != null) {
                    hasChanges = true
                }
            }

            if (hasChanges) {
                saveCustomCategories()
            }
        }

        // Does not save; a caller that uses it alone must persist the change. Null means either
        // the item stays in its manual category or no rule matched.
        fun applyRulesToItem(
            itemId: Int,
            itemName: String,
        ): CustomCategory? {
            val existingCategory = findCategoryForItem(itemId)
            if (existingCategory != null && !existingCategory.isRuleBased) {
                // Manually assigned items keep their category.
                return null
            }

            // Taking the item out of its current rule category first lets a rule change move it,
            // or leave it uncategorised when nothing matches.
            if (existingCategory != null && existingCategory.isRuleBased) {
                existingCategory.itemIds.remove(itemId)
            }

            // For an item whose name matches rule categories of priority 5 and 2, the priority 5
            // one wins; ties go to the earlier category in the list because the sort is stable.
            val highestPriorityCategory =
                customCategories
                    .filter { it.isRuleBased && it.matchesRules(itemName) }
                    .sortedByDescending { it.priority }
                    .firstOrNull()

            if (highestPriorityCategory != null) {
                highestPriorityCategory.itemIds.add(itemId)
                return highestPriorityCategory
            }

            return null
        }

        fun updateCategoryRules(
            categoryId: String,
            newRules: List<CategoryRule>,
            newPriority: Int? = null,
        ): CustomCategoryResult {
            val category = customCategories.find { it.id == categoryId }
            if (category == null) {
                return CustomCategoryResult(false, "category_not_found")
            }

            if (!category.isRuleBased) {
                return CustomCategoryResult(false, "category_not_rule_based")
            }

            if (newRules.isEmpty()) {
                return CustomCategoryResult(false, "category_rules_empty")
            }

            // The copy keeps the id, so lookups and the selection still resolve; membership is
            // recomputed only when the apply methods run.
            val updatedCategory =
                category.copy(
                    rules = newRules,
                    priority = newPriority ?: category.priority,
                )

            // The category was just found in this list, so the index is valid.
            val categoryIndex = customCategories.indexOf(category)
            customCategories[categoryIndex] = updatedCategory

            if (currentlySelectedCustomCategory?.id == categoryId) {
                currentlySelectedCustomCategory = updatedCategory
            }

            saveCustomCategories()
            return CustomCategoryResult(true, category = updatedCategory)
        }

        fun updateCategoryPriority(
            categoryId: String,
            newPriority: Int,
        ): CustomCategoryResult {
            val category = customCategories.find { it.id == categoryId }
            if (category == null) {
                return CustomCategoryResult(false, "category_not_found")
            }

            // Works on manual and rule-based categories alike.
            val updatedCategory = category.copy(priority = newPriority)

            val categoryIndex = customCategories.indexOf(category)
            customCategories[categoryIndex] = updatedCategory

            if (currentlySelectedCustomCategory?.id == categoryId) {
                currentlySelectedCustomCategory = updatedCategory
            }

            saveCustomCategories()
            return CustomCategoryResult(true, category = updatedCategory)
        }

        fun renameCategory(
            categoryId: String,
            newName: String,
        ): CustomCategoryResult {
            if (newName.isBlank()) {
                return CustomCategoryResult(false, "category_name_empty")
            }

            val category = customCategories.find { it.id == categoryId }
            if (category == null) {
                return CustomCategoryResult(false, "category_not_found")
            }

            // The category itself is excluded, so a case-only rename such as "potions" to
            // "Potions" is allowed.
            if (customCategories.any {
                    it.id != categoryId &&
                        it.name.equals(newName, ignoreCase = true)
                }
            ) {
                return CustomCategoryResult(false, "category_name_exists")
            }

            val updatedCategory = category.copy(name = newName.trim())

            val categoryIndex = customCategories.indexOf(category)
            customCategories[categoryIndex] = updatedCategory

            if (currentlySelectedCustomCategory?.id == categoryId) {
                currentlySelectedCustomCategory = updatedCategory
            }

            saveCustomCategories()
            return CustomCategoryResult(true, category = updatedCategory)
        }

        // Ids of the items that match every given rule.
        fun previewRuleMatches(
            rules: List<CategoryRule>,
            playerBagItems: List<Item>,
        ): List<Int> {
            // rules.all on an empty list is true for every item, so without this return an empty
            // rule set would preview the whole bag.
            if (rules.isEmpty()) return emptyList()

            // Only reads; nothing is assigned or saved, unlike applyRulesToAllItems.
            return playerBagItems
                .filter { item ->
                    rules.all { rule -> rule.matches(item.readableName) }
                }.map { it.id }
        }

        private fun loadCustomCategories() {
            try {
                val preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
                // A missing key returns the null default, so on first run the list simply stays
                // empty.
                val categoriesJson = preferences.getString(CUSTOM_CATEGORIES_KEY, null)

                if (categoriesJson != null) {
                    val type =
                        object : TypeToken<CustomCategoryPersistence>() {}.type

                    // Reading uses the lazily built Gson with the custom deserializer, while
                    // saving writes with the injected gson.
                    val persistence: CustomCategoryPersistence =
                        compatibleGson.fromJson(categoriesJson, type)

                    customCategories.clear()
                    customCategories.addAll(persistence.categories)
                }
            } catch (e: Exception) {
                Gdx.app.error("PokemonBlazeOnline", "Failed to load custom categories")
                ClientModule
                    .getNetworkService()
                    .sendTcp(ClientModule.getMessageFactory().getExceptionMessage(e))
                // On any failure the list is emptied instead of keeping a partial load, and the
                // exception is sent over TCP.
                customCategories.clear()
            }
        }

        private fun saveCustomCategories() {
            try {
                val preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
                // A snapshot of the list is serialised, so later edits to customCategories do not
                // touch this persistence object.
                val persistence = CustomCategoryPersistence(customCategories.toList())
                val categoriesJson = gson.toJson(persistence)
                preferences.putString(CUSTOM_CATEGORIES_KEY, categoriesJson)
                // Without flush the value stays only in the in-memory preferences and is lost on
                // exit.
                preferences.flush()
            } catch (e: Exception) {
                Gdx.app.error("PokemonBlazeOnline", "Failed to save custom categories")
                ClientModule
                    .getNetworkService()
                    .sendTcp(ClientModule.getMessageFactory().getExceptionMessage(e))
            }
        }

        companion object {
            /**
             * Preference key that both load and save use; changing it leaves previously stored
             * categories unread.
             */
            private const val CUSTOM_CATEGORIES_KEY = "custom_bag_categories"
        }
    }
