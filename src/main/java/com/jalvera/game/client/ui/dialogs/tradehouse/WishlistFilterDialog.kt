/*
 * Builds a modal popup that edits the wishlist filter and sort settings, pre-filled from the
 * constructor's current values. The init block builds the content table, then adds the title and
 * styling, sizes the window and centers it. buildContent creates the widgets and keeps them as
 * locals that the button listeners capture. Apply reads and parses every field and passes the
 * results to onApply in one call. Clear calls onClear, Cancel calls nothing, and all three buttons
 * then fade the window out.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.WishlistSortBy
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * Dialog for filtering and sorting wishlists.
 * Allows filtering by price range, quantity range, owner, category, fulfillability, and sort order.
 */
class WishlistFilterDialog(
    private val currentMinPrice: Int?,
    private val currentMaxPrice: Int?,
    private val currentMinQuantity: Int?,
    private val currentMaxQuantity: Int?,
    private val currentOwnerFilter: String?,
    private val currentOnlyFulfillable: Boolean,
    private val currentItemCategory: String?,
    private val currentSortBy: WishlistSortBy,
    private val onApply: (minPrice: Int?, maxPrice: Int?, minQuantity: Int?, maxQuantity: Int?, owner: String?, onlyFulfillable: Boolean, itemCategory: String?, sortBy: WishlistSortBy) -> Unit,
    private val onClear: () -> Unit
) : PBOWindow() {

    companion object {
        /**
         * Each label, placeholder and dropdown entry in this dialog comes from this "tradehouse"
         * bundle, including the category keys below.
         */
        private val localeService = LocaleService.of("tradehouse")
        
        /**
         * Used as the height of the buttons and of the text fields.
         */
        private const val MIN_TOUCH_SIZE = 48f
        private const val BUTTON_HEIGHT = MIN_TOUCH_SIZE
        private const val BUTTON_WIDTH = 100f
        private const val INPUT_FIELD_WIDTH = 120f
        private const val SELECT_BOX_WIDTH = 180f
        private const val SECTION_PADDING = 10f
        private const val ELEMENT_SPACING = 8f
        
        /**
         * Maps locale keys to the category enum names passed to onApply. mapOf keeps insertion
         * order, so this order is also the order of the entries after "all categories" in the
         * dropdown.
         */
        private val categoryToEnumMap = mapOf(
            "category_general_items" to "GENERAL_ITEMS",
            "category_hold_items" to "HOLD_ITEMS",
            "category_medicine" to "MEDICINE",
            "category_berries" to "BERRIES",
            "category_machines" to "MACHINES",
            "category_pokeballs" to "POKEBALLS",
            "category_battle_items" to "BATTLE_ITEMS",
            "category_selling_items" to "SELLING_ITEMS",
            "category_customisation" to "CUSTOMISATION"
        )
    }

    init {
        setBackground(V2UI.getBackgroundForDialogsWithTint())
        isModal = true
        setMovable(true)

        val contentTable = buildContent()
        add(contentTable).pad(12f)
        padTop(16f)

        addCenteredTitleWithCloseButtonCommon(
            localeService["wishlist_filter_title"]
                .toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER),
            -8,
            20
        )
        
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        closeDialogWhenClickedOutside()

        // The first pack measures the content so the sizing helper can work from it. The second
        // pack lays out again after resizing, so centerWindow uses the final size.
        pack()
        setOptimalSizeAfterPackingBasedOnContent(contentTable)
        pack()
        centerWindow()
    }

    private fun buildContent(): VisTable {
        val content = VisTable()
        content.pad(20f)

        // Price Range Section
        content.add(createSectionLabel(localeService["filter_price_range"]))
            .left().padBottom(ELEMENT_SPACING).row()
        val priceTable = VisTable()
        // A null current value becomes an empty field, so the "min" placeholder shows instead of
        // text.
        val minPriceField = createNumberField(currentMinPrice?.toString() ?: "", localeService["min"])
        val maxPriceField = createNumberField(currentMaxPrice?.toString() ?: "", localeService["max"])
        priceTable.add(minPriceField).width(INPUT_FIELD_WIDTH).height(BUTTON_HEIGHT)
        priceTable.add(" - ".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_SECONDARY))
            .padLeft(ELEMENT_SPACING).padRight(ELEMENT_SPACING)
        priceTable.add(maxPriceField).width(INPUT_FIELD_WIDTH).height(BUTTON_HEIGHT)
        content.add(priceTable).left().padBottom(SECTION_PADDING).row()

        // Quantity Range Section
        content.add(createSectionLabel(localeService["filter_quantity_range"]))
            .left().padBottom(ELEMENT_SPACING).row()
        val quantityTable = VisTable()
        val minQuantityField = createNumberField(currentMinQuantity?.toString() ?: "", localeService["min"])
        val maxQuantityField = createNumberField(currentMaxQuantity?.toString() ?: "", localeService["max"])
        quantityTable.add(minQuantityField).width(INPUT_FIELD_WIDTH).height(BUTTON_HEIGHT)
        quantityTable.add(" - ".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_SECONDARY))
            .padLeft(ELEMENT_SPACING).padRight(ELEMENT_SPACING)
        quantityTable.add(maxQuantityField).width(INPUT_FIELD_WIDTH).height(BUTTON_HEIGHT)
        content.add(quantityTable).left().padBottom(SECTION_PADDING).row()

        // Owner Filter Section
        content.add(createSectionLabel(localeService["filter_owner"]))
            .left().padBottom(ELEMENT_SPACING).row()
        val ownerField = VisTextField(currentOwnerFilter ?: "", V2UI.DEFAULT_TEXT_FIELD_STYLE).apply {
            messageText = localeService["owner_placeholder"]
        }
        content.add(ownerField).width(SELECT_BOX_WIDTH).height(BUTTON_HEIGHT).left().padBottom(SECTION_PADDING).row()

        // Item Category Section
        content.add(createSectionLabel(localeService["filter_category"]))
            .left().padBottom(ELEMENT_SPACING).row()
        // Index 0 holds null for the "all categories" entry, so dropdown index i always matches
        // categoryKeys[i]. For example, index 3 gives "category_medicine", which maps to
        // "MEDICINE".
        val categoryKeys = mutableListOf<String?>(null)
        categoryKeys.addAll(categoryToEnumMap.keys)
        val categoryDropdown = V2UI.SelectBoxBuilder<String>().build().apply {
            // drop(1) removes only the leading null, so the non-null assertion holds for every
            // remaining key.
            setItems(*mutableListOf(localeService["all_categories"])
                .apply { addAll(categoryKeys.drop(1).map { localeService[it!!] }) }
                .toTypedArray())
            currentItemCategory?.let { categoryEnum ->
                val index = categoryKeys.indexOfFirst { it?.let { categoryToEnumMap[it] } == categoryEnum }
                setSelectedIndex(if (index >= 0) index else 0)
            } ?: setSelectedIndex(0)
        }
        content.add(categoryDropdown).width(SELECT_BOX_WIDTH).height(30f).left().padBottom(SECTION_PADDING).row()

        // Only Fulfillable Checkbox
        val fulfillableCheckbox = CheckBox(localeService["only_fulfillable_checkbox"], V2UI.checkBoxStyle()).apply {
            isChecked = currentOnlyFulfillable
        }
        content.add(fulfillableCheckbox).left().padBottom(SECTION_PADDING).row()

        // Sort By Section
        content.add(createSectionLabel(localeService["sort_by_text"]))
            .left().padBottom(ELEMENT_SPACING).row()
        val sortDropdown = V2UI.SelectBoxBuilder<String>().build().apply {
            setItems(
                localeService["sort_price_desc"],
                localeService["sort_quantity_desc"],
                localeService["sort_date_asc"]
            )
            // These indices must match both the setItems order above and the when in the Apply
            // listener. UNRECOGNIZED leaves whatever selection setItems made.
            when (currentSortBy) {
                WishlistSortBy.WISHLIST_PRICE_DESC -> setSelectedIndex(0)
                WishlistSortBy.WISHLIST_QUANTITY_DESC -> setSelectedIndex(1)
                WishlistSortBy.WISHLIST_CREATED_ASC -> setSelectedIndex(2)
                WishlistSortBy.UNRECOGNIZED -> {}
            }
        }
        content.add(sortDropdown).width(SELECT_BOX_WIDTH).height(30f).left().padBottom(SECTION_PADDING).row()

        // Buttons
        val buttonTable = VisTable()
        val clearButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService["clear"]
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.WARNING
        }.build().apply { addListener(object : ChangeListener() {
            // Clears through the callback only. The fields in this dialog are not reset before it
            // fades out.
            override fun changed(event: ChangeEvent, actor: Actor) { onClear(); fadeOut() }
        }) }
        
        val cancelButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService["cancel_text"]
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.TEXT_SECONDARY
        }.build().apply { addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) { fadeOut() }
        }) }
        
        val applyButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService["apply_text"]
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build().apply { addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // The digits-only filter keeps typed input numeric, so toIntOrNull returns null
                // here only for an empty field or for digits too large for an Int. For example,
                // "99999999999" is treated the same as an empty field, meaning no bound.
                val minPrice = minPriceField.text.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
                val maxPrice = maxPriceField.text.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
                val minQuantity = minQuantityField.text.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
                val maxQuantity = maxQuantityField.text.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
                
                // Map category key to its enum name
                val itemCategory = if (categoryDropdown.selectedIndex == 0) {
                    null
                } else {
                    // Index 0 is handled above and becomes null, meaning no category filter. Any
                    // other index looks up its key and then the enum name.
                    categoryKeys[categoryDropdown.selectedIndex]?.let { categoryToEnumMap[it] }
                }
                
                // Index order is 0 price, 1 quantity, 2 creation date, matching setItems. Any
                // other index, such as -1 when nothing is selected, falls back to price
                // descending.
                val sortBy = when (sortDropdown.selectedIndex) {
                    0 -> WishlistSortBy.WISHLIST_PRICE_DESC
                    1 -> WishlistSortBy.WISHLIST_QUANTITY_DESC
                    2 -> WishlistSortBy.WISHLIST_CREATED_ASC
                    else -> WishlistSortBy.WISHLIST_PRICE_DESC
                }
                // Whitespace-only input counts as no owner filter and becomes null.
                val owner = ownerField.text.trim().takeIf { it.isNotEmpty() }
                val onlyFulfillable = fulfillableCheckbox.isChecked
                // Arguments follow the order of onApply's parameter list. Min and max values are
                // passed as entered, without comparing them.
                onApply(minPrice, maxPrice, minQuantity, maxQuantity, owner, onlyFulfillable, itemCategory, sortBy)
                fadeOut()
            }
        }) }
        
        buttonTable.add(clearButton).size(BUTTON_WIDTH, BUTTON_HEIGHT).padRight(ELEMENT_SPACING)
        buttonTable.add(cancelButton).size(BUTTON_WIDTH, BUTTON_HEIGHT).padRight(ELEMENT_SPACING)
        buttonTable.add(applyButton).size(BUTTON_WIDTH, BUTTON_HEIGHT)
        content.add(buttonTable).center().row()

        return content
    }

    /**
     * Appends a colon to the localized section title and renders it in the primary text color.
     */
    private fun createSectionLabel(text: String): VisLabel {
        return "$text:".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY)
    }

    private fun createNumberField(initialText: String, placeholder: String): VisTextField {
        return VisTextField(initialText, V2UI.DEFAULT_TEXT_FIELD_STYLE).apply {
            messageText = placeholder
            // Accepts only digit characters, so a minus sign cannot be typed and parsed values are
            // never negative.
            textFieldFilter = VisTextField.TextFieldFilter.DigitsOnlyFilter()
        }
    }
}
