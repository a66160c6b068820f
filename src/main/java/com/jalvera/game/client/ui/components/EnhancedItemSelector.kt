/*
 * Snapshots the player's sorted bag and shows the matching items as buttons in a four-column grid,
 * filtered by a search field and a category dropdown. Clicking a button stores the item as the
 * selection, tints its button and presets the quantity to 1. Edits to the quantity field or any
 * additional field call updateConfirmButtonState, which enables or disables the confirm button.
 * Confirm re-checks the quantity and every additional field, then passes the item, the quantity
 * and a map of typed extra values to onItemSelected. The init block must create every widget
 * before setupListeners, buildLayout and refreshItemList run, because those methods read the
 * widget fields.
 */
package com.jalvera.game.client.ui.components

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.util.Validators
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.kotcrab.vis.ui.widget.VisValidatableTextField
import com.jalvera.common.data.ItemType
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.bag.Item
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.bag.CustomCategory
import com.jalvera.game.client.ui.dialogs.bag.CustomCategoryService
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel
import java.util.Locale

/**
 * Enhanced item selector component with search, filtering, and quantity selection.
 */
class EnhancedItemSelector(
    ourPlayer: OurPlayer,
    private val onItemSelected: (Item, Int, Map<String, Any>) -> Unit,
    private val customCategoryService: CustomCategoryService,
    private val maxQuantityOverride: Int? = null,
    private val additionalFields: List<AdditionalField> = emptyList()
) : VisTable() {

    // Filtering and selection state
    private var selectedItem: Item? = null
    /**
     * Remembered so that selectItem can reset the previous button's tint to white when another
     * item is chosen.
     */
    private var selectedItemButton: VisImageButton? = null

    // UI Components
    private val searchField: VisTextField
    private val categorySelectBox: SelectBox<CategoryOption>
    private val itemGridGroup: RectangularGridGroup
    private val itemScrollPane: ScrollPane
    private val selectedItemLabel: VisLabel
    private val quantityField: VisValidatableTextField
    private val confirmButton: TextButton
    /**
     * Keyed by AdditionalField.key and filled in buildLayout; the confirm listener and
     * updateConfirmButtonState look inputs up here, and both skip a field whose key has no entry.
     */
    private val additionalFieldInputs = mutableMapOf<String, VisValidatableTextField>()
    /**
     * Cleared and refilled by refreshItemList in the same order as the buttons it adds to the
     * grid.
     */
    private val itemButtons = mutableListOf<Pair<Item, VisImageButton>>()

    // Data (bag is sorted before taking the snapshot)
    private val allItems = ourPlayer.bag.run {
        // sort runs on the bag itself, so the bag stays sorted after construction; toList then
        // copies the current items, so later changes to the bag's list do not show up in this
        // selector.
        sort()
        items.toList()
    }

    /**
     * Describes one extra labelled input row shown between quantity and confirm. Its value is sent
     * to the callback under key. For INTEGER fields, validator runs only after the text passes the
     * integer check.
     */
    data class AdditionalField(
        val key: String,
        val label: String,
        val type: FieldType,
        val defaultValue: String = "",
        val fieldWidth: Float = 200f,
        val labelColor: com.badlogic.gdx.graphics.Color = com.badlogic.gdx.graphics.Color.WHITE,
        val validator: ((String) -> Boolean)? = null
    )

    /**
     * Chooses both the validation and the conversion: INTEGER values reach the callback as Int (0
     * if the text doesn't parse), STRING values as the raw text.
     */
    enum class FieldType {
        INTEGER, STRING
    }

    companion object {
        private val integerValidator = Validators.INTEGERS
    }

    /**
     * Category option for the dropdown
     */
    private sealed class CategoryOption {
        /**
         * Matches every item, whatever its type or custom category.
         */
        object All : CategoryOption() {
            override fun toString() = LocaleService.COMMON.get("all_items")
        }

        /**
         * count covers only items of this type that no custom category claims, so an item is
         * listed under its custom category or under its type but never both; with three items of
         * one type, one of them in a custom category, this shows that type with (2).
         */
        data class Standard(val itemType: ItemType, val count: Int) : CategoryOption() {
            override fun toString() = "${itemType.type} ($count)"
        }

        /**
         * count is the number of snapshot items whose id is in the category's itemIds.
         */
        data class Custom(val category: CustomCategory, val count: Int) : CategoryOption() {
            override fun toString() = "${category.name} ($count)"
        }
    }

    /**
     * Runs after the allItems initializer above, so the snapshot is taken before the custom
     * category rules are applied to the bag's items.
     */
    init {
        // Apply custom category rules to the bag items
        ourPlayer.bag.items.let { items ->
            customCategoryService.applyRulesToAllItems(items)
        }

        // Initialize UI components
        searchField = V2UI.TextFieldBuilder().apply {
            text = ""
            messageText = LocaleService.COMMON.get("search")
            fontSize = 14
        }.build()

        // Must exist before setupCategories, which fills its items.
        categorySelectBox = V2UI.SelectBoxBuilder<CategoryOption>().apply {
            fontColor = Color.WHITE
            listFontColor = Color.WHITE
            selectedFontColor = Color.GREEN
            fontSize = 14
        }.build()

        // Initialize category options
        setupCategories()

        // Item grid for displaying items
        itemGridGroup = RectangularGridGroup(
            90,
            90,
            4 // 4 columns
        )

        itemScrollPane = V2UI.getScrollPane(itemGridGroup)

        // Selected item display
        selectedItemLabel = LocaleService.COMMON.get("no_item_selected").toPBOLabel(font = "assets/ui/font/toxigenesis.ttf", size = 14, color = DialogColors.WARNING)

        // Quantity input
        quantityField = VisValidatableTextField("", V2UI.DEFAULT_TEXT_FIELD_STYLE).apply {
            // Rejects input in this order: text that fails the integer validator, text that
            // doesn't parse to Int (for example, too large), zero or negative values, then values
            // above the allowed maximum.
            addValidator { input: String ->
                val isValidInput = integerValidator.validateInput(input)
                if (!isValidInput) {
                    return@addValidator false
                }

                val inputValue = input.toIntOrNull() ?: return@addValidator false

                // Must be positive quantities only
                if (inputValue <= 0) {
                    return@addValidator false
                }

                // The maximum is read when validation runs. With override 10 and a stack of 25 it
                // is 10; with override 50 it is 25; with no override it is 25; with no selection
                // it is 0, so every quantity fails.
                val max = maxQuantityOverride?.coerceAtMost(selectedItem?.quantity ?: 0) ?: (selectedItem?.quantity ?: 0)
                inputValue <= max
            }
        }

        // Confirm button
        confirmButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("confirm")
            fontSize = 12
            fontColor = Color.WHITE
        }.build().apply {
            // Stays disabled until a selection and valid inputs let updateConfirmButtonState
            // enable it.
            isDisabled = true // Start disabled
        }

        // Listeners come before refreshItemList so the first grid's buttons and the field
        // listeners are wired the same way as later ones.
        setupListeners()
        buildLayout()
        refreshItemList()
    }

    /**
     * Puts All first, then standard types and custom categories with non-zero counts. Counts come
     * from the snapshot, so they are not recomputed when the search text changes.
     */
    private fun setupCategories() {
        val options = mutableListOf<CategoryOption>()

        // Add "All Items" option
        options.add(CategoryOption.All)

        // Add standard categories
        ItemType.entries.forEach { itemType ->
            val count = allItems.count { item ->
                item.type == itemType && customCategoryService.findCategoryForItem(item.id) == null
            }
            if (count > 0) { // Only show categories that have items
                options.add(CategoryOption.Standard(itemType, count))
            }
        }

        // Add custom categories
        customCategoryService.getAllCategories().forEach { category ->
            val count = allItems.count { item -> item.id in category.itemIds }
            if (count > 0) { // Only show categories that have items
                options.add(CategoryOption.Custom(category, count))
            }
        }

        categorySelectBox.items = Array(options.toTypedArray())
    }

    private fun setupListeners() {
        // Search functionality
        searchField.setTextFieldListener { _, _ -> refreshItemList() }

        // Real-time validation feedback
        quantityField.setTextFieldListener { _, _ ->
            updateConfirmButtonState()
        }

        // Category selection
        categorySelectBox.addListener(object : ChangeListener() {
            // Rebuilds the grid only; selectedItem is kept even if its button is no longer shown
            // under the new category.
            override fun changed(ev: ChangeEvent, actor: Actor) {
                refreshItemList()
            }
        })

        // Confirmation button
        confirmButton.addListener(object : ChangeListener() {
            override fun changed(ev: ChangeEvent, actor: Actor) {
                // Nothing happens without a selection; the checks below repeat the validator so a
                // click never reaches the callback with bad input.
                selectedItem?.let { item ->
                    // Handle quantity field
                    if (quantityField.isInputValid) {
                        // return leaves changed entirely, skipping the callback.
                        val quantity = quantityField.text.toIntOrNull() ?: return
                        // Compared with the full stack size; any lower override has already been
                        // enforced by the field's validator.
                        if (quantity > 0 && quantity <= item.quantity) {
                            // All validations passed - collect additional fields data
                            val additionalData = mutableMapOf<String, Any>()

                            // Validate all additional fields
                            var allFieldsValid = true
                            // A missing input is skipped. An invalid one marks the whole form
                            // invalid, yet the loop still visits the remaining fields.
                            additionalFields.forEach { field ->
                                val input = additionalFieldInputs[field.key] ?: return@forEach

                                if (!input.isInputValid) {
                                    allFieldsValid = false
                                    return@forEach
                                }

                                // Store the typed value
                                additionalData[field.key] = when (field.type) {
                                    // Falls back to 0 only if text that passed validation still
                                    // fails to parse.
                                    FieldType.INTEGER -> input.text.toIntOrNull() ?: 0
                                    FieldType.STRING -> input.text
                                }
                            }

                            // Only callback if all fields are valid
                            if (allFieldsValid) {
                                // The map holds one entry per additional field that has an input,
                                // already converted by type.
                                onItemSelected.invoke(item, quantity, additionalData)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Rows from top to bottom: search, category, item grid, selected item name, quantity, each
     * additional field, confirm. Label columns are 80 wide, and most inputs are 200.
     */
    private fun buildLayout() {
        // Search row
        val searchRow = VisTable()
        searchRow.add(UIUtils.getLabel(LocaleService.COMMON.get("search") + ":", FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12), Color.WHITE)).width(80f).padRight(5f)
        searchRow.add(searchField).width(200f)

        // Category row
        val categoryRow = VisTable()
        categoryRow.add(UIUtils.getLabel(LocaleService.COMMON.get("category") + ":", FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12), Color.WHITE)).padRight(5f).width(80f)
        categoryRow.add(categorySelectBox).width(200f)

        // Main layout
        add(searchRow).padBottom(5f).row()
        // Each row call starts a new table row, so every section stacks in a single column.
        add(categoryRow).padBottom(10f).row()

        // Item grid in scrollpane
        add(itemScrollPane).width(390f).height(280f).padBottom(10f).row()

        // Selected item display (centered)
        val selectedItemRow = VisTable()
        selectedItemRow.add(selectedItemLabel).expandX()
        add(selectedItemRow).padBottom(10f).row()

        // Quantity row
        val quantityRow = VisTable()
        quantityRow.add(
            LocaleService.COMMON.get("quantity").plus(":").toPBOLabel(
                font = "assets/ui/font/Tauri-Regular.ttf",
                size = 12
            )
        ).padRight(5f).width(80f)
        quantityRow.add(quantityField).width(200f)

        add(quantityRow).padBottom(10f).row()

        // Add additional fields between quantity and confirm button
        additionalFields.forEach { field ->
            val fieldRow = VisTable()

            // Create validated input field based on type
            val fieldInput = VisValidatableTextField(field.defaultValue, V2UI.DEFAULT_TEXT_FIELD_STYLE).apply {
                // Both types re-run updateConfirmButtonState on every edit, so the button reflects
                // additional fields as the user types.
                when (field.type) {
                    FieldType.INTEGER -> {
                        // Add validators for integer fields
                        addValidator { input: String ->
                            val basicIntegerValidation = integerValidator.validateInput(input)
                            // The field's own validator is asked only after the integer check
                            // passes; without one, any integer text is accepted.
                            if (!basicIntegerValidation) false else {
                                // Apply custom field validator if provided
                                field.validator?.invoke(input) ?: true
                            }
                        }

                        // Add real-time validation feedback
                        setTextFieldListener { _, _ ->
                            updateConfirmButtonState()
                        }
                    }
                    // With no validator, any text passes, including an empty one.
                    FieldType.STRING -> {
                        // Apply custom field validator if provided
                        addValidator { input: String ->
                            field.validator?.invoke(input) ?: true
                        }

                        // Add real-time validation feedback
                        setTextFieldListener { _, _ ->
                            updateConfirmButtonState()
                        }
                    }
                }
            }

            // Store the validated input for later access
            additionalFieldInputs[field.key] = fieldInput

            // Uses the field's labelColor, unlike the fixed white labels in the other rows.
            fieldRow.add(UIUtils.getLabel(field.label + ":", FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12), field.labelColor)).padRight(5f).width(80f)

            fieldRow.add(fieldInput).width(field.fieldWidth)

            add(fieldRow).padBottom(10f).row()
        }

        // Added last, so it sits below every additional field.
        add(confirmButton)
    }

    /**
     * Called at startup, on every search keystroke and on every category change. It throws away
     * all buttons and builds new ones from the snapshot.
     */
    private fun refreshItemList() {
        // Clear existing items
        itemGridGroup.clearChildren()
        itemButtons.clear()

        // Filter items based on search and category
        val searchText = searchField.text.lowercase(Locale.getDefault())
        val selectedCategory = categorySelectBox.selected

        // Search is a case-insensitive substring test on readableName using the default locale;
        // typing "pot" keeps "Health Potion". Empty text keeps everything that passes the category
        // test.
        val filteredItems = allItems.filter { item ->
            // Search filter
            val matchesSearch = searchText.isEmpty() || item.readableName.lowercase(Locale.getDefault()).contains(searchText)

            // Category filter
            val matchesCategory = when (selectedCategory) {
                is CategoryOption.All -> true
                is CategoryOption.Standard -> item.type == selectedCategory.itemType &&
                    customCategoryService.findCategoryForItem(item.id) == null
                is CategoryOption.Custom -> item.id in selectedCategory.category.itemIds
            }

            matchesSearch && matchesCategory
        }

        // A single placeholder label takes the grid's place when nothing matches.
        if (filteredItems.isEmpty()) {
            val emptyTable = VisTable()
            val emptyLabel = LocaleService.COMMON.get("no_items_found").toPBOLabel(font = "assets/ui/font/Dosis-Bold.ttf", size = 12, color = Color.GRAY)
            emptyTable.add(emptyLabel).pad(20f)
            itemGridGroup.addActor(emptyTable)
        } else {
            // Every button is new, so after a refresh selectedItemButton points to a button that
            // is no longer in the grid.
            filteredItems.forEach { item ->
                val itemButton = createItemButton(item)
                itemButtons.add(item to itemButton)
                itemGridGroup.addActor(itemButton)
            }
        }
    }

    /**
     * Layers the item icon under a bottom-aligned name and quantity overlay inside a 90 by 90
     * stack, then wires a click to selectItem.
     */
    private fun createItemButton(item: Item): VisImageButton {
        val borderColor = Color.SKY
        val button = UIUtils.getTintedButton(borderColor, false)

        // Create stack to layer icon and text
        val stack = Stack()

        // Item icon in bottom layer
        val iconTable = VisTable()
        val icon = VisImage(ItemUIUtils.getItemIcon(item.id))
        iconTable.add(Container(icon)).expand().fill()
        stack.add(iconTable)

        // Text overlay in top layer - positioned at bottom
        val textOverlay = VisTable()
        textOverlay.bottom()

        // Text container
        val textTable = VisTable()

        // Item name label
        val nameLabel = item.readableName.toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", size = 10, color = Color.WHITE)
        nameLabel.setEllipsis(true) // Enable ellipsis for long text
        nameLabel.setAlignment(Align.center)
        // A width of 88 inside the 90-wide stack leaves one pixel on each side, so long names are
        // cut with an ellipsis rather than overflowing.
        textTable.add(nameLabel).width(88f).padTop(1f).row() // Leave 2px margin

        // Quantity label
        val quantityLabel = "x${item.quantity}".toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", size = 10, color = Color.YELLOW)
        textTable.add(quantityLabel).padBottom(1f)

        textOverlay.add(textTable).bottom().expandX()
        stack.add(textOverlay)

        // The 90 by 90 stack matches the 90 by 90 cell size given to the grid.
        button.add(stack).size(90f, 90f).pad(2f)

        button.setTooltip(item.readableName)

        // Click handler
        button.addListener(object : ChangeListener() {
            override fun changed(ev: ChangeEvent, actor: Actor) {
                // The listener captures this item and button, so each button selects its own item.
                selectItem(item, button)
            }
        })

        return button
    }

    /**
     * Must set selectedItem before validateInput, since the quantity validator reads selectedItem
     * to find its maximum.
     */
    private fun selectItem(item: Item, button: VisImageButton) {
        // Reset previous selection
        selectedItemButton?.setColor(Color.WHITE)

        // Set new selection
        selectedItem = item
        selectedItemButton = button
        button.setColor(Color.GREEN)

        // Update UI
        selectedItemLabel.setText(item.readableName)
        selectedItemLabel.style.fontColor = DialogColors.INFO_GREEN

        // Set default quantity
        quantityField.text = "1"
        // Re-checks "1" against the new item's maximum; it fails only when that maximum is zero or
        // less, for example an override of 0.
        quantityField.validateInput() // Validate the default value

        // Update button state
        updateConfirmButtonState()
    }

    /**
     * Updates the confirm button state based on current item and quantity validation
     */
    private fun updateConfirmButtonState() {
        // Only reached before any selection, such as typing in the quantity field first, because
        // the shown code never sets selectedItem back to null.
        if (selectedItem == null) {
            confirmButton.isDisabled = true
            selectedItemLabel.setText(LocaleService.COMMON.get("no_item_selected"))
            selectedItemLabel.style.fontColor = Color.GRAY
            return
        }

        // Check base quantity validation
        val basicFieldsValid = quantityField.isInputValid

        // Check additional fields validation
        val additionalFieldsValid = additionalFields.all { field ->
            val input = additionalFieldInputs[field.key] ?: return@all true
            // Looked-up fields report their last validation result, which VisValidatableTextField
            // updates as the text changes.
            input.isInputValid
        }

        // Enabled only when the quantity and every additional input are valid at the same time.
        confirmButton.isDisabled = !(basicFieldsValid && additionalFieldsValid)
    }
}
