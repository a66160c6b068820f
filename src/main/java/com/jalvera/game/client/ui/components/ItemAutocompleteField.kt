/*
 * Provides a search box that lets the user find an item by name, shows up to 15 matches with icons
 * in a scrollable dropdown, and reports the chosen item through a callback. Typing schedules a
 * delayed query against a search index built once at construction. The results are rebuilt as
 * table rows that mouse hover, arrow keys and Enter all act on through the shared
 * selectedRowIndex. Choosing an item swaps the search field for a card with a clear button, and
 * clearing swaps it back. All of these paths run through a few show, hide and cancel helpers,
 * which keep the dropdown visibility flag and the pending search task consistent.
 */
package com.jalvera.game.client.ui.components

import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Timer
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.common.data.ItemData
import com.jalvera.game.client.assets.data.ItemDataWrapper
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel
import kotlin.math.max
import kotlin.math.min

/**
 * Autocomplete search field with item icons, localized search, and keyboard navigation.
 * Features debounced search, selected item display, and scrollable results.
 */
class ItemAutocompleteField(
    private val itemDataWrapper: ItemDataWrapper,
    private val onItemSelected: (ItemData) -> Unit,
    placeholder: String = LocaleService.COMMON.get("search_item"),
    private val scrollPaneWidth: Int,
    scrollPaneHeight: Int
) : VisTable() {

    companion object {
        /**
         * Milliseconds; the listener divides this by 1000 because the libGDX Timer takes seconds,
         * so each search fires 0.2 s after the last keystroke.
         */
        private const val SEARCH_DEBOUNCE_MS = 200f
        private const val MAX_RESULTS = 15
        private const val ITEM_ROW_HEIGHT = 48f
        /**
         * Used as the height of the search field and the selected card and as the minimum height
         * of each result row.
         */
        private const val MIN_TOUCH_SIZE = 48f   // Minimum touch target size
        /**
         * Shorter queries hide the dropdown instead of searching, so a single typed letter shows
         * nothing.
         */
        private const val MIN_SEARCH_LENGTH = 2
    }

    internal val searchField: VisTextField

    private val searchIndex: LocalizedItemSearchIndex

    private val dropdownTable: VisTable
    private val dropdownScrollPane: ScrollPane
    /**
     * Wraps the scroll pane at the fixed size from the constructor; toggling its visibility is how
     * the dropdown opens and closes.
     */
    private val dropdownContainer: VisTable

    private val selectedItemDisplay: VisTable
    private val clearButton: TextButton

    private var selectedItem: ItemData? = null
    /**
     * Index into resultRows, with -1 meaning no row is highlighted; hideDropdown and
     * displayResults both reset it so Enter cannot act on a stale row.
     */
    private var selectedRowIndex = -1
    /**
     * Mirrors dropdownContainer.isVisible; the arrow-key handlers check it so hidden rows are
     * never navigated.
     */
    private var isDropdownVisible = false
    /**
     * Holds only result rows, never separators, so an index here equals the index of the matching
     * search result.
     */
    private val resultRows = mutableListOf<VisTable>()

    /**
     * The pending debounced search, if any; only one exists at a time because each text change
     * cancels the previous one first.
     */
    private var searchTimer: Timer.Task? = null

    init {
        // Create components
        searchField = VisTextField("", V2UI.DEFAULT_TEXT_FIELD_STYLE)
        searchField.messageText = placeholder
        searchField.isFocusBorderEnabled = true

        // Build localized search index
        searchIndex = LocalizedItemSearchIndex(itemDataWrapper)

        // Dropdown table (scrollable results)
        dropdownTable = VisTable().apply {
            top()
        }
        dropdownScrollPane = V2UI.getScrollPane(dropdownTable)
        dropdownContainer = VisTable().apply {
            add(dropdownScrollPane).width(scrollPaneWidth.toFloat()).height(scrollPaneHeight.toFloat())
            isVisible = false
        }

        // Selected item display (card)
        selectedItemDisplay = VisTable().apply {
            background = V2UI.getCardBackground()
            isVisible = false
        }

        // Clear button
        clearButton = V2UI.SquareTextButtonBuilder().apply {
            text = "×"
            fontSize = 18
            tintColor = DialogColors.COLOR_DANGER
        }.build()

        setupLayout()
        setupListeners()
    }

    private fun setupLayout() {
        // Search field at top
        val searchRow = VisTable().apply {
            add(searchField).growX().height(MIN_TOUCH_SIZE)
        }

        // Selected item display (below search, shown when item selected)
        val selectedRow = VisTable().apply {
            add(selectedItemDisplay).growX().height(MIN_TOUCH_SIZE)
        }

        // Main layout
        add(searchRow).growX().row()
        add(selectedRow).growX().padTop(4f).row()
        // Dropdown below, growX for responsive width
        add(dropdownContainer).growX().padTop(4f).row()
    }

    private fun setupListeners() {
        // Debounced search on text change
        searchField.setTextFieldListener { _, _ ->
            // Cancel previous search
            cancelSearch()

            // Cancelling before this check means a query shortened below two characters also drops
            // any search still waiting to run.
            if (searchField.text.length >= MIN_SEARCH_LENGTH) {
                // Schedule debounced search; reads the text when it fires
                searchTimer = Timer.schedule(object : Timer.Task() {
                    override fun run() {
                        performSearch(searchField.text)
                    }
                }, SEARCH_DEBOUNCE_MS / 1000f)
            } else {
                hideDropdown()
            }
        }

        // Keyboard navigation
        searchField.addListener(object : InputListener() {
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                when (keycode) {
                    Keys.UP -> {
                        if (isDropdownVisible && resultRows.isNotEmpty()) {
                            // UP with nothing highlighted jumps to the first row; otherwise it
                            // moves up and stays at row 0 once there.
                            selectRow(if (selectedRowIndex >= 0) max(selectedRowIndex - 1, 0) else 0, true)
                            return true
                        }
                    }
                    Keys.DOWN -> {
                        if (isDropdownVisible && resultRows.isNotEmpty()) {
                            // DOWN clamps at the last row: with 3 rows and index 2 it stays at 2.
                            selectRow(if (selectedRowIndex >= 0) min(selectedRowIndex + 1, resultRows.size - 1) else 0, true)
                            return true
                        }
                    }
                    Keys.ENTER -> {
                        // Enter is consumed only when a row is highlighted; otherwise it returns
                        // false and the event goes on to other listeners.
                        if (selectedRowIndex in resultRows.indices) {
                            val row = resultRows[selectedRowIndex]
                            // The row carries its SearchResult as userObject, set in
                            // createResultRow, so no separate list of results is kept.
                            val result = row.userObject as? LocalizedItemSearchIndex.SearchResult
                            result?.let { selectItem(it.itemData) }
                            return true
                        }
                    }
                    Keys.ESCAPE -> {
                        hideDropdown()
                        return true
                    }
                }
                return false
            }
        })

        // Re-run the search on click when the field has enough text
        searchField.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // A click runs the search at once without the debounce, so the dropdown reopens
                // after Escape or after it was hidden.
                if (searchField.text.length >= MIN_SEARCH_LENGTH) {
                    performSearch(searchField.text)
                }
            }
        })

        // Clear button listener
        clearButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                clearSelection()
            }
        })
    }

    internal fun performSearch(query: String) {
        val results = searchIndex.search(query, MAX_RESULTS)
        displayResults(results)
    }

    private fun displayResults(results: List<LocalizedItemSearchIndex.SearchResult>) {
        // The table, the row list and the highlight are all reset together so that stale rows from
        // the last query cannot be selected.
        dropdownTable.clear()
        resultRows.clear()
        selectedRowIndex = -1

        if (results.isEmpty()) {
            // No results message
            val noResultsLabel: VisLabel = LocaleService.COMMON.get("no_items_found").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_SECONDARY
            )
            val emptyRow = VisTable().apply {
                add(noResultsLabel).pad(12f)
            }
            // The message row is not added to resultRows, so the arrow keys and Enter do nothing
            // while it is shown.
            dropdownTable.add(emptyRow).growX().row()
            showDropdown()
            return
        }

        results.forEachIndexed { index, result ->
            val row = createResultRow(result, index)
            resultRows.add(row)
            // Row contains icon + name
            dropdownTable.add(row).width(scrollPaneWidth - 10f).minHeight(MIN_TOUCH_SIZE).row()

            // Add separator between rows (except last)
            if (index < results.size - 1) {
                val separator = VisTable().apply {
                    background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(
                        Color(0.3f, 0.3f, 0.3f, 0.5f)
                    )
                }
                dropdownTable.add(separator).growX().height(1f).padTop(2f).padBottom(2f).row()
            }
        }

        showDropdown()
    }

    private fun createResultRow(result: LocalizedItemSearchIndex.SearchResult, index: Int): VisTable {
        val row = VisTable().apply {
            // The listener at this line's owner reads this back when Enter is pressed.
            userObject = result
            touchable = Touchable.enabled
            pad(8f)
        }

        // Item icon
        val itemIcon = VisImage(ItemUIUtils.getItemIcon(result.itemId))
        val iconContainer = Container<Actor>(itemIcon)
        row.add(iconContainer).size(40f, 40f).padRight(8f)

        // Item name (localized and/or English)
        val nameTable = VisTable()

        val primaryName = result.displayName.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.TEXT_PRIMARY
        )
        nameTable.add(primaryName).left().row()

        // Show English name as secondary if different
        if (result.displayName != result.englishName && result.isLocalizedMatch) {
            val secondaryName = "(${result.englishName})".toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                12,
                DialogColors.TEXT_SECONDARY
            )
            nameTable.add(secondaryName).left().row()
        }

        row.add(nameTable).growX().left()

        row.addListener(object : ClickListener() {
            // Hover moves the keyboard highlight to this row without scrolling, so mouse and keys
            // share the same selectedRowIndex.
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                // index is the row's position captured when the row was built, which stays valid
                // until the next displayResults rebuilds every row.
                selectRow(index)
            }

            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                selectItem(result.itemData)
            }
        })

        return row
    }

    /**
     * The old highlight is cleared first. The new index is stored even if out of range, and in
     * that case no row is highlighted.
     */
    private fun selectRow(index: Int, scrollToRow: Boolean = false) {
        // Remove highlight from previous row
        if (selectedRowIndex in resultRows.indices) {
            resultRows[selectedRowIndex].background = null
        }

        selectedRowIndex = index

        // Highlight new row
        if (index in resultRows.indices) {
            resultRows[index].background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(
                Color(0.2f, 0.3f, 0.4f, 0.3f)
            )

            if (scrollToRow) {
                // Row y is in the dropdown table's coordinates, and scrollTo brings a rectangle of
                // ITEM_ROW_HEIGHT at that position into view.
                val rowY = resultRows[index].y
                dropdownScrollPane.scrollTo(
                    0f, rowY, resultRows[index].width, ITEM_ROW_HEIGHT
                )
            }
        }
    }

    private fun selectItem(item: ItemData) {
        selectedItem = item
        // Cancelling first stops a debounced search that is still pending from firing after
        // selection and reopening the dropdown over the card.
        cancelSearch()
        searchField.text = ""
        hideDropdown()
        displaySelectedItem(item)
        // The callback runs last, after the field, dropdown and card already reflect the new item.
        onItemSelected(item)
    }

    private fun displaySelectedItem(item: ItemData) {
        // Clearing removes the old icon, name and clear button, so repeated selections rebuild the
        // card instead of appending to it.
        selectedItemDisplay.clear()
        selectedItemDisplay.pad(4f)

        // Selected item icon
        val itemIcon = VisImage(ItemUIUtils.getItemIcon(item.itemId))
        val iconContainer = Container<Actor>(itemIcon)
        selectedItemDisplay.add(iconContainer).size(40f, 40f).padLeft(8f).padRight(8f)

        // Item name
        val localizedName = itemDataWrapper.getTranslatedName(item.name) ?: item.name
        val nameLabel = localizedName.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.INFO_GREEN
        )
        selectedItemDisplay.add(nameLabel).growX().left().padRight(8f)

        // Clear button
        selectedItemDisplay.add(clearButton).size(36f, 36f).padRight(8f)

        selectedItemDisplay.isVisible = true
        // The search field is hidden while the card shows, so the clear button is the only way
        // back to searching.
        searchField.isVisible = false
    }

    /**
     * Reverses displaySelectedItem and empties the text, but it does not invoke onItemSelected.
     */
    internal fun clearSelection() {
        selectedItem = null
        selectedItemDisplay.clear()
        selectedItemDisplay.isVisible = false
        searchField.isVisible = true
        searchField.text = ""
        hideDropdown()
    }

    private fun showDropdown() {
        dropdownContainer.isVisible = true
        isDropdownVisible = true
    }

    private fun hideDropdown() {
        dropdownContainer.isVisible = false
        isDropdownVisible = false
        // Resetting the highlight here makes Enter after Escape a no-op even though resultRows
        // still holds the old rows.
        selectedRowIndex = -1
    }

    private fun cancelSearch() {
        searchTimer?.cancel()
        searchTimer = null
    }
}
