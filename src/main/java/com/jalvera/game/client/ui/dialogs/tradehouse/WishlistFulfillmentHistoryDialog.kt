/*
 * Builds a modal, movable popup that shows how one wishlist entry has been filled, from a wishlist
 * record and its list of fulfillment records. The init block calls buildContent, which stacks a
 * summary card, a thin divider, and then either an empty-state block or a table. The table has a
 * fixed header, a scrolling list of fulfillment rows and a totals row. Header and rows take their
 * cell widths from the same column constants, so their columns line up. The window is packed,
 * given a fixed width and a capped height, and centered.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dialog to show the history of wishlist fulfillments for a specific wishlist
 */
class WishlistFulfillmentHistoryDialog(
    private val wishlist: ClientWishlistData,
    private val fulfillments: List<WishlistFulfillmentData>,
) : PBOWindow() {
    /**
     * All visible text is looked up by key in this locale service, with values passed as format
     * arguments.
     */
    private val localeService = LocaleService.of("tradehouse")
    /**
     * Prints numbers as whole values with grouping separators, so 1234567 becomes "1,234,567" with
     * English locale symbols. Any fractional part is rounded away.
     */
    private val formatter = DecimalFormat("#,###")
    private val dateFormatter = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH)

    init {
        setBackground(V2UI.getBackgroundForDialogsWithTint())

        // Main content table
        val contentTable = buildContent()

        // Content goes into the window before the title and close button are added, so the
        // 12-pixel padding applies around the whole content table.
        add(contentTable).pad(12f)
        padTop(12f)

        // Add title with close button
        val titleLabel =
            localeService.get("fulfillment_history_title").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                V2UI.COLOR_HEADER,
            )
        addCenteredTitleWithCloseButtonCommon(titleLabel, -8, 22)

        // Update close button style
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        // Make dialog modal and movable
        isModal = true
        isMovable = true

        // Close when clicking outside
        closeDialogWhenClickedOutside()
        // pack() must run before setSize so that prefHeight reflects the built content. A
        // preferred height of 750 is cut to 600, while 420 is kept as is.
        pack()
        setSize(DIALOG_WIDTH, this.prefHeight.coerceAtMost(DIALOG_MAX_HEIGHT))

        // Centering runs after the final size is set, so the window's real dimensions are used for
        // the position.
        centerWindow()
        // Once the window is on a stage, scroll events are directed to it without waiting for the
        // user to hover over it.
        addAddedInStageAction { it.setScrollFocus(this) }
    }

    /**
     * Picks the lower section from the list size alone. An empty list gives the centered empty
     * state, and any other list gives the table with its totals row.
     */
    private fun buildContent(): VisTable =
        VisTable().apply {
            // Add wishlist summary
            add(createWishlistSummary())
                .expandX()
                .fillX()
                .padBottom(SECTION_SPACING)
                .padTop(10f)
                .top()
                .row()

            // Add elegant divider
            add(createDivider())
                .expandX()
                .fillX()
                .height(1f)
                .padBottom(SECTION_SPACING)
                .row()

            // Add fulfillments table or empty state
            if (fulfillments.isEmpty()) {
                add(createEmptyState())
                    .expand()
                    .center()
                    .padBottom(SECTION_SPACING)
                    .row()
            } else {
                add(createFulfillmentTable())
                    .expand()
                    .fill()
                    .row()
            }
        }

    /**
     * Builds a card with the translated item name on top and a row of three badges below it:
     * quantity, maximum price per unit, and fulfilled over requested. A progress bar is added only
     * when some quantity has been fulfilled.
     */
    private fun createWishlistSummary(): VisTable {
        val summaryCard = VisTable()
        summaryCard.left()

        // Item name
        val itemName = ItemUIUtils.getTranslatedName(wishlist.itemId)
        val itemNameLabel =
            itemName.toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                DialogColors.TEXT_PRIMARY,
            )
        summaryCard.add(itemNameLabel).center().row()

        // Wishlist details
        val detailsRow = VisTable()
        detailsRow.left()

        // Quantity badge
        val quantityBadge =
            createBadge(
                localeService.get("wishlist_card_quantity", wishlist.quantity),
                DialogColors.ITEM_BADGE_BG,
                DialogColors.TEXT_SECONDARY,
            )
        detailsRow.add(quantityBadge).padRight(8f)

        // Price badge
        val priceBadge =
            createBadge(
                localeService.get("price_per_unit", formatter.format(wishlist.maxPricePerUnit)),
                Color(0.1f, 0.4f, 0.1f, 0.2f),
                DialogColors.INFO_GREEN,
            )
        detailsRow.add(priceBadge).padRight(8f)

        // Fulfillment badge
        val fulfillmentBadge =
            createBadge(
                localeService.get("fulfilled_quantity", wishlist.fulfilledQuantity, wishlist.quantity),
                if (wishlist.fulfilledQuantity == wishlist.quantity) {
                    // Green only when fulfilledQuantity equals quantity exactly. Any other value,
                    // including 5 of 10 or more than requested, gets the amber and warning colors.
                    Color(0.1f, 0.4f, 0.1f, 0.2f)
                } else {
                    Color(0.4f, 0.3f, 0.1f, 0.2f)
                },
                if (wishlist.fulfilledQuantity == wishlist.quantity) DialogColors.SUCCESS else DialogColors.WARNING,
            )
        detailsRow.add(fulfillmentBadge)

        summaryCard.add(detailsRow).center().padTop(8f).row()

        // Progress bar (if anything has been fulfilled)
        if (wishlist.fulfilledQuantity > 0) {
            // Float division, so 3 of 12 gives 0.25. On a 560-pixel bar (600 minus 2×20) that is a
            // 140-pixel fill. A quantity of zero gives an infinite ratio rather than an exception,
            // and createProgressBar then clamps it to a full bar.
            val progressBar =
                createProgressBar(
                    progress = wishlist.fulfilledQuantity.toFloat() / wishlist.quantity,
                    width = DIALOG_WIDTH - 2 * CARD_PADDING,
                )
            // The cell width equals the width passed to createProgressBar, so the track and the
            // fill are scaled against the same length.
            summaryCard.add(progressBar).width(DIALOG_WIDTH - 2 * CARD_PADDING).height(4f).padTop(8f).row()
        }

        return summaryCard
    }

    /**
     * Only the rows scroll. The header sits above the scroll pane and the totals row sits below
     * it, so both stay visible however many fulfillments there are.
     */
    private fun createFulfillmentTable(): Actor {
        val tableContainer = VisTable()

        // Table header
        val headerTable = createTableHeader()
        tableContainer.add(headerTable).expandX().fillX().row()

        // Scrollable table content
        val scrollTable = VisTable()
        scrollTable.top()

        // Rows alternate shading by list position. Even indices get 0.1 alpha black and odd
        // indices get 0.05.
        fulfillments.forEachIndexed { index, fulfillment ->
            val rowColor =
                if (index % 2 == 0) {
                    Color(0f, 0f, 0f, 0.1f)
                } else {
                    Color(0f, 0f, 0f, 0.05f)
                }

            val row = createFulfillmentRow(fulfillment, rowColor)
            scrollTable
                .add(row)
                .expandX()
                .fillX()
                .height(TABLE_ROW_HEIGHT)
                .row()
        }

        val scrollPane = V2UI.getScrollPane(scrollTable)
        // With 48-pixel rows, six rows (288) fit under the 300-pixel cap. A seventh row (336)
        // makes the list scroll.
        tableContainer
            .add(scrollPane)
            .expand()
            .fill()
            .maxHeight(300f)
            .row()

        // Summary row
        val summaryRow = createSummaryRow()
        tableContainer
            .add(summaryRow)
            .expandX()
            .fillX()
            .padTop(ELEMENT_SPACING)
            .row()

        return tableContainer
    }

    /**
     * Each header cell uses the same width, alignment and padding as the matching cell in
     * createFulfillmentRow. Changing one side without the other misaligns the columns.
     */
    private fun createTableHeader(): VisTable {
        val header = VisTable()
        header.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(0f, 0f, 0f, 0.2f))
        header.pad(ELEMENT_SPACING)

        // Headers
        header
            .add(localeService.get("history_seller_header").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY))
            .width(SELLER_COL_WIDTH)
            .left()
            .padLeft(8f)
            .padRight(ELEMENT_SPACING)

        header
            .add(localeService.get("history_quantity_header").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY))
            .width(QTY_COL_WIDTH)
            .center()
            .padRight(ELEMENT_SPACING)

        header
            .add(localeService.get("history_price_header").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY))
            .width(PRICE_COL_WIDTH)
            .center()
            .padRight(ELEMENT_SPACING)

        header
            .add(localeService.get("history_total_header").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY))
            .width(TOTAL_COL_WIDTH)
            .center()
            .padRight(ELEMENT_SPACING)

        header
            .add(localeService.get("history_date_header").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY))
            .width(DATE_COL_WIDTH)
            .right()
            .padRight(ELEMENT_SPACING)

        return header
    }

    /**
     * Builds one five-cell row: seller, quantity, unit price, total and date. The row is tinted
     * with the stripe color passed in by createFulfillmentTable.
     */
    private fun createFulfillmentRow(
        fulfillment: WishlistFulfillmentData,
        bgColor: Color,
    ): VisTable {
        val row = VisTable()
        row.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(bgColor)
        row.pad(ELEMENT_SPACING)

        // Seller name
        val sellerLabel =
            if (fulfillment.sellerName.length > 15) {
                // Names longer than 15 characters are cut to their first 12 plus "...", which is
                // exactly 15 characters. A name of exactly 15 characters is shown in full.
                fulfillment.sellerName.substring(0, 12) + "..."
            } else {
                fulfillment.sellerName
            }
        row
            .add(
                sellerLabel.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY),
            ).width(SELLER_COL_WIDTH)
            .left()
            .padLeft(8f)
            .padRight(ELEMENT_SPACING)

        // Quantity
        row
            .add(fulfillment.quantityFulfilled.toString().toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_SECONDARY))
            .width(QTY_COL_WIDTH)
            .center()
            .padRight(ELEMENT_SPACING)

        // Price per unit
        row
            .add(
                "${formatter.format(fulfillment.pricePerUnit)}F".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_SECONDARY),
            ).width(PRICE_COL_WIDTH)
            .center()
            .padRight(ELEMENT_SPACING)

        // Total price
        row
            .add(
                "${formatter.format(fulfillment.totalPrice)}F".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.INFO_GREEN),
            ).width(TOTAL_COL_WIDTH)
            .center()
            .padRight(ELEMENT_SPACING)

        // Date
        val dateFormat = SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH)
        // fulfilledAt is read as epoch milliseconds and formatted in the JVM default time zone.
        // The pattern shows month abbreviation, day, hours and minutes, but no year, and a new
        // formatter is made for each row.
        val dateStr = dateFormat.format(Date(fulfillment.fulfilledAt))
        row
            .add(dateStr.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY))
            .width(DATE_COL_WIDTH)
            .right()
            .padRight(ELEMENT_SPACING)

        return row
    }

    /**
     * Totals every fulfillment in the list. It is only reached from the table path, so the list
     * here is never empty.
     */
    private fun createSummaryRow(): VisTable {
        val summary = VisTable()
        summary.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(0.05f, 0.15f, 0.05f, 0.15f))
        summary.pad(CARD_PADDING)

        val totalQuantity = fulfillments.sumOf { it.quantityFulfilled }
        val totalSpent = fulfillments.sumOf { it.totalPrice }

        // The quantity total is passed raw, while the amount spent goes through the grouping
        // formatter, so 250000 appears as "250,000" with English locale symbols.
        val summaryText = localeService.get("history_summary", totalQuantity, formatter.format(totalSpent))

        summary.add(summaryText.toPBOLabel("assets/ui/font/toxigenesis.ttf", 14, DialogColors.TEXT_PRIMARY)).center()

        return summary
    }

    /**
     * Shown in place of the table when there are no fulfillments. It holds a 3× scaled emoji icon,
     * a main message and a smaller hint, stacked and centered.
     */
    private fun createEmptyState(): VisTable =
        VisTable().apply {
            // Empty state icon
            val emptyIcon = VisLabel("📝")
            emptyIcon.setFontScale(3f)
            add(emptyIcon).center().padBottom(16f).row()

            // Main message
            val emptyMessage = localeService.get("history_empty")
            add(emptyMessage.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 16, DialogColors.TEXT_SECONDARY)).center().row()

            // Hint
            val hint = localeService.get("history_empty_hint")
            add(hint.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_SECONDARY)).center().padTop(8f).row()
        }

    /**
     * A padded label on a tinted white-pixel background, with 4 pixels of padding above and below
     * and 8 on each side. The caller supplies both colors.
     */
    private fun createBadge(
        text: String,
        backgroundColor: Color,
        textColor: Color,
    ): VisTable {
        val badge = VisTable()
        badge.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(backgroundColor)
        badge.pad(4f, 8f, 4f, 8f)

        val label = text.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, textColor)
        badge.add(label)

        return badge
    }

    /**
     * Has no content, so its visible thickness comes entirely from the height(1f) set on its cell
     * in buildContent.
     */
    private fun createDivider(): VisTable {
        val divider = VisTable()
        divider.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(1f, 1f, 1f, 0.1f))
        return divider
    }

    /**
     * A dark track with a left-aligned green fill. The fill is added only for a positive progress
     * value and is clamped to the range 0 to 1, so 1.5 or infinity draws a full bar and 0 leaves
     * only the track.
     */
    private fun createProgressBar(
        progress: Float,
        width: Float,
    ): VisTable {
        val progressBar = VisTable()
        progressBar.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(0f, 0f, 0f, 0.3f))

        if (progress > 0) {
            val progressFill = VisTable()
            progressFill.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(DialogColors.SUCCESS)

            progressBar
                .add(progressFill)
                .width(width * progress.coerceIn(0f, 1f))
                .height(4f)
                .left()
        }

        return progressBar
    }

    /**
     * Sizes in pixels. The five column widths add up to 470; adding 48 of cell padding and 16 of
     * row padding gives 534, which fits inside the 600-pixel dialog width after its 12-pixel
     * content padding.
     */
    companion object {
        // Dimensions
        private const val DIALOG_WIDTH = 600f
        private const val DIALOG_MAX_HEIGHT = 600f

        // Spacing
        private const val CARD_PADDING = 20f
        private const val SECTION_SPACING = 16f
        private const val ELEMENT_SPACING = 8f

        // Buttons
        private const val BUTTON_HEIGHT = 48f
        private const val PRIMARY_BUTTON_WIDTH = 140f
        private const val MIN_TOUCH_SIZE = 48f

        // Table columns
        private const val SELLER_COL_WIDTH = 120f
        private const val QTY_COL_WIDTH = 50f
        private const val PRICE_COL_WIDTH = 80f
        private const val TOTAL_COL_WIDTH = 80f
        private const val DATE_COL_WIDTH = 140f
        private const val TABLE_HEADER_HEIGHT = 36f
        private const val TABLE_ROW_HEIGHT = 48f
    }
}
