/*
 * Builds the VisUI/scene2d widgets that show tradehouse wishlist entries: a three-column card
 * (item icon, details, status and actions) and a placeholder panel for an empty list.
 * createWishlistCard picks compact or full-width sizes and fills the middle and right columns
 * through createInfoSection and createRightSection. Those in turn use createBadge,
 * createStatusBadge and createProgressBar for the smaller pieces. All text comes from the one
 * LocaleService held by the object for the "tradehouse" bundle, and prices are formatted by a
 * single shared DecimalFormat. Callbacks are only wired to buttons; the factory keeps no per-card
 * state, so a card must be rebuilt to reflect new data.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.tradehouse.WishlistStatus
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.DurationParser
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel

import java.text.DecimalFormat
import java.util.Locale

/**
 * Factory class for creating reusable UI components for the Wishlist system.
 *
 * Supports two layout modes:
 * - Compact mode (default)
 * - Full width mode
 */
object WishlistUIFactory {

    /**
     * Compact-layout sizes; BUTTON_HEIGHT and BADGE_PADDING are used in both layouts, while
     * padding, icon, info, right-column and button widths are swapped for the FULL_ values below
     * when fullWidth is true.
     */
    private const val CARD_PADDING = 10f
    private const val ELEMENT_SPACING = 6f
    private const val ICON_SIZE = 40f
    private const val BUTTON_WIDTH = 80f
    private const val BUTTON_HEIGHT = 48f
    private const val RIGHT_SECTION_WIDTH = 100f
    private const val INFO_WIDTH = 184f
    private const val BADGE_PADDING = 3f

    // Wider constants for full-width mode
    private const val FULL_CARD_PADDING = 12f
    /**
     * Full-width counterparts, chosen by the same fullWidth flag that createInfoSection and
     * createRightSection also receive, so all three columns switch together.
     */
    private const val FULL_ICON_SIZE = 64f
    private const val FULL_INFO_WIDTH = 400f
    private const val FULL_RIGHT_SECTION_WIDTH = 150f
    private const val FULL_BUTTON_WIDTH = 100f

    /**
     * Shared by every builder here; keys such as "wishlist_card_qty" take format arguments passed
     * after the key.
     */
    private val localeService = LocaleService.of("tradehouse")
    /**
     * Groups thousands and drops the fraction, so 1234567 renders as "1,234,567" under an English
     * default locale; the separator follows the default locale.
     */
    private val formatter = DecimalFormat("#,###")

    /**
     * Creates a wishlist card UI widget.
     * 
     * @param wishlist The client wishlist data
     * @param isOwner True if the wishlist belongs to the current player
     * @param onCancel Callback function to be executed when the cancel button is clicked
     * @param onSell Callback function to be executed when the sell button is clicked
     * @param onViewHistory Callback function to be executed when the history button is clicked
     * @param playerInventoryQuantity Available item quantity in player's inventory
     * @param fullWidth True to use the full width layout
     * @return The wishlist card UI widget
     */
    @JvmStatic
    fun createWishlistCard(
        wishlist: ClientWishlistData,
        isOwner: Boolean,
        onCancel: (() -> Unit)? = null,
        onSell: (() -> Unit)? = null,
        onViewHistory: (() -> Unit)? = null,
        playerInventoryQuantity: Int = 0,
        fullWidth: Boolean = false
    ): Actor {
        // Resolve every size once so the three cells below stay consistent, e.g. compact gives
        // padding 10, icon 40, info 184, right column 100.
        val actualPadding = if (fullWidth) FULL_CARD_PADDING else CARD_PADDING
        val actualIconSize = if (fullWidth) FULL_ICON_SIZE else ICON_SIZE
        val actualInfoWidth = if (fullWidth) FULL_INFO_WIDTH else INFO_WIDTH
        val actualRightSectionWidth = if (fullWidth) FULL_RIGHT_SECTION_WIDTH else RIGHT_SECTION_WIDTH

        // The card is a single table row with three cells; the nine-patch gives it a framed
        // background and pad applies the chosen padding on all sides.
        val card = VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(actualPadding)
        }

        // Left: Icon section
        val iconContainer = Container(VisImage(ItemUIUtils.getItemIcon(wishlist.itemId))).apply {
            center()
        }
        // The icon cell is a fixed square, and its right padding reuses the card padding so the
        // gap to the text matches the border.
        card.add(iconContainer).size(actualIconSize).padRight(actualPadding).center()

        // Middle: Information section
        val infoTable = createInfoSection(wishlist, isOwner, fullWidth)
        // expandX lets the info cell absorb leftover horizontal space, keeping the right column
        // pushed to the card edge.
        card.add(infoTable).width(actualInfoWidth).expandX().left()

        // Right: Action section
        val rightSection = createRightSection(wishlist, isOwner, onCancel, onSell, onViewHistory, playerInventoryQuantity, fullWidth)
        // fillY stretches the right column to the row's height and top() pins its contents upward,
        // so the status badge lines up with the item name.
        card.add(rightSection).width(actualRightSectionWidth).fillY().right().top()

        return card
    }

    /**
     * Creates a compact card without callbacks
     */
    @JvmStatic
    fun createWishlistCard(
        wishlist: ClientWishlistData,
        isOwner: Boolean
    ): Actor = createWishlistCard(wishlist, isOwner, null, null, null, 0, false)

    /**
     * Java cannot use Kotlin default arguments, so these overloads spell out shorter signatures;
     * each forwards to the full version with the missing callbacks null, inventory quantity 0 and
     * the compact layout.
     */
    @JvmStatic
    fun createWishlistCard(
        wishlist: ClientWishlistData,
        isOwner: Boolean,
        onCancel: (() -> Unit)?
    ): Actor = createWishlistCard(wishlist, isOwner, onCancel, null, null, 0, false)

    @JvmStatic
    fun createWishlistCard(
        wishlist: ClientWishlistData,
        isOwner: Boolean,
        onCancel: (() -> Unit)?,
        onSell: (() -> Unit)?
    ): Actor = createWishlistCard(wishlist, isOwner, onCancel, onSell, null, 0, false)

    @JvmStatic
    fun createWishlistCard(
        wishlist: ClientWishlistData,
        isOwner: Boolean,
        onCancel: (() -> Unit)?,
        onSell: (() -> Unit)?,
        onViewHistory: (() -> Unit)?
    ): Actor = createWishlistCard(wishlist, isOwner, onCancel, onSell, onViewHistory, 0, false)

    /**
     * Only this overload and the full one can pass an inventory quantity; the shorter ones pass 0,
     * which leaves any sell button disabled.
     */
    @JvmStatic
    fun createWishlistCard(
        wishlist: ClientWishlistData,
        isOwner: Boolean,
        onCancel: (() -> Unit)?,
        onSell: (() -> Unit)?,
        onViewHistory: (() -> Unit)?,
        playerInventoryQuantity: Int
    ): Actor = createWishlistCard(wishlist, isOwner, onCancel, onSell, onViewHistory, playerInventoryQuantity, false)

    /**
     * Stacks rows top to bottom: item name, buyer line for non-owners, quantity and price badges,
     * then a progress label and bar once anything has been fulfilled.
     */
    private fun createInfoSection(wishlist: ClientWishlistData, isOwner: Boolean, fullWidth: Boolean = false): VisTable {
        val info = VisTable().apply {
            left()
        }

        val fontSize = if (fullWidth) 16 else 14
        // Item name with tooltip
        val fullName = ItemUIUtils.getTranslatedName(wishlist.itemId)!!
        val itemName = fullName.toPBOLabel(
            font = "assets/ui/font/toxigenesis.ttf",
            size = fontSize,
            color = DialogColors.TEXT_PRIMARY
        ).apply {
            // Ellipsis with wrapping off keeps long names on one line, cut at the cell width; the
            // tooltip restores the full name on hover.
            setEllipsis(true)
            setWrap(false)
            setTooltip(fullName)
        }
        val labelWidth = if (fullWidth) FULL_INFO_WIDTH else INFO_WIDTH
        info.add(itemName).width(labelWidth).left().expandX().row()

        // Buyer name (only show for non-owners)
        if (!isOwner) {
            // Shown only to non-owners, because an owner's own name would add nothing; the buyer
            // name is a format argument to the localized pattern.
            val buyerName = localeService.get("wishlist_card_by", wishlist.buyerName)
            val buyerLabel = buyerName.toPBOLabel(
                font = "assets/ui/font/Tauri-Regular.ttf",
                size = 11,
                color = DialogColors.TEXT_SECONDARY
            )
            info.add(buyerLabel).left().padTop(2f).row()
        }

        // Details (quantity and price in horizontal layout with badges)
        val detailsRow = VisTable().apply {
            left()
        }
        
        // Quantity badge
        val qtyBadge = createBadge(
            text = localeService.get("wishlist_card_qty", wishlist.quantity),
            backgroundColor = DialogColors.ITEM_BADGE_BG,
            textColor = DialogColors.TEXT_SECONDARY
        )
        detailsRow.add(qtyBadge).padRight(6f)
        
        // Price badge
        val priceBadge = createBadge(
            text = localeService.get("wishlist_card_price_ea", formatter.format(wishlist.maxPricePerUnit)),
            backgroundColor = Color(0f, 0f, 0f, 0.2f),
            textColor = DialogColors.INFO
        )
        detailsRow.add(priceBadge)
        
        info.add(detailsRow).left().padTop(6f).row()

        // Fulfilled quantity (if any)
        if (wishlist.fulfilledQuantity > 0) {
            val progressFontSize = if (fullWidth) 12 else 10
            val progressText = localeService.get("fulfilled_quantity", wishlist.fulfilledQuantity, wishlist.quantity)
            val progressLabel = progressText.toPBOLabel(
                font = "assets/ui/font/Tauri-Regular.ttf",
                size = progressFontSize,
                color = DialogColors.SUCCESS
            )
            info.add(progressLabel).left().padTop(4f).row()

            // Progress bar
            val barWidth = if (fullWidth) 350f else 184f
            val barHeight = if (fullWidth) 6f else 3f
            // Converting to Float before dividing avoids integer division: 3 of 10 gives 0.3
            // instead of 0. A quantity of 0 would yield Infinity, which createProgressBar clamps
            // to 1.
            val progressBar = createProgressBar(
                progress = wishlist.fulfilledQuantity.toFloat() / wishlist.quantity,
                width = barWidth
            )
            info.add(progressBar).width(barWidth).height(barHeight).padTop(2f).row()
        }

        return info
    }

    /**
     * Builds a top row with the status badge and time left, then an action row whose buttons
     * depend on ownership, status, fulfilment and which callbacks are non-null.
     */
    private fun createRightSection(
        wishlist: ClientWishlistData,
        isOwner: Boolean,
        onCancel: (() -> Unit)?,
        onSell: (() -> Unit)?,
        onViewHistory: (() -> Unit)?,
        playerInventoryQuantity: Int,
        fullWidth: Boolean = false
    ): VisTable {
        val rightSection = VisTable().apply {
            top().right()
        }

        // Status badge and time remaining - top row
        val topRow = VisTable().apply {
            right()
        }
        
        // Status badge
        val statusBadge = createStatusBadge(wishlist.status)
        val statusBadgePadding = if (fullWidth) 12f else 6f
        topRow.add(statusBadge).padRight(statusBadgePadding)
        
        // Parse and display expiry time using DurationParser
        val durationLeft = DateTimeProvider.getDurationLeftFromNow(wishlist.expiresAt)
        val parsedDuration = DurationParser.from(durationLeft)
        val timeLeft = "${parsedDuration.number}${parsedDuration.unit[0]}"
        val expiryFontSize = if (fullWidth) 12 else 11
        val expiryLabel = timeLeft.toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf",
            size = expiryFontSize,
            color = DialogColors.TEXT_SECONDARY
        )
        topRow.add(expiryLabel)
        
        // Extra space under the top row is added only in full-width mode; compact cards keep the
        // buttons close.
        val topRowPadBottom = if (fullWidth) 6f else 0f
        rightSection.add(topRow).right().padBottom(topRowPadBottom).row()

        // Action buttons
        val buttonContainer = VisTable().apply {
            right()
        }

        // History appears only for owners whose wishlist has fulfilled trades and whose caller
        // supplied the callback; it takes its own row above the cancel button.
        if (isOwner && wishlist.fulfilledQuantity > 0 && onViewHistory != null) {
            // Show fulfilled history button for owners with fulfilled trades
            val historyButtonWidth = if (fullWidth) FULL_BUTTON_WIDTH else BUTTON_WIDTH
            val historyFontSize = if (fullWidth) 12 else 11

            val historyButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("wishlist_history_button")
                fontSize = historyFontSize
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.INFO
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onViewHistory()
                    }
                })
            }
            buttonContainer.add(historyButton).size(historyButtonWidth, BUTTON_HEIGHT).padBottom(6f).right().row()
        }

        // Owners get cancel whatever the status, while the else-if gives non-owners sell only on
        // ACTIVE or PARTIALLY_FULFILLED wishlists, so a card never shows both cancel and sell.
        if (isOwner && onCancel != null) {
            // Show cancel button for owners
            val cancelButtonWidth = if (fullWidth) FULL_BUTTON_WIDTH else BUTTON_WIDTH
            val cancelFontSize = if (fullWidth) 12 else 11

            val cancelButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("cancel")
                fontSize = cancelFontSize
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.COLOR_DANGER
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onCancel()
                    }
                })
            }
            buttonContainer.add(cancelButton).size(cancelButtonWidth, BUTTON_HEIGHT).right()
        } else if (!isOwner && 
            (wishlist.status == WishlistStatus.ACTIVE || wishlist.status == WishlistStatus.PARTIALLY_FULFILLED) &&
            onSell != null) {
            // Show sell button for non-owners on open wishlists, disabled without inventory
            val sellButtonWidth = if (fullWidth) FULL_BUTTON_WIDTH else BUTTON_WIDTH
            val sellFontSize = if (fullWidth) 12 else 11

            val sellButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("sell_text")
                fontSize = sellFontSize
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                // Tint, disabled state and listener all hinge on the same quantity test: with
                // nothing in inventory the button is greyed, disabled and has no listener at all.
                tintColor = if (playerInventoryQuantity > 0) DialogColors.SUCCESS else DialogColors.DISABLED
            }.build().apply {
                isDisabled = playerInventoryQuantity <= 0

                if (playerInventoryQuantity > 0) {
                    addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent, actor: Actor) {
                            onSell()
                        }
                    })
                }
            }
            buttonContainer.add(sellButton).size(sellButtonWidth, BUTTON_HEIGHT).right()
        }

        // Skipping an empty button table avoids a stray 6-unit top gap when no action applies,
        // such as a non-owner viewing a FULFILLED wishlist.
        if (buttonContainer.hasChildren()) {
            rightSection.add(buttonContainer).padTop(6f).right()
        }

        return rightSection
    }

    /**
     * Draws a pill of solid color from a tinted single white pixel, padded 3 vertically and 6
     * horizontally around a size-10 label.
     */
    private fun createBadge(text: String, backgroundColor: Color, textColor: Color): VisTable {
        val badge = VisTable().apply {
            background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(backgroundColor)
            pad(BADGE_PADDING, 6f, BADGE_PADDING, 6f)
        }
        
        val label = text.toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf",
            size = 10,
            color = textColor
        )
        badge.add(label)
        
        return badge
    }

    private fun createStatusBadge(status: WishlistStatus): VisTable {
        // Lowercasing with Locale.ENGLISH keeps the key stable under locales with different case
        // rules, so a status printing as EXPIRED maps to "wishlist_status_expired".
        val statusKey = "wishlist_status_${status.toString().lowercase(Locale.ENGLISH)}"
        
        // Status color and background alpha
        val (statusColor, bgAlpha) = when (status) {
            WishlistStatus.ACTIVE -> Pair(DialogColors.SUCCESS, 0.2f)
            WishlistStatus.PARTIALLY_FULFILLED -> Pair(DialogColors.INFO_GREEN, 0.2f)
            WishlistStatus.FULFILLED -> Pair(DialogColors.WARNING, 0.2f)
            WishlistStatus.CANCELLED -> Pair(DialogColors.DISABLED, 0.2f)
            WishlistStatus.EXPIRED -> Pair(DialogColors.ERROR, 0.2f)
            else -> Pair(DialogColors.DISABLED, 0.2f)
        }
        
        // The background reuses the status color's RGB at low alpha, so the full-color text sits
        // on a faint wash of the same hue; building a new Color leaves statusColor itself
        // unchanged.
        val badge = VisTable().apply {
            background = TextureRegionDrawable(V2UI.WHITE_PIXEL)
                .tint(Color(statusColor.r, statusColor.g, statusColor.b, bgAlpha))
            pad(BADGE_PADDING, 9f, BADGE_PADDING, 9f)
        }

        val label: VisLabel = localeService.get(statusKey).toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf",
            size = 10,
            color = statusColor
        )
        badge.add(label)

        return badge
    }

    /**
     * A translucent dark track holds a green fill cell whose width is the clamped progress times
     * the bar width, e.g. 0.3 × 184 gives 55.2; zero or negative progress adds no fill cell.
     */
    private fun createProgressBar(progress: Float, width: Float): VisTable {
        val bar = VisTable().apply {
            background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(0f, 0f, 0f, 0.3f))
        }
        
        // Fill bar
        if (progress > 0) {
            val fill = VisTable().apply {
                background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(DialogColors.SUCCESS)
            }
            bar.add(fill).width((progress.coerceIn(0f, 1f)) * width).height(4f).left()
        }
        
        return bar
    }

    /**
     * Creates an empty wishlist view placeholder
     */
    @JvmStatic
    fun createEmptyWishlistView(isMyWishlists: Boolean): VisTable {
        // The message key depends on whether the player's own list or the browse list is empty.
        val emptyPanel = VisTable()

        val message = if (isMyWishlists) {
            localeService.get("wishlist_empty_my")
        } else {
            localeService.get("wishlist_empty_browse")
        }

        val messageLabel = message.toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf",
            size = 16,
            color = DialogColors.TEXT_PRIMARY
        )

        emptyPanel.add(messageLabel).center().padBottom(20f).row()

        // Only the player's own empty list gets a second line suggesting they create a wishlist.
        if (isMyWishlists) {
            val hintText = localeService.get("wishlist_create_hint")
            val hintLabel = hintText.toPBOLabel(
                font = "assets/ui/font/Tauri-Regular.ttf",
                size = 14,
                color = DialogColors.TEXT_SECONDARY
            )
            emptyPanel.add(hintLabel).center()
        }

        return emptyPanel
    }
}
