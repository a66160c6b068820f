/*
 * A modal scene2d window lets the player choose how many units to sell into another player's
 * wishlist entry, and shows the earnings at the wishlist's max unit price. The init block builds
 * four stacked sections through buildContent, and those builders also assign the lateinit text
 * field and labels that later listeners use, so the build must finish before any control is
 * touched. The minus, plus and max buttons and typed digits all write selectedQuantity, mirror it
 * into the text field and refresh the total label. Confirm re-checks the range, passes the count
 * to onConfirm and fades the window out only when the check passes.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import java.text.DecimalFormat
import kotlin.math.min

/**
 * The wishlist supplies the item, buyer, requested and fulfilled counts and unit price, and
 * playerInventoryQuantity caps the sale. onConfirm receives the chosen count only after
 * validateAndConfirm accepts it.
 */
class WishlistFulfillmentDialog(
    private val wishlist: ClientWishlistData,
    private val playerInventoryQuantity: Int,
    private val onConfirm: (quantity: Int) -> Unit
) : PBOWindow() {

    private val localeService = LocaleService.of("tradehouse")
    /**
     * Groups thousands for the price badge and the total, so 12500 prints as 12,500 with the
     * default locale's separator.
     */
    private val formatter = DecimalFormat("#,###")

    // Max fulfillable based on inventory and remaining wishlist quantity
    private val maxFulfillableQuantity: Int = min(playerInventoryQuantity, wishlist.quantity - wishlist.fulfilledQuantity)

    // State
    private var selectedQuantity = 1
    /**
     * These four are set inside the section builders called from init, and the listeners and
     * updatePriceSummary read them, so reading them before buildContent runs throws
     * UninitializedPropertyAccessException. selectedQuantity starts at 1, so the field and total
     * first show one unit.
     */
    private lateinit var quantityTextField: VisTextField
    private lateinit var totalPriceLabel: VisLabel
    private lateinit var profitLabel: VisLabel
    private lateinit var confirmButton: TextButton

    companion object {
        private const val DIALOG_WIDTH = 420f
        private const val ITEM_ICON_SIZE = 72f
        private const val PRIMARY_BUTTON_WIDTH = 140f

        // Touch targets
        private const val MIN_TOUCH_SIZE = 48f
        /**
         * Buttons get this size through setSize, but the table cell sizes from MIN_TOUCH_SIZE
         * decide their final bounds once the table lays out.
         */
        private const val ICON_BUTTON_SIZE = 48f
        private const val BUTTON_HEIGHT = 48f

        // Spacing
        private const val SECTION_SPACING = 16f
        private const val ELEMENT_SPACING = 8f
        private const val CARD_PADDING = 20f
    }

    /**
     * Content is added before pack so the preferred height includes every section, and the size is
     * set before centering so the window centers at its final size.
     */
    init {
        // Setup dialog background
        background = V2UI.getBackgroundForDialogsWithTint()
        // buildContent runs here, and that is where the lateinit fields are assigned.
        add(buildContent()).pad(12f)
        padTop(12f)
        addCenteredTitleWithCloseButtonCommon(
            localeService["fulfill_wishlist_title"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER),
            -8,
            22,
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        // Apply 9-patch popup background
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()

        setModal(true)
        isMovable = true
        closeDialogWhenClickedOutside()

        // Set size and center
        pack()
        // Width is fixed and height is the packed preferred height plus 40, so a long buyer name
        // wraps or clips instead of widening the window.
        setSize(DIALOG_WIDTH, prefHeight + 40)
        centerWindow()

        // The stage is still null if the window has not yet been added to one, and the safe call
        // then skips focusing the field.
        stage?.setKeyboardFocus(quantityTextField)
    }

    /**
     * Each section takes one full-width row in a single column, and row() ends each row so the
     * next section starts below it.
     */
    private fun buildContent(): VisTable {
        val content = VisTable()

        // Section 1: Wishlist info
        content.add(createWishlistInfoSection()).expandX().fillX().padBottom(SECTION_SPACING).padTop(10f).top().row()

        // Divider
        content.add(createDivider()).expandX().fillX().height(1f).padBottom(SECTION_SPACING).row()

        // Section 2: Quantity selector with +/- buttons
        content.add(createFulfillmentSection()).expandX().fillX().padBottom(SECTION_SPACING).row()

        // Section 3: Price summary
        content.add(createPriceSummarySection()).expandX().fillX().padBottom(24f).row()

        // Section 4: Action buttons
        content.add(createActionButtons()).expandX().center().row()

        return content
    }

    private fun createWishlistInfoSection(): VisTable {
        val section = VisTable()
        section.left()

        // Item icon and name row
        val itemRow = VisTable()

        // The icon sits in its own table so the ITEM_ICON_SIZE cell bounds the icon with 4 units
        // of padding around it.
        val iconBg = VisTable()
        val icon = VisImage(ItemUIUtils.getItemIcon(wishlist.itemId))
        iconBg.add(icon).center().pad(4f)
        itemRow.add(iconBg).size(ITEM_ICON_SIZE).padRight(20f)

        // Item name and buyer info
        val infoSection = VisTable()
        infoSection.left()

        val itemName = ItemUIUtils.getTranslatedName(wishlist.itemId)
        infoSection.add(itemName.toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TEXT_PRIMARY)).left().row()

        // Buyer name
        infoSection.add(
            localeService["fulfill_buyer", wishlist.buyerName].toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_SECONDARY
            )
        ).left().padTop(ELEMENT_SPACING / 2).row()

        // Quantity needed and max price badges
        val badgesRow = VisTable()
        badgesRow.left()

        // The badge shows what is still open, for example quantity 10 with 4 fulfilled reads as 6
        // needed.
        val quantityBadge = createBadge(
            localeService["fulfill_needed", wishlist.quantity - wishlist.fulfilledQuantity],
            DialogColors.ITEM_BADGE_BG,
            DialogColors.TEXT_SECONDARY
        )
        badgesRow.add(quantityBadge).padRight(ELEMENT_SPACING)

        val priceBadge = createBadge(
            localeService["price_per_unit", formatter.format(wishlist.maxPricePerUnit)],
            Color(0.1f, 0.4f, 0.1f, 0.2f),
            DialogColors.INFO_GREEN
        )
        badgesRow.add(priceBadge)

        infoSection.add(badgesRow).left().padTop(ELEMENT_SPACING).row()

        itemRow.add(infoSection).expandX().left()
        section.add(itemRow).left().row()

        // Player's inventory count
        section.add(
            localeService["fulfill_your_inventory", playerInventoryQuantity].toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_SECONDARY
            )
        ).center().padTop(ELEMENT_SPACING).row()

        return section
    }

    /**
     * Builds the minus button, the digit field, the plus button and the max button in one row,
     * plus an optional inventory warning below them.
     */
    private fun createFulfillmentSection(): VisTable {
        val section = VisTable()
        section.left()

        // Label
        section.add(
            localeService["fulfill_quantity_label"].toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY
            )
        ).left().padBottom(ELEMENT_SPACING).row()

        // Quantity controls
        val controlsRow = VisTable()

        // Minus button
        val minusBtn = V2UI.SquareTextButtonBuilder().apply {
            text = "-"
            fontSize = 18
            tintColor = DialogColors.INFO
        }.build()
        minusBtn.setSize(ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)
        minusBtn.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                adjustQuantity(-1)
            }
        })
        controlsRow.add(minusBtn).size(MIN_TOUCH_SIZE)

        // Quantity input
        quantityTextField = VisTextField(selectedQuantity.toString(), V2UI.DEFAULT_TEXT_FIELD_STYLE).apply {
            setSize(80f, MIN_TOUCH_SIZE)
            setAlignment(Align.center)
            // Only digit characters get into the field, so a minus sign or a decimal point cannot
            // be typed.
            setTextFieldFilter { _, char -> char.isDigit() }
            // Runs after each accepted keystroke. Empty text is ignored, so the user can clear the
            // field while selectedQuantity keeps its last value.
            setTextFieldListener { field, _ ->
                val text = field.text
                if (text.isNotEmpty()) {
                    try {
                        val value = text.toInt()
                        // Clamps typed values, for example with a max of 6, typing 9 gives 6 and
                        // typing 0 gives 1.
                        selectedQuantity = value.coerceIn(1, maxFulfillableQuantity)
                        // The field is rewritten only when clamping changed the value, so ordinary
                        // typing leaves the cursor and text alone.
                        if (value != selectedQuantity) {
                            field.text = selectedQuantity.toString()
                        }
                        updatePriceSummary()
                    } catch (_: NumberFormatException) {
                        field.text = selectedQuantity.toString()
                    }
                }
            }
        }
        controlsRow.add(quantityTextField).size(80f, MIN_TOUCH_SIZE).padLeft(ELEMENT_SPACING).padRight(ELEMENT_SPACING)

        // Plus button
        val plusBtn = V2UI.SquareTextButtonBuilder().apply {
            text = "+"
            fontSize = 18
            tintColor = DialogColors.INFO
        }.build()
        plusBtn.setSize(ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)
        plusBtn.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                adjustQuantity(1)
            }
        })
        controlsRow.add(plusBtn).size(MIN_TOUCH_SIZE)

        // Max button
        val maxBtn = V2UI.SquareTextButtonBuilder().apply {
            text = localeService["fulfill_max"]
            fontSize = 14
            tintColor = DialogColors.SUCCESS
        }.build()
        maxBtn.setSize(80f, MIN_TOUCH_SIZE)
        maxBtn.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Jumps straight to the limit without coerceIn, so the field shows
                // maxFulfillableQuantity as it is.
                selectedQuantity = maxFulfillableQuantity
                quantityTextField.text = selectedQuantity.toString()
                updatePriceSummary()
            }
        })
        controlsRow.add(maxBtn).size(80f, MIN_TOUCH_SIZE).padLeft(16f)

        section.add(controlsRow).left().row()

        // Limited by inventory warning
        if (maxFulfillableQuantity < wishlist.quantity - wishlist.fulfilledQuantity) {
            section.add(
                localeService["fulfill_limited_by_inventory"].toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.WARNING
                )
            ).center().padTop(ELEMENT_SPACING).row()
        }

        return section
    }

    private fun createPriceSummarySection(): VisTable {
        val section = VisTable()
        // A white pixel tinted faint green gives the summary card a translucent background.
        section.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(0.05f, 0.15f, 0.05f, 0.15f))
        section.pad(CARD_PADDING)

        // Total earnings
        val totalRow = VisTable()

        totalRow.add(
            localeService["fulfill_total_earnings"].toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf", 15, DialogColors.TEXT_PRIMARY
            )
        ).expandX().left()

        // Total is the count times the wishlist's max unit price with F appended, for example 3
        // units at 1200 shows 3,600F.
        totalPriceLabel = (formatter.format(selectedQuantity * wishlist.maxPricePerUnit) + "F").toPBOLabel(
            "assets/ui/font/toxigenesis.ttf", 18, DialogColors.INFO_GREEN
        )
        totalRow.add(totalPriceLabel).right()

        section.add(totalRow).expandX().fillX().row()

        // Info text
        profitLabel = localeService["fulfill_sell_items_message"].toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY
        )
        section.add(profitLabel).expandX().center().padTop(6f).row()

        return section
    }

    private fun createActionButtons(): VisTable {
        val buttons = VisTable()

        confirmButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService["confirm_sale_text"]
            fontSize = 14
            tintColor = DialogColors.SUCCESS
        }.build()
        confirmButton.setSize(PRIMARY_BUTTON_WIDTH, BUTTON_HEIGHT)
        confirmButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // On success the window fades out. On failure it stays open and validateAndConfirm
                // has already shown a notification.
                if (validateAndConfirm()) {
                    fadeOut()
                }
            }
        })
        buttons.add(confirmButton).size(PRIMARY_BUTTON_WIDTH, BUTTON_HEIGHT)

        return buttons
    }

    private fun createBadge(text: String, bgColor: Color, textColor: Color): VisTable {
        val badge = VisTable()
        badge.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(bgColor)
        // Table.pad takes top, left, bottom and right, so badges get 4 units of padding vertically
        // and 8 horizontally.
        badge.pad(4f, 8f, 4f, 8f)
        val label = text.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf", 12, textColor
        )
        badge.add(label)
        return badge
    }

    /**
     * The divider has no content of its own, and its one-unit height comes from the cell it is
     * placed in within buildContent.
     */
    private fun createDivider(): VisTable {
        val divider = VisTable()
        divider.background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(1f, 1f, 1f, 0.1f))
        return divider
    }

    /**
     * Steps by delta and clamps to the allowed range, so minus at 1 stays at 1 and plus at a max
     * of 6 stays at 6.
     */
    private fun adjustQuantity(delta: Int) {
        selectedQuantity = (selectedQuantity + delta).coerceIn(1, maxFulfillableQuantity)
        quantityTextField.text = selectedQuantity.toString()
        updatePriceSummary()
    }

    /**
     * Only the total label is refreshed here. The info text under it stays fixed.
     */
    private fun updatePriceSummary() {
        val total = selectedQuantity * wishlist.maxPricePerUnit
        totalPriceLabel.setText(formatter.format(total) + "F")
    }

    /**
     * With an empty inventory the range is 1..0, so the starting count of 1 fails this check, a
     * notification is shown and onConfirm is never called.
     */
    private fun validateAndConfirm(): Boolean {
        // Validate quantity
        if (selectedQuantity !in 1..maxFulfillableQuantity) {
            ClientModule.getClientNotificationService().showNotification(
                localeService["fulfill_invalid_quantity"]
            )
            return false
        }

        // Confirm sale
        onConfirm(selectedQuantity)
        return true
    }
}
