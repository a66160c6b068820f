/*
 * Builds the scene2d actors for trade house listings: buy cards for items and Pokemon offered for
 * sale, and list cards with Remove and Re-add buttons for listings, each in a tall normal layout
 * or a one-row pro layout. Each public create method only picks the normal or pro private builder
 * from isProMode. The builder reads the network message, looks up static item data where needed,
 * formats price, owner and time left, and wires button ChangeListeners to the caller's callbacks.
 * All builders share the object's locale service, number formatter and item data, which are set up
 * when the object is first accessed. The size getters give callers the same constants the cards
 * are laid out around.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.ItemType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.assets.data.ItemDataWrapper
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.util.DurationParser
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.toPBOLabel

import java.text.DecimalFormat

import org.joda.time.Duration

/**
 * Shared factory for creating trade house item and Pokemon cards
 *
 * Supports two display modes:
 * - Normal mode: 185x190 cards
 * - Pro mode: 760px width for horizontal list cards
 *
 */
object TradeHouseCardFactory {

    /**
     * Every localized string on every card comes from the tradehouse bundle through this one
     * instance, including button texts and column headers.
     */
    private val localeService = LocaleService.of("tradehouse")
    /**
     * Groups thousands with the default locale's separator and shows no fraction digits; in an
     * English locale a price of 1234567 prints as 1,234,567. Every price on every card passes
     * through it.
     */
    private val formatter = DecimalFormat("#,###")
    /**
     * The lookup runs in the object's initializer, so whatever the loader does for this asset
     * happens on the first call to any method here, before any card is built.
     */
    private val itemDataWrapper: ItemDataWrapper = ClientModule.getInjector()
        .mainAssetLoader.get("assets/data/items.csv", ItemDataWrapper::class.java)

    // UI dimensions - Normal mode
    private const val CARD_WIDTH = 185f
    /**
     * Both normal heights are 190. The height constants are read only by the getters at the
     * bottom, and no builder sets a card's size from them, so they describe the slot a caller
     * reserves.
     */
    private const val CARD_HEIGHT_ITEM = 190f
    private const val CARD_HEIGHT_POKEMON = 190f
    /**
     * Inner padding on all four sides of a normal card. The name label's 175 width is 185 minus 2
     * × 5, so changing this means changing that width too.
     */
    private const val CARD_PADDING = 5f

    // UI dimensions - Pro mode (horizontal layout)
    private const val PRO_CARD_HEIGHT_ITEM = 50f
    private const val PRO_CARD_HEIGHT_POKEMON = 50f
    /**
     * Width callers reserve for a pro row. The fixed cell widths in each pro builder add up to
     * less than this, for example 743 for an item buy row including its 8-pixel side padding.
     */
    private const val PRO_CARD_WIDTH = 760f

    // Icon sizes
    private const val ICON_SIZE_ITEM = 36f

    // Padding and spacing
    private const val ELEMENT_SPACING = 2f
    private const val BADGE_PADDING = 2f

    // Button dimensions
    private const val BUTTON_WIDTH_VIEW = 70f
    /**
     * Normal View and Buy buttons sit side by side with a 3-pixel gap, so 70 + 3 + 75 = 148 of the
     * 175 usable width.
     */
    private const val BUTTON_HEIGHT_VIEW = 40f
    private const val BUTTON_WIDTH_BUY = 75f
    private const val BUTTON_HEIGHT_BUY = 40f

    /**
     * Create a buy card for an item
     * Shows item icon, name, quantity, owner, expiry, price, and view/buy buttons
     * Includes gold tint for membership users
     * @param isProMode Whether to use horizontal pro mode layout
     */
    @JvmStatic
    @JvmOverloads
    fun createItemBuyCard(
        item: NetworkProtocol.NetworkMessage.NetworkTradeHouseItem,
        playerMoney: Int,
        onBuyClick: () -> Unit,
        onViewClick: ((Actor) -> Unit)? = null,
        isProMode: Boolean = false
    ): Actor {
        // Dispatch only. Both builders take the same arguments and return an Actor that the caller
        // adds to its list, whichever layout was built.
        return if (isProMode) {
            createItemBuyCardProMode(item, playerMoney, onBuyClick, onViewClick)
        } else {
            createItemBuyCardNormalMode(item, playerMoney, onBuyClick, onViewClick)
        }
    }

    /**
     * Create the normal mode item buy card (vertical layout)
     */
    private fun createItemBuyCardNormalMode(
        item: NetworkProtocol.NetworkMessage.NetworkTradeHouseItem,
        playerMoney: Int,
        onBuyClick: () -> Unit,
        onViewClick: ((Actor) -> Unit)?
    ): Actor {
        // Unlike the other builders, this table is returned directly and not wrapped in a Stack,
        // so the actor passed to onViewClick and the one placed in the list are the same.
        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        card.pad(CARD_PADDING)

        // The icon and name lookups below use itemData.itemId from this record.
        val itemData = itemDataWrapper.getItem(item.itemId)
        val itemDetailTable = VisTable()

        // Item icon
        val icon = VisImage(ItemUIUtils.getItemIcon(itemData.itemId))
        // The Container centres the icon inside the fixed 36-pixel cell and does not stretch it to
        // the cell's bounds.
        val iconContainer = Container<com.badlogic.gdx.scenes.scene2d.Actor>(icon)
        iconContainer.center()
        itemDetailTable.add(iconContainer).size(ICON_SIZE_ITEM).center().padTop(4f).padBottom(3f).row()

        // Item name (translated)
        val itemName = ItemUIUtils.getTranslatedName(itemData.itemId)
        // The !! throws a NullPointerException if no translated name exists for this id, and then
        // no card is built. Ellipsis with wrap off keeps a long name on one line, cut at the cell
        // width.
        val nameLabel = itemName!!.toPBOLabel("assets/ui/font/toxigenesis.ttf", 11, DialogColors.TEXT_PRIMARY).apply {
            setAlignment(Align.center)
            setEllipsis(true)
            setWrap(false)
        }

        // 175 is the card's 185 width less 5 pixels of padding on each side, so a long name is
        // truncated with an ellipsis and does not widen the card.
        itemDetailTable.add(nameLabel).width(CARD_WIDTH - 10f).center().padBottom(ELEMENT_SPACING).row()

        // Quantity
        val quantityPrefix = localeService.get("item_quantity_compact", item.tradeHouseEntity.quantity)
        // The quantity is passed to the locale pattern as an argument, so the wording and where
        // the number appears come from the bundle.
        val quantityLabel = quantityPrefix.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.VALUE)
        itemDetailTable.add(quantityLabel).center().padBottom(ELEMENT_SPACING).row()

        // Owner
        val ownerText = "Owner: ${item.tradeHouseEntity.ownerName}"
        val ownerLabel = ownerText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 11, DialogColors.TEXT_SECONDARY)
        itemDetailTable.add(ownerLabel).center().padBottom(1f).row()

        // Expires
        val expires = getExpiry(item.tradeHouseEntity).number
        // Only the number from the parsed time left is shown, followed by a literal d.
        // DurationParser decides how the span becomes that number.
        val expiresText = "Expires: ${expires}d"
        val daysLabel = expiresText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.DISABLED)
        itemDetailTable.add(daysLabel).center().row()

        // Price (highlight if can't afford)
        val price = formatter.format(item.tradeHouseEntity.price)
        // Red only when the price is strictly above the player's money, so a price of 500 with 500
        // money keeps the normal color. The color is the only effect: the Buy button stays
        // clickable either way, so onBuyClick has to handle a purchase the player cannot afford.
        val priceColor = if (item.tradeHouseEntity.price > playerMoney) DialogColors.ERROR else DialogColors.TEXT_SECONDARY
        val priceText = "Cost: $price F"
        val priceLabel = priceText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, priceColor)
        itemDetailTable.add(priceLabel).center().padBottom(3f).row()

        // View and Buy buttons
        val buttonTable = VisTable()

        // View button
        if (onViewClick != null) {
            // Built only when a view callback is supplied. Without one, the row holds just the Buy
            // button, centred in the card.
            val viewButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("view_button")
                fontSize = 11
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.INFO
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        // Passes the card table, which here is also the returned actor, so the
                        // caller receives the same actor it placed in its list.
                        onViewClick(card)
                    }
                })
            }
            buttonTable.add(viewButton).size(BUTTON_WIDTH_VIEW, BUTTON_HEIGHT_VIEW).padRight(3f)
        }

        // Buy button
        val buyButton = V2UI.SquareTextButtonBuilder().apply {
            // Nothing disables this button after a click, so each click calls onBuyClick again,
            // and repeated requests have to be handled by the callback.
            text = localeService.get("buy_button")
            fontSize = 11
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build().apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    onBuyClick()
                }
            })
        }

        buttonTable.add(buyButton).size(BUTTON_WIDTH_BUY, BUTTON_HEIGHT_BUY)

        // Add item tooltip to card
        ItemUIUtils.addItemTooltip(item.itemId, card)

        // Details go in one row and buttons in the next. No explicit size is set on the table
        // here, so its preferred size follows its content.
        card.add(itemDetailTable).row()
        card.add(buttonTable).center()

        // Gold tint for membership users
        if (item.tradeHouseEntity.hasMembership) {
            // Actor.setColor copies the values, so Color.GOLD itself is not changed. The table
            // draws its background with its own color, which gives the gold tint.
            card.color = Color.GOLD
        }

        return card
    }

    /**
     * Create a pro mode buy card for an item (horizontal layout)
     * Shows all item details in a horizontal row
     */
    private fun createItemBuyCardProMode(
        item: NetworkProtocol.NetworkMessage.NetworkTradeHouseItem,
        playerMoney: Int,
        onBuyClick: () -> Unit,
        onViewClick: ((Actor) -> Unit)?
    ): Actor {
        // The Stack lets the optional gold frame lie over the card. Because the stack is returned,
        // callers receive the stack and not the table.
        val stack = Stack()

        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        // 3 pixels top and bottom, 8 left and right. The two 8s count toward the row's width total
        // against PRO_CARD_WIDTH.
        card.pad(3f, 8f, 3f, 8f)

        val itemData = itemDataWrapper.getItem(item.itemId)
        val quantity = item.tradeHouseEntity.quantity
        // The listing's price is shown unchanged; it is not multiplied or divided by the quantity.
        val totalPrice = item.tradeHouseEntity.price

        // Item icon
        val icon = VisImage(ItemUIUtils.getItemIcon(itemData.itemId))
        val iconContainer = Container<Actor>(icon)
        iconContainer.center()
        // The icon is 40 pixels here, larger than ICON_SIZE_ITEM, inside a 50-pixel row that loses
        // 3 + 3 pixels to padding.
        card.add(iconContainer).size(40f, 40f).padRight(8f)

        // Item Name
        val itemName = ItemUIUtils.getTranslatedName(itemData.itemId)
        val nameLabel = itemName!!.toPBOLabel("assets/ui/font/toxigenesis.ttf", 11, DialogColors.TEXT_PRIMARY).apply {
            setEllipsis(true)
            setWrap(false)
        }
        // A fixed 180 width with ellipsis keeps every row's later columns at the same x position,
        // whatever the name's length.
        card.add(nameLabel).width(180f).left().padRight(8f)

        // Category
        val category = when (itemData.category) {
            // Machines are told apart by the raw data name, not the translated one. A name
            // starting with TM shows TM, one starting with HM shows HM, and any other machine
            // shows Machine.
            ItemType.MACHINES -> {
                val name = itemData.name
                if (name.startsWith("TM")) "TM"
                else if (name.startsWith("HM")) "HM"
                else "Machine"
            }
            ItemType.POKEBALLS -> "Pokeball"
            ItemType.MEDICINE -> "Medicine"
            ItemType.BERRIES -> "Berry"
            ItemType.HOLD_ITEMS -> "Hold Item"
            ItemType.BATTLE_ITEMS -> "Battle"
            ItemType.SELLING_ITEMS -> "Sellable"
            ItemType.CUSTOMISATION -> "Cosmetic"
            ItemType.GENERAL_ITEMS -> "General"
            ItemType.SPAWN_ITEM -> "Spawn"
            else -> "-"
        }
        // Category labels are fixed English strings and are not looked up in localeService. Any
        // ItemType outside this list shows a dash.
        val categoryLabel = category.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.TEXT_SECONDARY)
        card.add(categoryLabel).width(75f).center().padRight(6f)

        // Quantity
        val quantityTxt = "x${quantity}"
        // Quantities above 1 use the info color, and a single item stays in the secondary color.
        // For example, quantity 5 shows x5 in the info color.
        val quantityLabel = quantityTxt.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 11, if (quantity > 1) DialogColors.INFO else DialogColors.TEXT_SECONDARY)
        card.add(quantityLabel).width(60f).center().padRight(6f)

        // Buy Price
        val priceTxt = "${formatter.format(totalPrice)} F"
        // Uses the same strict comparison as the normal card, but an affordable price is shown in
        // the success color rather than the secondary one.
        val priceColor = if (totalPrice > playerMoney) DialogColors.ERROR else DialogColors.SUCCESS
        val priceLabel = priceTxt.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, priceColor)
        card.add(priceLabel).width(110f).center().padRight(8f)

        // Owner Name
        val ownerName = item.tradeHouseEntity.ownerName
        // A long owner name is cut with an ellipsis at the 90-pixel column below.
        val ownerLabel = ownerName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.TEXT_SECONDARY).apply {
            setEllipsis(true)
            setWrap(false)
        }
        card.add(ownerLabel).width(90f).center().padRight(8f)

        // Expiry
        val daysText = "${getExpiry(item.tradeHouseEntity).number}d"
        // The expiry number with its d suffix always uses the disabled color, whether or not the
        // listing has run out.
        val expiryLabel = daysText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.DISABLED)
        card.add(expiryLabel).width(60f).center().padRight(8f)

        // Buy button
        val buyButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService.get("buy_button")
            fontSize = 12
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build().apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    onBuyClick()
                }
            })
        }

        // The Buy button takes the last 60 pixels. Icon 48, name 188, category 81, quantity 66,
        // price 118, owner 98, expiry 68 and button 60, plus the 16 pixels of side padding, total
        // 743.
        card.add(buyButton).size(60f, 35f)

        // The hover listener is attached to, and given, the card table rather than the outer
        // stack.
        card.addListener(ItemBuyCardHoverListener(card))

        // Add item tooltip
        ItemUIUtils.addItemTooltip(item.itemId, stack)

        // Use stack for membership border overlay
        stack.add(card)

        // Pro mode marks membership with a separate gold image layered in the stack, not by
        // setting the card table's own color.
        if (item.tradeHouseEntity.hasMembership) {
            // Uses the same nine-patch as the card background, so the frame has the same shape as
            // the card it covers.
            val border = VisImage(V2UI.COMMON_ATLAS.getNinePatchRegion("textinput"))
            border.setColor(Color.GOLD)
            stack.addActor(border)
            // Fill parent makes the image take the stack's full size, so it covers the whole card.
            border.setFillParent(true)
            // The image sits above the card and would otherwise be the hit target for pointer
            // events. The Buy button underneath would then stop receiving clicks.
            border.touchable = Touchable.disabled
            // Set after setColor, which copies Color.GOLD into the image's own color. Changing
            // alpha here affects only this image and leaves the gold at 30% opacity.
            border.color.a = 0.3f
        }

        // Callers get the stack. The tooltip is attached to the stack as well, so it covers both
        // the card and the frame.
        return stack
    }

    /**
     * Create a buy card for a Pokemon
     * Shows Pokemon sprite, name, level, owner, expiry, price, and view/buy buttons
     * Includes gold tint for membership users
     * @param isProMode Whether to use horizontal pro mode layout
     */
    @JvmStatic
    @JvmOverloads
    fun createPokemonBuyCard(
        pokemon: NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon,
        playerMoney: Int,
        onBuyClick: () -> Unit,
        onViewClick: ((Actor) -> Unit)? = null,
        isProMode: Boolean = false
    ): Actor {
        // Dispatch only. The Pokemon builders never read the item data table, only fields of the
        // message.
        return if (isProMode) {
            createPokemonBuyCardProMode(pokemon, playerMoney, onBuyClick, onViewClick)
        } else {
            createPokemonBuyCardNormalMode(pokemon, playerMoney, onBuyClick, onViewClick)
        }
    }

    /**
     * Create the normal mode Pokemon buy card (vertical layout)
     */
    private fun createPokemonBuyCardNormalMode(
        pokemon: NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon,
        playerMoney: Int,
        onBuyClick: () -> Unit,
        onViewClick: ((Actor) -> Unit)?
    ): Actor {
        // Normal Pokemon cards are wrapped in a Stack even though nothing is layered over them.
        // The stack is what callers receive and what onViewClick is passed.
        val stack = Stack()
        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        card.pad(CARD_PADDING)

        // Pokemon sprite
        val icon = VisImage(PokemonUIUtils.getPokemonNewIcons(pokemon.pokedexNumber, pokemon.shiny, pokemon.alpha))
        // The container keeps the sprite centred in its cell instead of stretched to it.
        val iconContainer = Container<Actor>(icon)
        iconContainer.center()
        // Pokemon sprites get a 68-pixel cell, almost twice the item icon size, with the same 4
        // and 3 pixel pads as the item buy card.
        card.add(iconContainer).size(68f).center().padTop(4f).padBottom(3f).row()

        // Pokemon name and level
        val nameTable = VisTable()
        val pokemonName = PokemonUIUtils.getTranslatedName(pokemon.pokedexNumber)
        // Same rule as items: the !! throws when no translated name exists, and no card is built.
        val nameLabel = pokemonName!!.toPBOLabel("assets/ui/font/toxigenesis.ttf", 11, DialogColors.TEXT_PRIMARY).apply {
            setAlignment(Align.center)
            setEllipsis(true)
        }
        nameTable.add(nameLabel).padRight(3f)

        // Level
        val levelLabel = "Lv${pokemon.level}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.VALUE)
        // The level sits to the right of the name in one centred row. For level 42, the row shows
        // the name, a 3-pixel gap, then Lv42.
        nameTable.add(levelLabel)
        card.add(nameTable).center().padBottom(ELEMENT_SPACING).row()

        // Owner
        val ownerLabel = "Owner: ${pokemon.tradeHouseEntity.ownerName}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 11, DialogColors.TEXT_SECONDARY)
        card.add(ownerLabel).center().padBottom(1f).row()

        // Expires (days)
        val expires = getExpiry(pokemon.tradeHouseEntity).number
        // Only the number from the parsed span is shown, with a d suffix, always in the disabled
        // color.
        val daysLabel = "Expires: ${expires}d".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.DISABLED)
        card.add(daysLabel).center().row()

        // Price (highlight if can't afford)
        val priceColor = if (pokemon.tradeHouseEntity.price > playerMoney) DialogColors.ERROR else DialogColors.TEXT_SECONDARY
        // Red when the price exceeds the player's money, as on the item card. Nothing else about
        // the card changes, and the Buy button stays active.
        val priceLabel = "Cost: ${formatter.format(pokemon.tradeHouseEntity.price)} F".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, priceColor)
        card.add(priceLabel).center().padBottom(3f).row()

        // View and Buy buttons
        val buttonTable = VisTable()

        // View button
        if (onViewClick != null) {
            // The view button exists only when a callback is given, and it is placed before Buy.
            val viewButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("view_button")
                fontSize = 11
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.INFO
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        // Passes the outer stack, which is the actor returned to the caller.
                        onViewClick(stack)
                    }
                })
            }
            buttonTable.add(viewButton).size(BUTTON_WIDTH_VIEW, BUTTON_HEIGHT_VIEW).padRight(3f)
        }

        // Buy button
        val buyButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService.get("buy_button")
            fontSize = 11
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build().apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    onBuyClick()
                }
            })
        }

        buttonTable.add(buyButton).size(BUTTON_WIDTH_BUY, BUTTON_HEIGHT_BUY)
        // The button row is the last cell and needs no row() call.
        card.add(buttonTable).center()
        // The card is the only child of the stack in this layout.
        stack.add(card)

        // Gold tint for membership users
        if (pokemon.tradeHouseEntity.hasMembership) {
            // The tint goes on the card table inside the stack. Actor.setColor copies the gold
            // values, so the shared constant stays as it is.
            card.color = Color.GOLD
        }

        return stack
    }

    /**
     * Create a pro mode buy card for a Pokemon (horizontal layout, 760px)
     * Shows sprite, name/level, nature, IVs, price, owner, expires, and buy button
     */
    private fun createPokemonBuyCardProMode(
        pokemon: NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon,
        playerMoney: Int,
        onBuyClick: () -> Unit,
        onViewClick: ((Actor) -> Unit)?
    ): Actor {
        // The outer stack is where the membership frame can be layered. It is also what is
        // returned and what onViewClick receives.
        val stack = Stack()

        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        // No side padding here, unlike the item buy row. The inner mainTable fills the card and
        // holds every column.
        card.pad(3f, 0f, 3f, 0f)

        // All columns go into this one table as a single row, left to right.
        val mainTable = VisTable()

        // ========== SPRITE (48x48) ==========
        val icon = VisImage(PokemonUIUtils.getPokemonNewIcons(pokemon.pokedexNumber, pokemon.shiny, pokemon.alpha))
        val iconContainer = Container<Actor>(icon)
        iconContainer.center()
        // Column widths including right padding: sprite 54, name 116, nature 60, IVs 215, price
        // 75, owner 75, expiry 55, and buttons 94 with a view button. That totals 744 of the 760
        // pro width, or 695 without the view button.
        mainTable.add(iconContainer).size(48f, 48f).padRight(6f)

        // ========== POKEMON NAME with Cut Off (width 110px) ==========
        val nameTable = VisTable()
        val pokemonName = PokemonUIUtils.getTranslatedName(pokemon.pokedexNumber)
        // Level and name are joined into one string, so a single ellipsis cuts the pair. Level 7
        // gives Lv. 7 followed by the translated name.
        val nameText = "Lv. ${pokemon.level} $pokemonName"
        val nameLabel = nameText.toPBOLabel("assets/ui/font/toxigenesis.ttf", 11, DialogColors.TEXT_PRIMARY).apply {
            setEllipsis(true)
            setWrap(false)
        }
        // The width is set on the label's cell and on the wrapping table's cell, so the inner
        // table stays at the 110-pixel column.
        nameTable.add(nameLabel).width(110f).left()
        mainTable.add(nameTable).width(110f).padRight(6f)

        // ========== NATURE (width 55px) ==========
        val natureTable = VisTable()
        // Each pro column after the name is a two-row table: a localized header above a value,
        // centred in a fixed width so the headers line up from row to row.
        val natureHeader = localeService.get("nature_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        natureTable.add(natureHeader).center().row()
        // The nature string from the message is shown as received, with no lookup in
        // localeService.
        val natureValue = pokemon.nature.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.TEXT_PRIMARY)
        natureTable.add(natureValue).center()
        mainTable.add(natureTable).width(55f).padRight(5f)

        // ========== IV STATS (one column per stat) ==========
        val iv = pokemon.pokemonStats.ivsList
        // Six stat columns of 35 pixels each make the IV block 210 pixels wide.
        val ivTable = createIVTable(iv)
        mainTable.add(ivTable).padRight(5f)

        // ========== PRICE (width 70px) ==========
        val priceTable = VisTable()
        val priceHeader = localeService.get("price_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        priceTable.add(priceHeader).center().row()
        // Affordability recolors only the price value. The header above it keeps the primary
        // color.
        val priceColor = if (pokemon.tradeHouseEntity.price > playerMoney) DialogColors.ERROR else DialogColors.TEXT_SECONDARY
        val priceText = "${formatter.format(pokemon.tradeHouseEntity.price)} F"
        val priceLabel = priceText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, priceColor)
        priceTable.add(priceLabel).center()
        mainTable.add(priceTable).width(70f).padRight(5f)

        // ========== OWNER NAME with Cut Off (width 70px) ==========
        val ownerTable = VisTable()
        // The owner header and value both get the 70 width, so the ellipsis cuts a long owner name
        // at the column edge.
        val ownerHeader = localeService.get("owner_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        ownerTable.add(ownerHeader).width(70f).center().row()
        val ownerName = pokemon.tradeHouseEntity.ownerName
        val ownerLabel = ownerName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.TEXT_SECONDARY).apply {
            setEllipsis(true)
            setWrap(false)
        }
        ownerTable.add(ownerLabel).width(70f).center()
        mainTable.add(ownerTable).width(70f).padRight(5f)

        // ========== EXPIRES (days) ==========
        val expiryTable = VisTable()
        val expiryHeader = localeService.get("expires_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        expiryTable.add(expiryHeader).center().row()
        // Buy rows show this number in the disabled color, even when the span has gone negative.
        val expiryText = "${getExpiry(pokemon.tradeHouseEntity).number}d"
        val expiryLabel = expiryText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.DISABLED)
        expiryTable.add(expiryLabel).center()
        mainTable.add(expiryTable).width(50f).padRight(5f)

        // ========== ACTION BUTTONS ==========
        val buttonTable = VisTable()

        // View button
        if (onViewClick != null) {
            // The view button is optional and, when present, sits before Buy with a 4-pixel gap.
            val viewButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("view_button")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.INFO
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        // Passes the stack, the actor the caller placed.
                        onViewClick(stack)
                    }
                })
            }
            // View and Buy are 45 by 32 here, smaller than the normal card's 70 and 75 by 40,
            // inside a 50-pixel row.
            buttonTable.add(viewButton).size(45f, 32f).padRight(4f)
        }

        // Buy button
        val buyButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService.get("buy_button")
            fontSize = 12
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            tintColor = DialogColors.SUCCESS
        }.build().apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    onBuyClick()
                }
            })
        }
        buttonTable.add(buyButton).size(45f, 32f)

        mainTable.add(buttonTable)

        // expand and fill let mainTable take the whole card, so the card's background spans the
        // full size the caller gives it.
        card.add(mainTable).expand().fill()

        // Like the item row, the hover listener is given the card table rather than the stack.
        card.addListener(PokemonBuyCardHoverListener(card))

        stack.add(card)

        // Use stack for membership border overlay
        if (pokemon.tradeHouseEntity.hasMembership) {
            // This is the same translucent gold frame as on item rows: full size, 30% alpha, and
            // not touchable, so the buttons beneath keep receiving clicks.
            val border = VisImage(V2UI.COMMON_ATLAS.getNinePatchRegion("textinput"))
            border.setColor(Color.GOLD)
            stack.addActor(border)
            border.setFillParent(true)
            border.touchable = Touchable.disabled
            border.color.a = 0.3f
        }

        return stack
    }

    /**
     * Create a list card for one of the user's listed items
     * Shows item icon, name, quantity, owner, expiry, price, and remove/re-add buttons
     * Includes gold tint for membership users
     * @param isProMode Whether to use horizontal pro mode layout
     */
    @JvmStatic
    @JvmOverloads
    fun createItemListCard(
        item: NetworkProtocol.NetworkMessage.NetworkTradeHouseItem,
        onRemoveClick: () -> Unit,
        onReAddClick: (() -> Unit)? = null,
        isProMode: Boolean = false
    ): Actor {
        // List cards take no money argument and do no affordability check. The buttons depend on
        // whether the listing has expired and whether a re-add callback is given.
        return if (isProMode) {
            createItemListCardProMode(item, onRemoveClick, onReAddClick)
        } else {
            createItemListCardNormalMode(item, onRemoveClick, onReAddClick)
        }
    }

    /**
     * Create the normal mode item list card (vertical layout)
     */
    private fun createItemListCardNormalMode(
        item: NetworkProtocol.NetworkMessage.NetworkTradeHouseItem,
        onRemoveClick: () -> Unit,
        onReAddClick: (() -> Unit)?
    ): Actor {
        // Wrapped in a Stack, like the Pokemon cards; the stack is what is returned.
        val stack = Stack()
        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        card.pad(CARD_PADDING)

        val itemData = itemDataWrapper.getItem(item.itemId)
        val days = getExpiry(item.tradeHouseEntity)
        // Counted as expired when the parsed span reports negative, that is when the expiry
        // instant is before now. This flag decides which buttons appear.
        val isExpired = days.negative()

        // Item icon
        val icon = VisImage(ItemUIUtils.getItemIcon(itemData.itemId))
        val iconContainer = Container<com.badlogic.gdx.scenes.scene2d.Actor>(icon)
        iconContainer.center()
        // The icon has 18 pixels above it and 6 below, compared with 4 and 3 on buy cards.
        card.add(iconContainer).size(ICON_SIZE_ITEM).center().padTop(18f).padBottom(6f).row()

        // Item name (translated)
        val itemName = ItemUIUtils.getTranslatedName(itemData.itemId)
        // The !! throws if no translation exists for the id, as in the buy card.
        val nameLabel = itemName!!.toPBOLabel("assets/ui/font/toxigenesis.ttf", 11, DialogColors.TEXT_PRIMARY).apply {
            setAlignment(Align.center)
            setEllipsis(true)
            setWrap(false)
        }
        card.add(nameLabel).width(CARD_WIDTH - 10f).center().padBottom(3f).row()

        // Quantity
        val quantityLabel = localeService.get("item_quantity_compact", item.tradeHouseEntity.quantity)
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.VALUE)
        // The quantity uses the same compact locale pattern as the buy card.
        card.add(quantityLabel).center().padBottom(ELEMENT_SPACING).row()

        // Owner
        val ownerLabel = localeService.get("owner_label", item.tradeHouseEntity.ownerName)
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 11, DialogColors.TEXT_SECONDARY)
        // The owner line comes from the owner_label pattern here, whereas the buy card builds it
        // from a fixed English prefix.
        card.add(ownerLabel).center().padBottom(1f).row()

        // Expires
        val expiresLabel = localeService.get("expires_in_short", days.number)
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.DISABLED)
        // The same number shown on buy cards is passed to expires_in_short. Once the listing has
        // expired, the number comes from a negative span.
        card.add(expiresLabel).center().row()

        // Price with currency
        val priceLabel = localeService.get("price_with_currency", formatter.format(item.tradeHouseEntity.price))
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)
        // The price is formatted before it is handed to the locale pattern, so the pattern only
        // places the already grouped number.
        card.add(priceLabel).center().padBottom(3f).row()

        // Remove/Re-add button table
        if (isExpired && onReAddClick != null) {
            // Both conditions are needed. An expired listing with no re-add callback, or any
            // listing that has not expired, falls to the single red Remove button in the else
            // branch.
            val buttonTable = VisTable()

            // In the expired case, Remove uses the secondary tint and Re-add the warning tint, and
            // both are 60 by 40.
            val removeButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("remove_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.TEXT_SECONDARY
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onRemoveClick()
                    }
                })
            }
            // The two 60-pixel buttons plus a 4-pixel gap take 124 of the 175 usable width.
            buttonTable.add(removeButton).width(60f).height(40f)

            val reAddButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("re_add_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.WARNING
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        // Called on every click. The button stays enabled afterwards, so repeat
                        // clicks reach the callback again.
                        onReAddClick()
                    }
                })
            }
            buttonTable.add(reAddButton).width(60f).height(40f).padLeft(4f)

            card.add(buttonTable)
        } else {
            // Every other case gets one Remove button in the error tint, with a 13-point font,
            // sized like the buy card's Buy button.
            val removeButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("remove_text")
                fontSize = 13
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.ERROR
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onRemoveClick()
                    }
                })
            }
            // Centred as the card's last cell.
            card.add(removeButton).size(BUTTON_WIDTH_BUY, BUTTON_HEIGHT_BUY).center()
        }

        // The tint below is set on the card table, so it does not matter that the card is already
        // in the stack.
        stack.add(card)

        // Gold tint for membership users
        if (item.tradeHouseEntity.hasMembership) {
            // Actor.setColor copies the gold values into the card's color, and the table draws its
            // background with that color.
            card.color = Color.GOLD
        }

        return stack
    }

    /**
     * Create a pro mode list card for an item (horizontal layout)
     * Shows item icon, name, quantity, price, expiry, and action buttons
     */
    private fun createItemListCardProMode(
        item: NetworkProtocol.NetworkMessage.NetworkTradeHouseItem,
        onRemoveClick: () -> Unit,
        onReAddClick: (() -> Unit)?
    ): Actor {
        val stack = Stack()

        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        // Zero side padding, like the Pokemon rows. Widths are icon 46, name 156, quantity 65,
        // price 85 and expiry 55, then buttons of 143 when expired with re-add or 80 otherwise,
        // for a total of 550 or 487.
        card.pad(3f, 0f, 3f, 0f)

        val itemData = itemDataWrapper.getItem(item.itemId)
        // Computed once and used for both the expiry text and the button choice, so they agree.
        // Neither is refreshed later as time passes.
        val days = getExpiry(item.tradeHouseEntity)
        val isExpired = days.negative()

        val mainTable = VisTable()

        // Item icon
        val icon = VisImage(ItemUIUtils.getItemIcon(itemData.itemId))
        val iconContainer = Container<Actor>(icon)
        iconContainer.center()
        // The 40-pixel icon matches the item buy row.
        mainTable.add(iconContainer).size(40f, 40f).padRight(6f)

        // Item Name
        val nameTable = VisTable()
        val itemName = ItemUIUtils.getTranslatedName(itemData.itemId)
        val nameLabel = itemName!!.toPBOLabel("assets/ui/font/toxigenesis.ttf", 11, DialogColors.TEXT_PRIMARY).apply {
            setEllipsis(true)
            setWrap(false)
        }
        nameTable.add(nameLabel).width(150f).left()
        // The name cell and its wrapper both get 150, so the ellipsis cuts at the column edge.
        mainTable.add(nameTable).width(150f).padRight(6f)

        // Quantity
        val qtyTable = VisTable()
        val qtyHeader = localeService.get("qty_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        qtyTable.add(qtyHeader).center().row()
        // The quantity shows as a bare number under its header, without the x prefix used in buy
        // rows.
        val qtyValue = item.tradeHouseEntity.quantity.toString().toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.VALUE)
        qtyTable.add(qtyValue).center()
        mainTable.add(qtyTable).width(60f).padRight(5f)

        // Price
        val priceTable = VisTable()
        val priceHeader = localeService.get("price_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        priceTable.add(priceHeader).center().row()
        // List rows always show the price in the secondary color, because there is no money to
        // compare it against.
        val priceValue = "${formatter.format(item.tradeHouseEntity.price)} F".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.TEXT_SECONDARY)
        priceTable.add(priceValue).center()
        mainTable.add(priceTable).width(80f).padRight(5f)

        // Expires
        val expiryTable = VisTable()
        val expiryHeader = localeService.get("expires_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        expiryTable.add(expiryHeader).center().row()
        // Unlike buy rows, an expired listing shows its number in the error color.
        val expiryValue = "${days.number}d".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, if (isExpired) DialogColors.ERROR else DialogColors.DISABLED)
        expiryTable.add(expiryValue).center()
        mainTable.add(expiryTable).width(50f).padRight(5f)

        // Action buttons
        val buttonTable = VisTable()

        // Re-add appears only for an expired listing, and only when a callback is given. Otherwise
        // a single, wider Remove button in the error tint is shown.
        if (isExpired && onReAddClick != null) {
            val removeButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("remove_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.TEXT_SECONDARY
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onRemoveClick()
                    }
                })
            }
            // 70 + 3 + 70 = 143 pixels for the two buttons.
            buttonTable.add(removeButton).size(70f, 32f).padRight(3f)

            val reAddButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("re_add_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.WARNING
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onReAddClick()
                    }
                })
            }
            // Re-add is the last cell in the button table, with no gap after it.
            buttonTable.add(reAddButton).size(70f, 32f)
        } else {
            val removeButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("remove_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.ERROR
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onRemoveClick()
                    }
                })
            }
            // A lone Remove button takes 80 pixels.
            buttonTable.add(removeButton).size(80f, 32f)
        }

        mainTable.add(buttonTable)

        // mainTable fills the card, so the background spans the size the caller gives it.
        card.add(mainTable).expand().fill()

        // The hover listener is given the card table, not the stack.
        card.addListener(ItemListCardHoverListener(card))

        stack.add(card)

        // Use stack for membership border overlay
        if (item.tradeHouseEntity.hasMembership) {
            // The same translucent, non-touchable gold frame as on the other pro rows, so clicks
            // still reach Remove and Re-add beneath it.
            val border = VisImage(V2UI.COMMON_ATLAS.getNinePatchRegion("textinput"))
            border.setColor(Color.GOLD)
            stack.addActor(border)
            border.setFillParent(true)
            border.touchable = Touchable.disabled
            border.color.a = 0.3f
        }

        return stack
    }

    /**
     * Create a list card for one of the user's listed Pokemon
     * Shows Pokemon sprite, name, level, expiry, price, and remove/re-add/view buttons
     * Includes gold tint for membership users
     * @param isProMode Whether to use horizontal pro mode layout
     */
    @JvmStatic
    @JvmOverloads
    fun createPokemonListCard(
        pokemon: NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon,
        onRemoveClick: () -> Unit,
        onReAddClick: (() -> Unit)? = null,
        onViewClick: ((Actor) -> Unit)? = null,
        isProMode: Boolean = false
    ): Actor {
        // Re-add and view callbacks both default to null, so the shortest call gives a card whose
        // only button is Remove.
        return if (isProMode) {
            createPokemonListCardProMode(pokemon, onRemoveClick, onReAddClick, onViewClick)
        } else {
            createPokemonListCardNormalMode(pokemon, onRemoveClick, onReAddClick, onViewClick)
        }
    }

    /**
     * Create the normal mode Pokemon list card (vertical layout)
     */
    private fun createPokemonListCardNormalMode(
        pokemon: NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon,
        onRemoveClick: () -> Unit,
        onReAddClick: (() -> Unit)?,
        onViewClick: ((Actor) -> Unit)?
    ): Actor {
        // Callers receive this stack, and so does onViewClick.
        val stack = Stack()
        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        card.pad(CARD_PADDING)

        val days = getExpiry(pokemon.tradeHouseEntity)
        // A negative span marks the listing as expired and selects the button branch below.
        val isExpired = days.negative()

        // Pokemon sprite
        val icon = VisImage(PokemonUIUtils.getPokemonNewIcons(pokemon.pokedexNumber, pokemon.shiny, pokemon.alpha))
        val iconContainer = Container<com.badlogic.gdx.scenes.scene2d.Actor>(icon)
        iconContainer.center()
        // Same 18 and 6 pixel pads as the item list card, around the 68-pixel sprite.
        card.add(iconContainer).size(68f).center().padTop(18f).padBottom(6f).row()

        // Pokemon name and level
        val nameTable = VisTable()
        val pokemonName = PokemonUIUtils.getTranslatedName(pokemon.pokedexNumber)
        // The !! throws if the Pokedex number has no translated name.
        val nameLabel = pokemonName!!.toPBOLabel("assets/ui/font/toxigenesis.ttf", 11, DialogColors.TEXT_PRIMARY).apply {
            setAlignment(Align.center)
            setEllipsis(true)
        }
        nameTable.add(nameLabel).padRight(3f)

        // Level
        val levelLabel = "Lv${pokemon.level}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.VALUE)
        nameTable.add(levelLabel)
        card.add(nameTable).center().padBottom(ELEMENT_SPACING).row()

        // Expires
        val expiryLabel = localeService.get("expires_in_short", days.number)
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.DISABLED)
        // Pokemon list cards have no owner line, unlike the buy cards.
        card.add(expiryLabel).center().row()

        // Price with currency
        val priceLabel = localeService.get("price_with_currency", formatter.format(pokemon.tradeHouseEntity.price))
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)
        // The price is grouped before it reaches the locale pattern. It is always shown in the
        // secondary color.
        card.add(priceLabel).center().padBottom(3f).row()

        // Remove/Re-add and View button row
        if (isExpired && onReAddClick != null) {
            // When expired with a re-add callback, the row holds up to three 60 by 40 buttons with
            // 4-pixel gaps: Remove, Re-add, then View if a callback exists, 188 pixels in all.
            val buttonTable = VisTable()

            val removeButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("remove_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.TEXT_SECONDARY
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onRemoveClick()
                    }
                })
            }
            buttonTable.add(removeButton).width(60f).height(40f)

            val reAddButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("re_add_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.WARNING
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onReAddClick()
                    }
                })
            }
            buttonTable.add(reAddButton).width(60f).height(40f).padLeft(4f)

            // View is optional in both branches and always comes last.
            if (onViewClick != null) {
                val viewButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("view_button")
                    fontSize = 12
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    tintColor = DialogColors.INFO
                }.build().apply {
                    addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent, actor: Actor) {
                            // Receives the outer stack, the actor returned to the caller.
                            onViewClick(stack)
                        }
                    })
                }
                buttonTable.add(viewButton).width(60f).height(40f).padLeft(4f)
            }

            card.add(buttonTable)
        } else {
            // Every other case still gets a button table, so the optional View button can sit next
            // to Remove.
            val buttonTable = VisTable()

            val removeButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("remove_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.ERROR
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onRemoveClick()
                    }
                })
            }
            // Remove uses the error tint here. The View button follows, after a 4-pixel gap, only
            // when onViewClick is set.
            buttonTable.add(removeButton).width(60f).height(40f)

            if (onViewClick != null) {
                val viewButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("view_button")
                    fontSize = 12
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    tintColor = DialogColors.INFO
                }.build().apply {
                    addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent, actor: Actor) {
                            onViewClick(stack)
                        }
                    })
                }
                buttonTable.add(viewButton).width(60f).height(40f).padLeft(4f)
            }

            // Centred as the card's last cell.
            card.add(buttonTable).center()
        }

        stack.add(card)

        // Gold tint for membership users
        if (pokemon.tradeHouseEntity.hasMembership) {
            // The gold tint is applied to the card inside the stack. Setting the color copies the
            // values, so Color.GOLD is unchanged.
            card.color = Color.GOLD
        }

        return stack
    }

    /**
     * Create a pro mode list card for a Pokemon (horizontal layout, 760px)
     * Shows sprite, name/level, nature, IVs, price, expires, and action buttons
     */
    private fun createPokemonListCardProMode(
        pokemon: NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon,
        onRemoveClick: () -> Unit,
        onReAddClick: (() -> Unit)?,
        onViewClick: ((Actor) -> Unit)?
    ): Actor {
        val stack = Stack()

        val card = VisTable()
        card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        // With no side padding, the column widths are sprite 54, name 116, nature 60, IVs 215,
        // price 75 and expiry 55, for 575. The buttons add 149 when expired with re-add and view
        // (724 total), or 103 with view otherwise (678).
        card.pad(3f, 0f, 3f, 0f)

        // Read once, for both the expiry color and the choice of buttons.
        val days = getExpiry(pokemon.tradeHouseEntity)
        val isExpired = days.negative()

        val mainTable = VisTable()

        // ========== SPRITE (48x48) ==========
        val icon = VisImage(PokemonUIUtils.getPokemonNewIcons(pokemon.pokedexNumber, pokemon.shiny, pokemon.alpha))
        val iconContainer = Container<Actor>(icon)
        iconContainer.center()
        // The sprite cell is 48 by 48 here, against 68 in the normal layout.
        mainTable.add(iconContainer).size(48f, 48f).padRight(6f)

        // ========== POKEMON NAME with Cut Off (width 110px) ==========
        val nameTable = VisTable()
        val pokemonName = PokemonUIUtils.getTranslatedName(pokemon.pokedexNumber)
        // Level and name are joined so the 110-pixel ellipsis cuts them together. Level 50 gives
        // Lv. 50 followed by the name.
        val nameText = "Lv. ${pokemon.level} $pokemonName"
        val nameLabel = nameText.toPBOLabel("assets/ui/font/toxigenesis.ttf", 11, DialogColors.TEXT_PRIMARY).apply {
            setEllipsis(true)
            setWrap(false)
        }
        nameTable.add(nameLabel).width(110f).left()
        mainTable.add(nameTable).width(110f).padRight(6f)

        // ========== NATURE (width 55px) ==========
        val natureTable = VisTable()
        val natureHeader = localeService.get("nature_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        natureTable.add(natureHeader).center().row()
        val natureValue = pokemon.nature.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.TEXT_PRIMARY)
        natureTable.add(natureValue).center()
        // The nature column is the same as in the Pokemon buy row, holding the raw nature string
        // from the message.
        mainTable.add(natureTable).width(55f).padRight(5f)

        // ========== IV STATS (one column per stat) ==========
        val iv = pokemon.pokemonStats.ivsList
        // The IV block is built by the same helper as the buy row, so the columns match between
        // the two lists.
        val ivTable = createIVTable(iv)
        mainTable.add(ivTable).padRight(5f)

        // ========== PRICE (width 70px) ==========
        val priceTable = VisTable()
        val priceHeader = localeService.get("price_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        priceTable.add(priceHeader).center().row()
        val priceValue = "${formatter.format(pokemon.tradeHouseEntity.price)} F".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, DialogColors.TEXT_SECONDARY)
        priceTable.add(priceValue).center()
        // List rows have no money to compare against, so the price keeps the secondary color.
        mainTable.add(priceTable).width(70f).padRight(5f)

        // ========== EXPIRES (days) ==========
        val expiryTable = VisTable()
        val expiryHeader = localeService.get("expires_text").toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
        expiryTable.add(expiryHeader).center().row()
        // The error color marks an expired listing, the same rule as in the item list row.
        val expiryValue = "${days.number}d".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 10, if (isExpired) DialogColors.ERROR else DialogColors.DISABLED)
        expiryTable.add(expiryValue).center()
        mainTable.add(expiryTable).width(50f).padRight(5f)

        // ========== ACTION BUTTONS ==========
        val buttonTable = VisTable()

        // Expired rows fit three buttons with 11-point text into 50, 50 and 45 pixels.
        if (isExpired && onReAddClick != null) {
            val removeButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("remove_text")
                fontSize = 11
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.TEXT_SECONDARY
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onRemoveClick()
                    }
                })
            }
            // A 2-pixel gap follows each of the first two buttons.
            buttonTable.add(removeButton).size(50f, 32f).padRight(2f)

            val reAddButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("re_add_text")
                fontSize = 11
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.WARNING
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onReAddClick()
                    }
                })
            }
            // Re-add keeps its 2-pixel right pad even when no View button follows it.
            buttonTable.add(reAddButton).size(50f, 32f).padRight(2f)

            if (onViewClick != null) {
                val viewButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("view_button")
                    fontSize = 11
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    tintColor = DialogColors.INFO
                }.build().apply {
                    addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent, actor: Actor) {
                            onViewClick(stack)
                        }
                    })
                }
                // View is last and 45 wide, as in the other pro rows.
                buttonTable.add(viewButton).size(45f, 32f)
            }
        } else {
            // In the unexpired branch, Remove is 55 wide with 12-point text and a 3-pixel gap
            // before the optional 45-pixel View button.
            val removeButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("remove_text")
                fontSize = 12
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.ERROR
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        onRemoveClick()
                    }
                })
            }
            buttonTable.add(removeButton).size(55f, 32f).padRight(3f)

            if (onViewClick != null) {
                val viewButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("view_button")
                    fontSize = 12
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    tintColor = DialogColors.INFO
                }.build().apply {
                    addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent, actor: Actor) {
                            onViewClick(stack)
                        }
                    })
                }
                // The row is 55 + 3 + 45 = 103 pixels when the view button is present.
                buttonTable.add(viewButton).size(45f, 32f)
            }
        }

        mainTable.add(buttonTable)

        card.add(mainTable).expand().fill()

        // The hover listener is given the card table, not the stack.
        card.addListener(PokemonListCardHoverListener(card))

        stack.add(card)

        // Use stack for membership border overlay
        if (pokemon.tradeHouseEntity.hasMembership) {
            // The same 30% gold frame as on the other pro rows. It is not touchable, so the
            // buttons beneath it keep receiving clicks.
            val border = VisImage(V2UI.COMMON_ATLAS.getNinePatchRegion("textinput"))
            border.setColor(Color.GOLD)
            stack.addActor(border)
            border.setFillParent(true)
            border.touchable = Touchable.disabled
            border.color.a = 0.3f
        }

        return stack
    }

    /**
     * Time left from now until the listing's expiry
     */
    private fun getExpiry(entity: NetworkProtocol.NetworkMessage.TradeHouseEntity): DurationParser {
        // Builds a Joda Duration from now to the expiry instant, so it is positive while the
        // listing is live and negative after expiry. An expiry three days ahead gives a three-day
        // span, and one a day ago gives minus one day. The clock is read on each call, so a card
        // keeps the value from the moment it was built.
        return DurationParser.from(
            Duration(DateTimeProvider.getLocalDateTimeNow(), DateTimeProvider.fromMillis(entity.expiryMillis)).toDuration()
        )
    }

    /**
     * Create a table showing IV stats with color coding
     * Layout: a header row of stat names above a row of IV values
     */
    private fun createIVTable(ivsList: List<NetworkProtocol.NetworkMessage.PokemonStatValue>): VisTable {
        // Two nested rows, headers above values, each made of six 35-pixel cells, so every value
        // sits directly under its stat name.
        val ivTable = VisTable()

        // Keyed by statNum. If two entries share a number the later one wins, and the order of the
        // incoming list does not matter because columns are read by key.
        val ivMap = ivsList.associateBy { it.statNum }
        // Columns appear in this order, keyed by statNum. Key 2 sits under the def_text header and
        // key 3 under spa_text, so the header order and the number order are the same.
        // Swapping an entry moves both its header and its value, because each pair holds them
        // together.
        val statOrder = listOf(
            0 to localeService.get("hp_text"),
            1 to localeService.get("atk_text"),
            2 to localeService.get("def_text"),
            3 to localeService.get("spa_text"),
            4 to localeService.get("spd_text"),
            5 to localeService.get("spe_text")
        )

        // Header row (stat names)
        val headerRow = VisTable()
        // Header labels come from the localized names in statOrder, in that order.
        statOrder.forEach { (_, statName) ->
            val header = statName.toPBOLabel("assets/ui/font/toxigenesis.ttf", 10, DialogColors.TEXT_PRIMARY)
            headerRow.add(header).width(35f).center()
        }
        // row() puts the value row below the headers.
        ivTable.add(headerRow).row()

        // Value row (IV values with color)
        val valueRow = VisTable()
        statOrder.forEach { (statNum, _) ->
            val iv = ivMap[statNum]?.stat ?: 0
            // A stat missing from the list is shown as 0 and falls into the lowest color band.
            val ivColor = getIVColor(iv)
            // The raw number is shown with no suffix.
            val ivLabel = iv.toString().toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 11, ivColor)
            // The same 35-pixel width as the headers keeps each value centred under its name.
            valueRow.add(ivLabel).width(35f).center()
        }
        ivTable.add(valueRow)

        // The caller adds this table as a single cell in its row.
        return ivTable
    }

    /**
     * Get color for IV value
     * Purple for perfect 31, green for good, yellow for medium, grey for bad
     */
    private fun getIVColor(iv: Int): Color {
        // The bands are checked from the top down: exactly 31 is purple, 21 to 30 green, 11 to 20
        // yellow, and anything below 11 grey. For example, 25 fails the first test and passes iv
        // >= 21, so it is green. A value above 31 also lands in green.
        return when {
            // A new Color is created on each call, so a label's color does not share an object
            // with any other label.
            iv == 31 -> Color(0.8f, 0.4f, 1f, 1f)  // Purple for perfect
            iv >= 21 -> Color(0.4f, 0.9f, 0.4f, 1f) // Green for good
            iv >= 11 -> Color(1f, 0.85f, 0.4f, 1f) // Yellow for medium
            else -> Color(0.7f, 0.7f, 0.7f, 1f)     // Grey for bad
        }
    }

    /**
     * Get card width for normal mode
     */
    @JvmStatic
    fun getCardWidth(): Float = CARD_WIDTH

    /**
     * Get item card height for normal mode
     */
    @JvmStatic
    fun getItemCardHeight(): Float = CARD_HEIGHT_ITEM

    /**
     * Get Pokemon card height for normal mode
     */
    @JvmStatic
    fun getPokemonCardHeight(): Float = CARD_HEIGHT_POKEMON

    /**
     * Get pro mode card width
     */
    @JvmStatic
    fun getProCardWidth(): Float = PRO_CARD_WIDTH

    /**
     * Get pro mode item card height
     */
    @JvmStatic
    fun getProItemCardHeight(): Float = PRO_CARD_HEIGHT_ITEM

    /**
     * Get pro mode Pokemon card height
     */
    @JvmStatic
    fun getProPokemonCardHeight(): Float = PRO_CARD_HEIGHT_POKEMON
}
