/*
 * A scene2d shop window that lets the player browse a list of priced items, filter them by
 * category and search text, sort them, and gather them into a cart before paying with a locally
 * tracked currency balance. Building the layout fills lateinit widget fields that later refreshes
 * depend on, which is why grid refreshes are guarded until those fields exist. Every change to
 * category, search, sort, currency or favorites rebuilds the item grid from `filterAndSortItems`,
 * and cart changes rebuild the cart panel. Checkout deducts the cost from the local balance,
 * records history and statistics through `ShopPreferencesManager`, empties the cart and passes the
 * purchased set to `purchaseCallback`.
 */
package com.jalvera.game.client.ui.dialogs.shop

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisDialog
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisScrollPane
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.common.data.ItemType
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.screens.MainGameScreen
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

import java.text.DecimalFormat

import org.apache.commons.lang3.StringUtils

/**
 * Modern shop dialog with improved UI/UX design
 */
class ModernShopDialog(
    shopName: String,
    private val shopItems: List<ShopItem>,
    mapManager: MapManager,
    private val purchaseCallback: (Set<PurchaseItem>) -> Unit,
    availableCurrency: Int,
    val uiStage: Stage,
    private val shopType: ShopType = ShopType.STANDARD_MART,
    private val shopId: ShopIdentifier,
    private val ourPlayer: OurPlayer,
    private val currencyItemId: Int? = null,
) : PBOWindow(mapManager) {

    /**
     * Groups three optional ids for the shop; every field defaults to null, so any subset can be
     * supplied.
     */
    data class ShopIdentifier(val martId: Int? = null, val npcId: Int? = null, val mapId: Int? = null)

    /**
     * Shared store for favorites, purchase history and statistics; every read and write here goes
     * through the id from `getCurrentPlayerId`.
     */
    private val preferencesManager = ShopPreferencesManager.getInstance()
    val localeService = LocaleService.of("shop")

    /**
     * Only `MULTI_CURRENCY` changes behaviour in this class, and only together with a non-null
     * `currencyItemId`, when the cart header shows that item's translated name instead of the
     * generic currency text.
     */
    enum class ShopType {
        STANDARD_MART,
        MULTI_CURRENCY,
    }

    companion object {
        // Reusable favorite button style
        private val favoriteButtonStyle by lazy {
            // Built once on first use and shared by every favorite button. Only the checked state
            // differs: a filled star tinted gold, against an empty star for up, down and over.
            VisImageButton.VisImageButtonStyle().apply {
                up = V2UI.COMMON_ATLAS.getRegion("StarEmptyIconWhite")
                down = V2UI.COMMON_ATLAS.getRegion("StarEmptyIconWhite")
                over = V2UI.COMMON_ATLAS.getRegion("StarEmptyIconWhite")
                checked = V2UI.COMMON_ATLAS.getRegion("StarFilledIconWhite").tint(Color.GOLD)
            }
        }

        // Helper functions for quantity operations
        fun incrementQuantity(quantityField: VisTextField, maxAffordable: Int) {
            // Text that is empty or not a number counts as 1, so the result is at least 2 before
            // the cap; with `maxAffordable` 3 and text "3", the field stays at "3".
            val current = quantityField.text.toIntOrNull() ?: 1
            val newValue = (current + 1).coerceAtMost(maxAffordable)
            quantityField.text = newValue.toString()
        }
        
        fun decrementQuantity(quantityField: VisTextField) {
            // Text that is not a number counts as 1; the result never drops below 1, so "1" stays
            // "1" and "" becomes "1".
            val current = quantityField.text.toIntOrNull() ?: 1
            val newValue = (current - 1).coerceAtLeast(1)
            quantityField.text = newValue.toString()
        }
    }

    /**
     * `PurchaseItem` is a data class handed out in a Set; since the cart holds one entry per item
     * id, two entries can never be equal and collapse.
     */
    data class ShopItem(val itemId: Int, val price: Int)
    data class PurchaseItem(val itemId: Int, val quantity: Int)

    /**
     * Starts as ALL and changes only through the category button listener; every refresh filters
     * by it.
     */
    var currentCategory: ShopCategory = ShopCategory.ALL
    /**
     * Keyed by item id, so adding an item already in the cart raises that entry's quantity instead
     * of adding a second row. `mutableMapOf` keeps insertion order, which is the order the cart
     * rows are drawn in.
     */
    val shoppingCart = mutableMapOf<Int, CartItem>()
    /**
     * Created in `createItemsPanel`; `refreshItemGrid` checks `isInitialized` before using it
     * because a category button can trigger a refresh before the items panel exists.
     */
    lateinit var itemGridContainer: VisTable
    private lateinit var itemScrollPane: VisScrollPane
    private lateinit var cartItemsContainer: VisTable
    private lateinit var cartTotalLabel: VisLabel
    private lateinit var cartPanel: VisTable
    private lateinit var cartScrollPane: VisScrollPane
    /**
     * Assigned in `createTopBar`; the SLASH key handler focuses it, so that handler depends on the
     * top bar being built.
     */
    lateinit var searchField: VisTextField
    lateinit var sortSelectBox: SelectBox<SortOption>
    private lateinit var currencyLabel: VisLabel

    var currentSortOption: SortOption = SortOption.NAME_ASC
    /**
     * Stored lowercased on every edit; an empty string means no search filtering.
     */
    var searchQuery = ""
    /**
     * Filled from the preferences store at construction and written back on every toggle, checkout
     * and close.
     */
    private val favorites = mutableSetOf<Int>()
    private val purchaseHistory = mutableListOf<PurchaseRecord>()

    /**
     * Local copy of the balance; checkout lowers it directly and `updateCurrency` overwrites it,
     * while price colors, affordable caps and checkout checks all read it.
     */
    private var playerCurrency = availableCurrency
    private lateinit var categoryButtonGroup: ButtonGroup<TextButton>

    /**
     * `quantity` is mutable so `addToCart` can raise an existing entry in place.
     */
    data class CartItem(val shopItem: ShopItem, var quantity: Int)
    data class PurchaseRecord(val itemId: Int, val quantity: Int, val timestamp: Long)
    /**
     * Counters kept per item id in the statistics map; `checkout` raises `timesPurchased` once per
     * purchase and adds the bought quantity to `totalQuantity`.
     */
    data class ItemStatistics(
        var timesPurchased: Int = 0,
        var totalQuantity: Int = 0,
        var lastPurchaseTime: Long = 0L,
    )

    init {
        // Favorites and history must be loaded before the layout is built, because category counts
        // and the checked state of each favorite button are worked out while the widgets are
        // created.
        loadUserPreferences()
        setupWindow()
        val content = createContent()
        // The content is added before the title and window styling are applied, and before the
        // window is sized to 1100 by 600.
        add(content).pad(8f)
        addCenteredTitleWithCloseButtonCommon(
            shopName.toPBOLabel(font = "assets/ui/font/toxigenesis.ttf", size = 16, color = V2UI.COLOR_HEADER),
            -8,
            22,
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        isResizable = true
        setSize(1100f, 600f)
        // The window joins the stage before centering and before the first grid fill, so centering
        // uses the stage size and the fill can set the stage's scroll focus.
        uiStage.addActor(this)
        centerWindow()
        refreshItemGrid()
    }

    /**
     * Keyboard shortcuts are handled by one InputListener on the window: ESC closes, TAB moves to
     * the next category, SLASH focuses search, ENTER checks out when affordable, and C sends
     * mouse-wheel scrolling to the cart.
     */
    private fun setupWindow() {
        background = V2UI.getBackgroundForDialogsWithTint()
        centerWindow()
        closeOnEscape()
        addListener(object : InputListener() {
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                when (keycode) {
                    Input.Keys.ESCAPE -> {
                        close()
                        return true
                    }
                    // Tab navigation for categories
                    Input.Keys.TAB -> {
                        // `indexOf` with identity comparison finds the checked button among the
                        // grouped buttons, which leaves out the QUICK_SELL button.
                        val currentIndex = categoryButtonGroup.buttons.indexOf(
                            categoryButtonGroup.checked, true
                        )
                        // Wraps around: with 8 grouped buttons and the last one checked, (7 + 1) %
                        // 8 selects index 0. Checking it fires that button's change listener,
                        // which updates the category and refreshes the grid.
                        val nextIndex = (currentIndex + 1) % categoryButtonGroup.buttons.size
                        categoryButtonGroup.buttons[nextIndex].isChecked = true
                        return true
                    }
                    // Slash for search focus
                    Input.Keys.SLASH -> {
                        // Moves keyboard focus to the search field and selects its text, so typing
                        // replaces the current query.
                        uiStage.keyboardFocus = searchField
                        searchField.selectAll()
                        return true
                    }
                    // Enter for checkout
                    Input.Keys.ENTER -> {
                        // ENTER is consumed only when the cart is non-empty and affordable;
                        // otherwise it falls through to the final `return false` and the event
                        // goes on to other listeners.
                        if (shoppingCart.isNotEmpty()) {
                            val total = shoppingCart.values.sumOf { it.shopItem.price * it.quantity }
                            if (total <= playerCurrency) {
                                checkout()
                                return true
                            }
                        }
                    }
                    // C for cart scroll
                    Input.Keys.C -> {
                        // Gives the cart pane scroll focus so the mouse wheel scrolls the cart
                        // instead of the item grid, which `refreshItemGrid` otherwise claims.
                        uiStage.scrollFocus = cartScrollPane
                        return true
                    }
                }
                // Keys not handled above are reported as unhandled.
                return false
            }
        })
    }

    /**
     * Lays out a top bar above three columns: categories at 150 wide, items at 520 by 420, and the
     * cart at 280 wide.
     */
    private fun createContent(): VisTable {
        val root = VisTable().apply { top() }

        // Top bar with search and sort
        root.add(createTopBar()).fillX().expandX().padBottom(5f).row()

        // Main content area
        val mainContent = VisTable().apply { top() }
        
        // Left sidebar with categories
        mainContent.add(createCategoryPanel()).fillY().width(150f).padRight(6f).top()

        // Center items panel
        mainContent.add(createItemsPanel()).width(520f).height(420f).padRight(6f)

        // Right cart panel
        mainContent.add(createCartPanel()).fillY().width(280f).top()

        // The three-column table takes the remaining space below the top bar.
        root.add(mainContent).fill().expand()
        
        return root
    }

    /**
     * The search field and sort box sit between empty cells 160 and 280 wide, which match the
     * category and cart column widths, so the controls stay centred over the item column.
     */
    private fun createTopBar(): VisTable {
        return VisTable().apply {
            val searchSortContainer = VisTable().apply {
                // Search field
                searchField = V2UI.TextFieldBuilder().apply {
                    fontSize = 14
                }.build().apply {
                    messageText = localeService.get("search_placeholder")
                    addListener(object : ChangeListener() {
                        override fun changed(
                            event: ChangeEvent?,
                            actor: Actor?,
                        ) {
                            // Every keystroke rebuilds the grid; the query is lowercased, although
                            // `containsIgnoreCase` ignores case anyway.
                            searchQuery = searchField.text.lowercase()
                            refreshItemGrid()
                        }
                    })
                }
                
                // Sort dropdown
                sortSelectBox = V2UI.SelectBoxBuilder<SortOption>().apply {
                    fontSize = 14
                }.build().apply {
                    // The dropdown text comes from `SortOption.toString`, which returns
                    // `displayName`.
                    items = Array<SortOption>().apply {
                        add(SortOption.NAME_ASC)
                        add(SortOption.NAME_DESC)
                        add(SortOption.PRICE_ASC)
                        add(SortOption.PRICE_DESC)
                        add(SortOption.TYPE)
                        add(SortOption.FAVORITES_FIRST)
                    }
                    // The initial selection is set before the change listener is attached, so
                    // building the box does not fire a refresh.
                    selected = currentSortOption
                    addListener(object : ChangeListener() {
                        override fun changed(
                            event: ChangeEvent?,
                            actor: Actor?,
                        ) {
                            // A new sort choice is stored and the grid is rebuilt in the new
                            // order.
                            currentSortOption = selected
                            refreshItemGrid()
                        }
                    })
                }
                
                add(searchField).width(200f).height(30f).padRight(10f)
                add(VisLabel(localeService.get("sort_by"), Color.WHITE)).padRight(5f)
                add(sortSelectBox).width(150f).height(30f)
            }

            // Layout: spacer, centered content, spacer
            add().width(160f)
            // The search field and sort box are kept in one centred table between the spacer
            // cells.
            add(searchSortContainer).center()
            add().width(280f)
        }
    }

    /**
     * Builds one button per `ShopCategory`; every category except QUICK_SELL goes into a
     * single-choice group.
     */
    private fun createCategoryPanel(): VisTable {
        return VisTable().apply {
            top()

            // Title
            add(localeService.get("categories").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.HEADER)).center().padBottom(5f).row()

            // Category buttons
            categoryButtonGroup = ButtonGroup<TextButton>().apply {
                // With both limits at 1, exactly one category is checked at a time; checking
                // another unchecks the previous one, and the checked one cannot be unchecked by
                // clicking it.
                setMaxCheckCount(1)
                setMinCheckCount(1)
            }

            // Buttons follow the enum order, so TAB cycles through categories in declaration
            // order.
            for (category in ShopCategory.entries) {
                // QUICK_SELL is built disabled and kept out of the group, so it never becomes the
                // selected category.
                if (category == ShopCategory.QUICK_SELL) {
                    // Quick sell is shown as a disabled button outside the group
                    val btn = createCategoryButton(category, false)
                    add(btn).width(150f).height(44f).padBottom(4f).row()
                } else {
                    val btn = createCategoryButton(category)
                    categoryButtonGroup.add(btn)
                    add(btn).width(150f).height(44f).padBottom(4f).row()
                    // Checking the button here fires its change listener while the items panel
                    // does not yet exist; `refreshItemGrid` returns early in that case.
                    if (category == currentCategory) btn.isChecked = true
                }
            }
        }
    }

    /**
     * Builds a category button whose label carries the item count and whose change listener either
     * switches the category or, when disabled, shows a notice.
     */
    private fun createCategoryButton(category: ShopCategory, enabled: Boolean = true): TextButton {
        // Get category name
        val baseName = when (category) {
            ShopCategory.ALL -> localeService.get("category_all")
            ShopCategory.MEDICINES -> localeService.get("category_medicines")
            ShopCategory.POKEBALLS -> localeService.get("category_pokeballs")
            ShopCategory.BATTLE -> localeService.get("category_battle")
            ShopCategory.TMS -> localeService.get("category_tms")
            ShopCategory.KEY_ITEMS -> localeService.get("category_key_items")
            ShopCategory.FAVORITES -> localeService.get("category_favorites")
            ShopCategory.RECENT -> localeService.get("category_recent")
            ShopCategory.QUICK_SELL -> localeService.get("category_quick_sell")
        }

        // Calculate item count for this category
        val itemCount = when (category) {
            // Counts are computed once when the button is built; the labels are not rebuilt later,
            // so a FAVORITES or RECENT count stays at its opening value. FAVORITES counts favorite
            // ids that appear in this shop.
            ShopCategory.ALL -> shopItems.size
            ShopCategory.MEDICINES -> shopItems.count { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.MEDICINE 
            }
            ShopCategory.POKEBALLS -> shopItems.count { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.POKEBALLS 
            }
            ShopCategory.BATTLE -> shopItems.count { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.BATTLE_ITEMS 
            }
            ShopCategory.TMS -> shopItems.count { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.MACHINES
            }
            ShopCategory.KEY_ITEMS -> shopItems.count { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.GENERAL_ITEMS
            }
            ShopCategory.FAVORITES -> favorites.count { fav -> 
                shopItems.any { it.itemId == fav }
            }
            ShopCategory.RECENT -> {
                // Only the last 20 history records are read, and an item bought several times
                // among them counts once.
                val recentItemIds = purchaseHistory.takeLast(20).map { it.itemId }.toSet()
                shopItems.count { it.itemId in recentItemIds }
            }
            ShopCategory.QUICK_SELL -> 0 // Special case, no count
        }

        // A count of 0 leaves the bare name; for example, 12 shop items makes the ALL label read
        // "<name> (12)".
        val name = if (itemCount > 0 && category != ShopCategory.QUICK_SELL) {
            "$baseName ($itemCount)"
        } else baseName

        return V2UI.SquareTextButtonBuilder().apply {
            text = name
            fontSize = 14
            canBeChecked = true
            tintColor = DialogColors.INFO
        }.build().apply {
            // A disabled button gets a second line with the coming-soon text.
            if (!enabled) {
                isDisabled = true
                setText("$name\n${localeService.get("coming_soon")}")
            }
            addListener(object : ChangeListener() {
                override fun changed(
                    event: ChangeEvent?,
                    actor: Actor?,
                ) {
                    // Only the transition to checked acts; the uncheck that the button group fires
                    // on the previous button is ignored here.
                    if (isChecked) {
                        if (enabled) {
                            currentCategory = category
                            refreshItemGrid()
                        } else {
                            // Show coming soon message
                            isChecked = false // Ensure it stays unchecked
                            // The disabled branch resets the checked state and shows a one-button
                            // dialog on the UI stage.
                            val msg = localeService.get("coming_soon")
                            VisDialog(msg).apply {
                                text(msg)
                                button(localeService.get("ok"))
                                show(uiStage)
                            }
                        }
                    }
                }
            })
        }
    }

    private fun createItemsPanel(): VisTable {
        return VisTable().apply {
            top()
            
            // Scrollable items grid
            itemGridContainer = VisTable().apply {
                top()
            }
            
            // The V2UI scroll pane is cast to VisScrollPane to reach its scrolling settings;
            // horizontal scrolling is turned off and the scroll bars stay visible.
            itemScrollPane = (V2UI.getScrollPane(itemGridContainer) as VisScrollPane).apply {
                setScrollingDisabled(true, false)
                setFadeScrollBars(false)
                setOverscroll(false, false)
            }
            
            add(itemScrollPane).width(510f).height(410f)
        }
    }

    /**
     * Builds the cart column and fills `cartPanel`, `currencyLabel`, `cartItemsContainer`,
     * `cartScrollPane` and `cartTotalLabel`; later cart updates need all of them.
     */
    private fun createCartPanel(): VisTable {
        cartPanel = VisTable().apply {
            top()
            pad(6f)
            
            // Cart header
            val headerTable = VisTable().apply {
                val mainHeaderLabel = localeService.get("cart_title").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.HEADER)

                // The currency label is kept as a field so that checkout and `updateCurrency` can
                // change its text without rebuilding the header.
                val currencyContainer = VisTable().apply {
                    // Get currency name based on shop type
                    val currencyName = if (currencyItemId != null && shopType == ShopType.MULTI_CURRENCY) {
                        ItemUIUtils.getTranslatedName(currencyItemId)
                    } else {
                        localeService.get("currency")
                    }

                    val moneyLabel = "$currencyName:".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, Color.LIGHT_GRAY)
                    currencyLabel = createCurrencyLabel()
                    add(moneyLabel).padRight(4f)
                    add(currencyLabel)
                }

                add(mainHeaderLabel).expandX().center().row()
                add(currencyContainer).expandX().center().row()
            }
            add(headerTable).fillX().padBottom(5f).row()
            
            // Cart items container with V2UI scrollpane
            cartItemsContainer = VisTable().apply {
                top()
            }
                        
            // The cart list scrolls only vertically inside a fixed 300-pixel height.
            cartScrollPane = (V2UI.getScrollPane(cartItemsContainer) as VisScrollPane).apply {
                setScrollingDisabled(true, false)
                setFadeScrollBars(false)
            }
            add(cartScrollPane).height(300f).fillX().expandX().row()
            
            // Total and checkout button
            cartTotalLabel = (localeService.get("total") + ": 0").toPBOLabel(
                font = "assets/ui/font/Tauri-Regular.ttf",
                size = 14,
                color = DialogColors.VALUE
            )
            // Starts at zero; `updateCartDisplay` rewrites the text and color after each cart
            // change.
            add(cartTotalLabel).row()
            
            val checkoutButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("checkout")
                fontSize = 16
                tintColor = DialogColors.SUCCESS
            }.build().apply {
                // Checkout runs through the same `checkout` path as the ENTER key, so the
                // affordability check applies to both.
                addListener(object : ClickListener() {
                    override fun clicked(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                    ) {
                        checkout()
                    }
                })
            }
            
            val clearButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("clear_cart")
                fontSize = 14
                tintColor = DialogColors.COLOR_DANGER
            }.build().apply {
                addListener(object : ClickListener() {
                    override fun clicked(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                    ) {
                        clearCart()
                    }
                })
            }
            
            // Both buttons are direct children of `cartPanel`, which is where `findCheckoutButton`
            // searches for the checkout button.
            add(checkoutButton).width(200f).height(44f).padTop(8f).row()
            add(clearButton).width(200f).height(40f).padTop(4f)
        }
        
        return cartPanel
    }

    /**
     * The first balance text uses the V2UI money formatter; later updates use
     * `DecimalFormat("#,###")` instead.
     */
    private fun createCurrencyLabel(): VisLabel {
        val currencyText = V2UI.getPBO_MONEY_FORMATTER().format(playerCurrency)
        return currencyText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.VALUE)
    }

    /**
     * Rebuilds the whole grid from `filterAndSortItems`, so every card and its quantity field are
     * recreated and each field goes back to 1.
     */
    fun refreshItemGrid() {
        // Returns early when a category button fires during construction, before the items panel
        // has been built.
        if (!::itemGridContainer.isInitialized) return

        itemGridContainer.clear()

        val filteredItems = filterAndSortItems()

        if (filteredItems.isEmpty()) {
            itemGridContainer.add(
                localeService.get("no_items_found").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, Color.GRAY)
            ).center().expand()
            return
        }

        // Item cards layout (single column)
        val scrollPaneWidth = if (this::itemScrollPane.isInitialized && itemScrollPane.width > 0f) {
            // Before the first layout the pane width is 0, so the fixed 510 is used; both paths
            // give a card width of 490 once capped below.
            itemScrollPane.width - 20f
        } else {
            510f // match scroll view width
        }

        // For example, a pane 600 wide gives 580, which is capped to 490.
        val cardWidth = scrollPaneWidth.coerceAtMost(490f)

        // Each card goes in its own row with a minimum height of 115.
        filteredItems.forEach { item ->
            val card = createItemCard(item)
            itemGridContainer.add(card).width(cardWidth).minHeight(115f).padBottom(4f).row()
        }

        // Ensure scroll focus is applied after items are added
        uiStage.scrollFocus = itemScrollPane
    }

    /**
     * Builds one card: icon and details on the left, and on the right a favorite toggle, quantity
     * controls with hold-to-repeat, quick-quantity buttons and an add button.
     */
    private fun createItemCard(itemData: ShopItem): Actor {
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(8f)

            val itemInfo = ItemUIUtils.getItemData(itemData.itemId)
            // The bag quantity is read when the card is built, so it only changes on the next grid
            // rebuild.
            val bagQuantity = ourPlayer.bag.getItemQuantity(itemData.itemId)

            // Main layout with proper spacing
            val mainLayout = VisTable().apply {
                // Item icon with padding
                add(Container(ItemUIUtils.getItemIcon(itemData.itemId).let { VisImage(it) }).apply {
                    center()
                }).size(40f).padRight(8f).center()

                // Item details section
                val detailsTable = VisTable().apply {
                    left()
                    
                    add(
                        ItemUIUtils.getTranslatedName(itemInfo.itemId).toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TEXT_PRIMARY).apply {
                            setWrap(true)
                        }
                    ).width(240f).left().expandX().row()
                    
                    add(
                        ItemUIUtils.getTranslatedDescription(itemInfo.itemId).toPBOLabel(
                            font = "assets/ui/font/Tauri-Regular.ttf",
                            size = 11,
                            color = DialogColors.TEXT_SECONDARY
                        ).apply {
                            setWrap(true)
                        }
                    ).width(240f).left().padTop(4f).row()
                    
                    val priceInfoTable = VisTable().apply {
                        val numberFormat = DecimalFormat("#,###")
                        
                        // Create a subtle background for price/stock
                        val priceBox = VisTable().apply {
                            background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(0f, 0f, 0f, 0.1f))
                            pad(2f, 6f, 2f, 6f)

                            // Colors warn about cost relative to the balance: with 1000 currency,
                            // a price of 1200 is danger, 600 is orange and 400 is green.
                            val priceColor: Color = when {
                                itemData.price > playerCurrency -> DialogColors.COLOR_DANGER
                                itemData.price > playerCurrency * 0.5f -> Color.ORANGE
                                else -> DialogColors.INFO_GREEN
                            }
                            
                            add(localeService.get("price_label").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)).padRight(4f)
                            add(numberFormat.format(itemData.price).toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, priceColor))
                        }

                        val bagBox = VisTable().apply {
                            background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(DialogColors.ITEM_BADGE_BG)
                            pad(2f, 6f, 2f, 6f)

                            add(localeService.get("in_bag").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)).padRight(4f)
                            add(bagQuantity.toString().toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.INFO))
                        }

                        add(priceBox).padRight(8f)
                        add(bagBox)
                    }
                    add(priceInfoTable).left().padTop(4f)
                }
                add(detailsTable).width(240f).expandX().left()
            }
            
            // Right side - Favorite button at top, then quantity controls and Add button
            val actionSection = VisTable().apply {
                top()
                
                // Favorite button at the top right
                val favButton = createFavoriteButton(itemData.itemId).apply {
                    addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent?, actor: Actor?) {
                            toggleFavorite(itemData.itemId)
                        }
                    })
                }

                val favContainer = VisTable().apply {
                    add(favButton).center()
                }
                
                add(favContainer).size(44f, 44f).right().colspan(3).row()

                // This sets the upper bound for every control on the card. With 1000 currency and
                // price 300 it gives 3; with 100 currency and price 300 it is raised to 1; a price
                // of 0 gives 999.
                val maxAffordable = if (itemData.price > 0) {
                    (playerCurrency / itemData.price).coerceAtMost(999).coerceAtLeast(1)
                } else {
                    999
                }

                // Touch-friendly sizes for the quantity controls
                val buttonSize = 48f
                val fieldWidth = 60f
                val spacing = 8f

                // Starts at 1 and accepts digits only, up to 3 characters, so typed values cannot
                // exceed 999.
                val quantityField = VisTextField("1", V2UI.DEFAULT_TEXT_FIELD_STYLE).apply {
                    textFieldFilter = VisTextField.TextFieldFilter.DigitsOnlyFilter()
                    maxLength = 3
                    setAlignment(Align.center)
                }
                
                // Quantity selector - more compact design
                val quantityContainer = VisTable().apply {
                    background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(0f, 0f, 0f, 0.05f))
                    pad(4f)

                    // Hold state for the repeating plus/minus buttons
                    val holdingPlus = kotlin.jvm.internal.Ref.BooleanRef()
                    val holdingMinus = kotlin.jvm.internal.Ref.BooleanRef()
                    // Ref holders let the button listeners and the repeat action share mutable
                    // state captured from the same card.
                    val holdTimer = kotlin.jvm.internal.Ref.FloatRef()
                    val speedUpTimer = kotlin.jvm.internal.Ref.FloatRef()
                    val speedMultiplier = kotlin.jvm.internal.Ref.IntRef()
                    speedMultiplier.element = 1

                    val minusButton = V2UI.SquareTextButtonBuilder().apply {
                        text = localeService.get("minus_button")
                        fontSize = 18
                        tintColor = DialogColors.INFO
                    }.build().apply {
                        addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                            override fun touchDown(event: com.badlogic.gdx.scenes.scene2d.InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                                // Pressing arms the repeat with a 0.25-second first delay and
                                // resets any earlier acceleration.
                                holdingMinus.element = true
                                holdTimer.element = 0.25f // initial repeat delay (default)
                                speedUpTimer.element = 0f
                                speedMultiplier.element = 1
                                // Calling the base touchDown keeps the ClickListener's press
                                // tracking, which `clicked` relies on.
                                return super.touchDown(event, x, y, pointer, button)
                            }
                            override fun touchUp(event: com.badlogic.gdx.scenes.scene2d.InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                                holdingMinus.element = false
                                super.touchUp(event, x, y, pointer, button)
                            }
                            override fun clicked(event: com.badlogic.gdx.scenes.scene2d.InputEvent?, x: Float, y: Float) {
                                // A single click steps down by one; holding also fires the repeat
                                // action below.
                                decrementQuantity(quantityField)
                            }
                        })
                    }
                    val plusButton = V2UI.SquareTextButtonBuilder().apply {
                        text = localeService.get("plus_button")
                        fontSize = 18
                        tintColor = DialogColors.INFO
                    }.build().apply {
                        addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                            override fun touchDown(event: com.badlogic.gdx.scenes.scene2d.InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                                holdingPlus.element = true
                                holdTimer.element = 0.25f // initial repeat delay (default)
                                speedUpTimer.element = 0f
                                speedMultiplier.element = 1
                                return super.touchDown(event, x, y, pointer, button)
                            }
                            override fun touchUp(event: com.badlogic.gdx.scenes.scene2d.InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                                holdingPlus.element = false
                                super.touchUp(event, x, y, pointer, button)
                            }
                            override fun clicked(event: com.badlogic.gdx.scenes.scene2d.InputEvent?, x: Float, y: Float) {
                                incrementQuantity(quantityField, maxAffordable)
                            }
                        })
                    }

                    // Main quantity controls: minus, field, plus
                    val controlsTable = VisTable().apply {
                        add(minusButton).size(buttonSize, buttonSize)
                        add(quantityField).size(fieldWidth, buttonSize).padLeft(spacing).padRight(spacing)
                        add(plusButton).size(buttonSize, buttonSize)
                    }

                    add(controlsTable).row()

                    // Quick quantity buttons below the main controls
                    val quickButtonsTable = VisTable().apply {
                        val quickButtonWidth = 52f
                        val quickButtonHeight = 48f
                        val quickButtonSpacing = spacing

                        val quickButton5 = V2UI.SquareTextButtonBuilder().apply {
                            text = localeService.get("quick_x5")
                            fontSize = 14
                            tintColor = DialogColors.INFO
                        }.build()
                        val quickButton10 = V2UI.SquareTextButtonBuilder().apply {
                            text = localeService.get("quick_x10")
                            fontSize = 14
                            tintColor = DialogColors.INFO
                        }.build()
                        val quickButtonMax = V2UI.SquareTextButtonBuilder().apply {
                            text = localeService.get("quick_max")
                            fontSize = 14
                            tintColor = if (maxAffordable >= 999) DialogColors.WARNING else DialogColors.INFO
                        }.build()

                        add(quickButton5).size(quickButtonWidth, quickButtonHeight).padRight(quickButtonSpacing)
                        add(quickButton10).size(quickButtonWidth, quickButtonHeight).padRight(quickButtonSpacing)
                        add(quickButtonMax).size(quickButtonWidth, quickButtonHeight)

                        quickButton5.addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                // Quick buttons set the value instead of adding to it, capped at
                                // `maxAffordable`; with a cap of 3, x5 and x10 both set 3.
                                quantityField.text = 5.coerceAtMost(maxAffordable).toString()
                            }
                        })
                        quickButton10.addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                quantityField.text = 10.coerceAtMost(maxAffordable).toString()
                            }
                        })
                        quickButtonMax.addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                quantityField.text = maxAffordable.toString()
                            }
                        })
                    }

                    add(quickButtonsTable).padTop(spacing).row()

                    // Repeat logic for holding plus/minus
                    addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.forever(
                        com.badlogic.gdx.scenes.scene2d.actions.Actions.run {
                            // Runs every frame for as long as the card is on the stage; only one
                            // direction is handled, and plus wins if both are held.
                            val delta = Gdx.graphics.deltaTime
                            if (holdingPlus.element) {
                                holdTimer.element -= delta
                                if (holdTimer.element <= 0f) {
                                    // Speed up: decrease delay and increase increment
                                    speedUpTimer.element += delta
                                    // `speedUpTimer` grows by one frame delta per repeat, not
                                    // continuously. Once it reaches 1.0 second, speedUp is 2, so
                                    // each repeat adds 3 and the next delay is 0.25 / 3 ≈ 0.083
                                    // seconds; the cap of 5 gives steps of 6.
                                    val speedUp = (speedUpTimer.element / 0.5f).coerceAtMost(5f) // max 5x
                                    speedMultiplier.element = (1 + speedUp).toInt()
                                    val minDelay = 0.03f
                                    holdTimer.element = (0.25f / (1 + speedUp)).coerceAtLeast(minDelay)
                                    // Non-numeric text counts as 1 before the step is added; the
                                    // result is capped at `maxAffordable`.
                                    val newValue = (quantityField.text.toIntOrNull() ?: 1) + speedMultiplier.element
                                    quantityField.text = newValue.coerceAtMost(maxAffordable).toString()
                                }
                            } else if (holdingMinus.element) {
                                holdTimer.element -= delta
                                if (holdTimer.element <= 0f) {
                                    // Speed up: decrease delay and increase decrement
                                    speedUpTimer.element += delta
                                    val speedUp = (speedUpTimer.element / 0.5f).coerceAtMost(5f) // max 5x
                                    speedMultiplier.element = (1 + speedUp).toInt()
                                    val minDelay = 0.03f
                                    holdTimer.element = (0.25f / (1 + speedUp)).coerceAtLeast(minDelay)
                                    val newValue = (quantityField.text.toIntOrNull() ?: 1) - speedMultiplier.element
                                    quantityField.text = newValue.coerceAtLeast(1).toString()
                                }
                            } else {
                                // With neither button held, the timers return to their starting
                                // values.
                                holdTimer.element = 0.25f
                                speedUpTimer.element = 0f
                                speedMultiplier.element = 1
                            }
                        })
                    )

                    // Keep the entered quantity within the affordable range
                    quantityField.addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent?, actor: Actor?) {
                            // Empty text is left alone so the field can be cleared while typing;
                            // values above the cap are replaced with the cap.
                            val currentQty = quantityField.text.toIntOrNull() ?: return
                            if (currentQty > maxAffordable) {
                                quantityField.text = maxAffordable.toString()
                            }
                        }
                    })
                }
                
                add(quantityContainer).padTop(4f).row()

                // Add to cart button below quantity controls
                val addButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("add_to_cart")
                    fontSize = 16
                    tintColor = DialogColors.SUCCESS
                }.build().apply {
                    // Click handling for the add button is delegated to
                    // `ItemCardAddToCartClickListener`, which receives the button, the quantity
                    // field, this dialog and the shop item.
                    addListener(ItemCardAddToCartClickListener(this, quantityField, this@ModernShopDialog, itemData, this))
                }

                // Make Add button full width of quantity controls panel
                val controlsWidth = 180f
                // The add button is 172 wide, which is the 180 action column less 8.
                add(addButton).width(controlsWidth - 8f).height(buttonSize).padTop(spacing)
            }
            
            // Layout: item info on left, actions on right
            add(mainLayout).expandX().fillY().center()
            // The action column has a fixed width of 180, and the info side takes the rest of the
            // card.
            add(actionSection).width(180f).fillY().right().center()
            
            // Add tooltip for item details
            ItemUIUtils.addItemTooltip(itemData.itemId, this)
            
            // Mobile: show details on long press
            if (MainGameScreen.isMobile()) {
                // Long press opens a details dialog only on mobile, alongside the tooltip added
                // above.
                addListener(object : ActorGestureListener() {
                    override fun longPress(actor: Actor, x: Float, y: Float): Boolean {
                        showItemDetails(itemData)
                        return true
                    }
                })
            }
        }
    }

    /**
     * Only the initial checked state is set here; toggling is wired by the caller through
     * `toggleFavorite`.
     */
    private fun createFavoriteButton(itemId: Int): VisImageButton {
        return VisImageButton(favoriteButtonStyle).apply {
            isChecked = favorites.contains(itemId)
        }
    }

    /**
     * Applies three steps in order: category filter, then search filter, then sort. The sort runs
     * on the already filtered list.
     */
    private fun filterAndSortItems(): List<ShopItem> {
        // Works on a copy, so `shopItems` keeps its original order for the counts and for later
        // refreshes.
        var filtered = shopItems.toList()

        // Apply category filter
        filtered = when (currentCategory) {
            // Item-type categories compare `ItemUIUtils.getItemData(...).category` with one
            // `ItemType` each, the same mapping the button counts use.
            ShopCategory.ALL -> filtered

            ShopCategory.MEDICINES -> filtered.filter { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.MEDICINE 
            }
            ShopCategory.POKEBALLS -> filtered.filter { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.POKEBALLS 
            }
            ShopCategory.BATTLE -> filtered.filter { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.BATTLE_ITEMS 
            }
            ShopCategory.TMS -> filtered.filter { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.MACHINES 
            }
            ShopCategory.KEY_ITEMS -> filtered.filter { 
                ItemUIUtils.getItemData(it.itemId).category == ItemType.GENERAL_ITEMS 
            }
            ShopCategory.FAVORITES -> filtered.filter { favorites.contains(it.itemId) }

            // Recent purchases category
            ShopCategory.RECENT -> {
                // Show items from last 20 purchases (or less if not enough)
                val recentItemIds = purchaseHistory.takeLast(20).map { it.itemId }.toSet()
                // Keeps the shop order of matching items and uses only ids from the last 20
                // history records.
                filtered.filter { it.itemId in recentItemIds }
            }

            // Quick sell shows no items
            ShopCategory.QUICK_SELL -> emptyList()
        }

        // Apply search filter
        if (searchQuery.isNotEmpty()) {
            // An item matches when either its translated name or its readable name contains the
            // query, ignoring case.
            filtered = filtered.filter { item ->
                val data = ItemUIUtils.getItemData(item.itemId)
                StringUtils.containsIgnoreCase(ItemUIUtils.getTranslatedName(data.itemId), searchQuery) ||
                StringUtils.containsIgnoreCase(ItemUIUtils.getTranslatedReadableName(data.itemId), searchQuery)
            }
        }

        // Apply sorting
        filtered = when (currentSortOption) {
            // Name sorts compare the translated names as plain strings.
            SortOption.NAME_ASC -> filtered.sortedBy { ItemUIUtils.getTranslatedName(it.itemId) }
            SortOption.NAME_DESC -> filtered.sortedByDescending { ItemUIUtils.getTranslatedName(it.itemId) }
            SortOption.PRICE_ASC -> filtered.sortedBy { it.price }
            SortOption.PRICE_DESC -> filtered.sortedByDescending { it.price }
            // Orders by the item data's category value using its natural ordering.
            SortOption.TYPE -> filtered.sortedBy { ItemUIUtils.getItemData(it.itemId).category }
            SortOption.FAVORITES_FIRST -> {
                // Favorites first, then the rest in their current order
                val favs = filtered.filter { favorites.contains(it.itemId) }
                // Two filters split the list while each part keeps the order it already had, so
                // non-favorites stay in shop order.
                val nonFavs = filtered.filter { !favorites.contains(it.itemId) }
                favs + nonFavs
            }
        }

        return filtered
    }

    /**
     * Merges into an existing cart entry, then redraws the cart, pulses the total and rebuilds the
     * grid.
     */
    fun addToCart(shopItem: ShopItem, quantity: Int) {
        // With 2 of an item already in the cart, adding 3 leaves one entry of 5.
        val existing = shoppingCart[shopItem.itemId]
        if (existing != null) {
            existing.quantity += quantity
        } else {
            shoppingCart[shopItem.itemId] = CartItem(shopItem, quantity)
        }
        
        // The cart must be redrawn before the pulse so the animation runs on the updated total
        // text.
        updateCartDisplay()
        
        // Pulse animation on total label
        cartTotalLabel.addAction(
            Actions.sequence(
                Actions.scaleTo(1.15f, 1.15f, 0.1f),
                Actions.scaleTo(1f, 1f, 0.1f)
            )
        )
        
        // Refresh item grid to update "In Bag" quantities
        refreshItemGrid()
    }

    /**
     * Rebuilds every cart row from `shoppingCart`, sums the total, and sets the total text, its
     * color and the checkout button's disabled state.
     */
    fun updateCartDisplay() {
        cartItemsContainer.clear()
        
        // An empty cart shows a hint, resets the total to 0 and disables checkout before
        // returning.
        if (shoppingCart.isEmpty()) {
            // Empty cart state with better styling
            val emptyContainer = VisTable().apply {
                add(localeService.get("cart_empty").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_SECONDARY)).center().padTop(20f).row()
                add(localeService.get("add_items_hint").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)).center().padTop(5f)
            }
            
            cartItemsContainer.add(emptyContainer).center().expand().padTop(50f)
            cartTotalLabel.setText(localeService.get("total") + ": 0")
            cartTotalLabel.color = DialogColors.VALUE

            // Disable checkout when empty
            findCheckoutButton()?.isDisabled = true
            return
        }
        
        var total = 0
        val numberFormat = DecimalFormat("#,###")
        
        // Each row's total is price times quantity; for example, 3 at 200 is 600, which is added
        // to the running sum.
        shoppingCart.values.forEach { cartItem ->
            val itemData = ItemUIUtils.getItemData(cartItem.shopItem.itemId)
            val itemTotal = cartItem.shopItem.price * cartItem.quantity
            total += itemTotal
            
            // Modern cart item card
            val cartItemCard = VisTable().apply card@{
                background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
                pad(6f)
                
                // Left section - icon and details
                val leftSection = VisTable().apply {
                    // Mini icon
                    add(Container(VisImage(ItemUIUtils.getItemIcon(cartItem.shopItem.itemId)))).size(40f, 40f).padRight(6f)
                    
                    // Item name and quantity stacked
                    val detailsTable = VisTable().apply {
                        add(ItemUIUtils.getTranslatedName(itemData.itemId).toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY).apply {
                            setWrap(true)
                        }).width(120f).left().row()
                        add("${cartItem.quantity} × ${numberFormat.format(cartItem.shopItem.price)}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 11, DialogColors.TEXT_SECONDARY)).left()
                    }
                    add(detailsTable).expandX().left()
                }
                
                // Right section - price and remove button
                val rightSection = VisTable().apply {
                    val itemPrice = numberFormat.format(itemTotal)
                    val priceColor = when {
                        // With 1000 currency, a row total of 600 is warning, 400 is orange and 200
                        // is the normal value color.
                        itemTotal > playerCurrency * 0.5f -> DialogColors.WARNING
                        itemTotal > playerCurrency * 0.3f -> Color.ORANGE
                        else -> DialogColors.VALUE
                    }
                    add(itemPrice.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, priceColor)).padRight(8f)
                    
                    // Remove button
                    val removeBtn = V2UI.SquareTextButtonBuilder().apply {
                        text = localeService.get("remove_button")
                        fontSize = 18
                        tintColor = DialogColors.COLOR_DANGER
                    }.build().apply {
                        addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                // Slide out animation
                                this@card.addAction(
                                    Actions.sequence(
                                        Actions.parallel(
                                            Actions.alpha(0f, 0.2f),
                                            Actions.moveBy(-20f, 0f, 0.2f)
                                        ),
                                        Actions.run {
                                            // Removal waits for the 0.2-second fade and slide to
                                            // finish, then drops the entry and rebuilds the whole
                                            // cart.
                                            shoppingCart.remove(cartItem.shopItem.itemId)
                                            updateCartDisplay()
                                        }
                                    )
                                )
                            }
                        })
                    }
                    add(removeBtn).size(32f, 32f)
                }
                
                add(leftSection).expandX().left()
                add(rightSection).right()
            }
            
            // Rows fill the cart width, each separated by 4 pixels.
            cartItemsContainer.add(cartItemCard).fillX().padBottom(4f).row()
        }
        
        // Add separator line before total
        V2UI.add2PixelSeparator(cartItemsContainer, false).fillX().padTop(4f).padBottom(8f).row()

        // The total is formatted with a thousands separator, for example 12500 as "12,500" in an
        // English locale.
        cartTotalLabel.setText(localeService.get("total") + ": " + numberFormat.format(total))

        // Update checkout button state
        findCheckoutButton()?.isDisabled = shoppingCart.isEmpty() || total > playerCurrency

        // Update total label color based on affordability
        cartTotalLabel.color = when {
            // With 1000 currency, a total of 1100 is error, 900 is warning and 700 is the normal
            // color.
            total > playerCurrency -> DialogColors.ERROR
            total > playerCurrency * 0.8f -> DialogColors.WARNING
            else -> DialogColors.VALUE
        }
    }

    /**
     * Finds the checkout button by looking for its localized label among the direct text-button
     * children of `cartPanel`, and returns null if none matches.
     */
    private fun findCheckoutButton(): TextButton? {
        return cartPanel.children.filterIsInstance<TextButton>()
            .firstOrNull { it.text.toString().contains(localeService.get("checkout")) }
    }

    /**
     * Emptying the cart also redraws it, which disables checkout.
     */
    fun clearCart() {
        shoppingCart.clear()
        updateCartDisplay()
    }

    /**
     * Does nothing on an empty cart, and shows a message without changing anything when the total
     * exceeds the balance. Otherwise it deducts, records, saves, clears and finally calls the
     * callback.
     */
    fun checkout() {
        if (shoppingCart.isEmpty()) return

        // The purchase set is built before the cart is cleared, so the callback still receives
        // every item after `clearCart` runs.
        val purchaseItems = shoppingCart.values.map {
            PurchaseItem(
                itemId = it.shopItem.itemId,
                quantity = it.quantity
            )
        }.toSet()

        // Calculate total cost for validation
        var totalCost = 0
        for (cartItem in shoppingCart.values) {
            totalCost += cartItem.shopItem.price * cartItem.quantity
        }

        // The same check as the ENTER handler, repeated so the checkout button path is covered
        // too.
        if (totalCost > playerCurrency) {
            // Not enough currency
            val msg = localeService.get("insufficient_funds")
            VisDialog(localeService.get("checkout")).apply {
                text(msg)
                button(localeService.get("close"))
                show(this@ModernShopDialog.stage)
            }
            return
        }

        // Update player currency
        playerCurrency -= totalCost
        // Only the label text changes here; item cards keep their old price colors until the next
        // grid rebuild.
        updateCurrencyDisplay()

        // Process purchase
        val timestamp = System.currentTimeMillis()

        // All items in one checkout share the same timestamp in both the history records and the
        // statistics.
        val stats = preferencesManager.getStatistics(getCurrentPlayerId())
        // Add to purchase history
        purchaseItems.forEach { item ->
            purchaseHistory.add(
                PurchaseRecord(
                    itemId = item.itemId,
                    quantity = item.quantity,
                    timestamp = timestamp
                )
            )

            // Update statistics
            // The first purchase of an item creates its statistics entry with all counters at
            // zero. The apply block then raises them.
            val itemStats = stats.getOrPut(item.itemId) { ItemStatistics() }
            itemStats.apply {
                timesPurchased++
                totalQuantity += item.quantity
                lastPurchaseTime = timestamp
            }
        }
        // Statistics are saved once after the loop, not once per item.
        preferencesManager.saveStatistics(getCurrentPlayerId(), stats)

        // Save preferences
        saveUserPreferences()

        // Clear the cart and hand the purchase to the callback
        clearCart()
        // The callback runs last, after the local balance, history and preferences are updated and
        // the cart is empty.
        purchaseCallback(purchaseItems)
    }

    /**
     * Shows the local balance with a thousands separator.
     */
    private fun updateCurrencyDisplay() {
        val numberFormat = DecimalFormat("#,###")
        currencyLabel.setText(numberFormat.format(playerCurrency))
    }

    /**
     * Flips membership and persists right away; the grid is rebuilt only in the FAVORITES view,
     * where the item must appear or disappear.
     */
    fun toggleFavorite(itemId: Int) {
        val wasFavorite = favorites.contains(itemId)
        if (wasFavorite) {
            favorites.remove(itemId)
        } else {
            favorites.add(itemId)
        }

        saveUserPreferences()

        // Refresh the item grid if we're in the favorites category
        if (currentCategory == ShopCategory.FAVORITES) {
            // In other views the button already shows its new checked state, so no rebuild is
            // needed.
            refreshItemGrid()
        }
    }

    /**
     * Shows the readable name as the dialog title and the description as its text.
     */
    private fun showItemDetails(itemData: ShopItem) {
        val itemInfo = ItemUIUtils.getItemData(itemData.itemId)

        VisDialog(itemInfo.readableName).apply {
            text(itemInfo.description)
            button(localeService.get("close"))
            show(this@ModernShopDialog.stage)
        }
    }

    /**
     * Replaces the in-memory favorites and history with the stored copies for the current player
     * id.
     */
    private fun loadUserPreferences() {
        val playerId = getCurrentPlayerId()

        // Load favorites
        favorites.clear()
        favorites.addAll(preferencesManager.getFavorites(playerId))

        // Load purchase history
        purchaseHistory.clear()
        purchaseHistory.addAll(preferencesManager.getPurchaseHistory(playerId))
    }

    /**
     * Writes favorites and history, then writes back the statistics just read from the same store.
     */
    private fun saveUserPreferences() {
        val playerId = getCurrentPlayerId()

        // Save favorites
        preferencesManager.saveFavorites(playerId, favorites)

        // Save purchase history
        preferencesManager.savePurchaseHistory(playerId, purchaseHistory)

        // Save statistics
        preferencesManager.saveStatistics(playerId, preferencesManager.getStatistics(playerId))
    }

    /**
     * Every read and write of preferences uses this one id.
     */
    private fun getCurrentPlayerId(): String {
        return "player_default"
    }

    // Override close to save preferences
    override fun close() {
        // Preferences are saved before the base close, and this runs for every close path,
        // including the ESC handler.
        saveUserPreferences()
        super.close()
    }

    /**
     * Overwrites the local balance and refreshes both panels, so price colors, affordable caps and
     * cart colors match the new amount.
     */
    fun updateCurrency(newAmount: Int) {
        playerCurrency = newAmount
        updateCurrencyDisplay()
        refreshItemGrid() // Refresh to update affordability
        updateCartDisplay() // Update cart total colors
    }

    /**
     * The order here sets the button order and the TAB cycle; QUICK_SELL is always shown disabled
     * and filters to nothing.
     */
    enum class ShopCategory {
        ALL,
        MEDICINES,
        POKEBALLS,
        BATTLE,
        TMS,
        KEY_ITEMS,
        FAVORITES,
        RECENT,
        QUICK_SELL,
    }

    /**
     * `displayName` is the text the sort dropdown shows, through `toString`.
     */
    enum class SortOption(val displayName: String) {
        NAME_ASC("Name (A-Z)"),
        NAME_DESC("Name (Z-A)"),
        PRICE_ASC("Price (Low-High)"),
        PRICE_DESC("Price (High-Low)"),
        TYPE("Type"),
        FAVORITES_FIRST("Favorites First");

        override fun toString() = displayName
    }

    fun isShopDialog() = true
}
