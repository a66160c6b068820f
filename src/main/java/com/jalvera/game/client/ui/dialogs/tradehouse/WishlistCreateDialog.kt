/*
 * Shows a modal window where the player picks an item, or sees a preselected one, and sets a
 * quantity and a maximum price per unit, then sends a wishlist creation request. The quantity can
 * be typed, stepped with +/- buttons that repeat faster while held, or scrolled with the mouse
 * wheel. Every change goes through updateCalculations, which recomputes quantity × price, shows
 * the total or an invalid marker, and enables or disables the create button. The four lateinit
 * widgets are all assigned in createContent before its first updateCalculations call, so that call
 * cannot run earlier. createWishlist checks the same limits again, reports problems to chat, and
 * on success shows the trade house loading modal, sends a TCP message and fades the dialog out.
 */
package com.jalvera.game.client.ui.dialogs.tradehouse

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.game.client.assets.data.ItemDataWrapper
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.components.ItemAutocompleteField
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel

/**
 * Dialog for creating new wishlist entries
 */
class WishlistCreateDialog(
    private val tradeHouseDialog: TradeHouseDialog,
    private val ourPlayer: OurPlayer,
    private val wishlistMaxBudgetPerItem: Int,
    private val preselectedItemId: Int? = null,
    private val stage: Stage
) : PBOWindow() {

    /**
     * Mutable state for one +/- button. The touch listener sets and clears isPressed and resets
     * both timers, and processLongPress advances the timers each frame while the button is held.
     * Both timers are reset and advanced together, so they always hold the same value.
     */
    private data class LongPressState(
        var isPressed: Boolean = false,
        var pressTimer: Float = 0f,
        var speedUpTimer: Float = 0f
    )

    companion object {
        private const val BUTTON_SPACING = 8f
        private const val FIELD_WIDTH = 60f
        private const val MIN_TOUCH_SIZE = 48f
        /**
         * Seconds a button must be held before auto-repeat starts.
         */
        private const val LONG_PRESS_DELAY = 0.3f
        /**
         * Spacing in seconds between auto-repeat bursts, tested against pressTimer in
         * processLongPress.
         */
        private const val RAPID_CHANGE_INTERVAL = 0.05f

        /**
         * Matches the quantity field's maxLength of 3, so typed and stepped values share the same
         * 999 ceiling.
         */
        private const val MAX_QUANTITY = 999

        /**
         * Adds grouping separators for the JVM default locale, e.g. 12500 becomes "12,500" in an
         * English locale.
         */
        private fun formatNumber(value: Int) = String.format("%,d", value)

        /**
         * These services are resolved once, when the companion is first used, and are shared by
         * every dialog instance, so ClientModule must be ready by then.
         */
        private val LOCALE_SERVICE = LocaleService.of("tradehouse")
        private val NETWORK_SERVICE = ClientModule.getInstance(NetworkService::class.java)
        private val MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory::class.java)
        private val CHAT_DIALOG = ClientModule.getInstance(ChatDialog::class.java)

        /**
         * Gives how many steps each repeat burst applies, based on how long the button has been
         * held. The thresholds are strict, so 1.2 s gives 10 while exactly 1.0 s gives 5.
         */
        private fun calculateSpeedMultiplier(elapsedTime: Float) = when {
            elapsedTime > 2f -> 20
            elapsedTime > 1f -> 10
            elapsedTime > 0.5f -> 5
            else -> 2
        }
    }

    /**
     * Null means no item is chosen yet, which keeps the create button disabled and makes
     * createWishlist stop early.
     */
    private var selectedItemId: Int? = preselectedItemId
    private lateinit var quantityField: VisTextField
    private lateinit var priceField: VisTextField
    private lateinit var totalBudgetLabel: VisLabel
    private lateinit var createButton: TextButton

    /**
     * Runs after the property initializers, so selectedItemId already holds the preselected value
     * when the content is built.
     */
    init {
        setupDialog()
    }

    private fun setupDialog() {
        // Set up basic dialog properties
        background = V2UI.getBackgroundForDialogsWithTint()
        isModal = true
        isMovable = true
        closeOnEscape()

        // Add title bar with close button
        val titleLabel = LOCALE_SERVICE["wishlist_create_title"]
            .toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER)
        addCenteredTitleWithCloseButtonCommon(titleLabel, -8, 22)
        updateCloseButtonStyle(V2UI.closeButtonStyle())

        // Apply V2 NinePatch style (without automatic close button)
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        // Create content
        val content = createContent()
        add(content).width(500f).pad(8f)

        // centerWindow positions the window using its packed size, and setSize then fixes the
        // final size at 550×650 from that position.
        pack()
        centerWindow()
        stage.addActor(this)

        setSize(550f, 650f)
    }

    private fun createContent(): VisTable {
        val root = VisTable()

        // Top spacing
        root.add().height(30f).row()

        // Without a preselected id the player searches with autocomplete; with one, the item name
        // is shown as a fixed label and cannot be changed.
        if (preselectedItemId == null) {
            // Item selector with autocomplete
            val itemSelector = createItemSelector()
            root.add(itemSelector).width(440f).height(300f).expand().top().row()
        } else {
            // Show selected item
            val gameAssetLoader = ClientModule.getInjector().getMainAssetLoader()
            val itemDataWrapper = gameAssetLoader.get("assets/data/items.csv", ItemDataWrapper::class.java)
            val itemData = itemDataWrapper.getItem(preselectedItemId)

            val itemLabel = V2UI.getLabel(
                itemData.name,
                14,
                "assets/ui/font/Tauri-Regular.ttf",
                DialogColors.TEXT_PRIMARY
            )
            root.add(V2UI.getLabel(LOCALE_SERVICE["wishlist_item"], 14, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY)).left()
            root.add(itemLabel).left().padLeft(10f).row()
            root.add().height(10f).row()
        }

        // Quantity selector
        val quantityRow = createQuantityRow()
        root.add(quantityRow).fillX().padBottom(10f).row()

        // Price per item input
        val priceRow = createPriceRow()
        root.add(priceRow).fillX().padBottom(10f).row()

        V2UI.add2PixelSeparator(root, false).fillX().padTop(5f).padBottom(10f).row()

        // Total budget calculation
        val calculationsTable = createCalculationsTable()
        root.add(calculationsTable).fillX().padBottom(10f).row()

        // Create button
        createButton = V2UI.SquareTextButtonBuilder().apply {
            text = LOCALE_SERVICE["wishlist_create_button"]
            tintColor = DialogColors.INFO
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
        }.build()
        // Clicking runs createWishlist, which repeats every check itself rather than relying on
        // the button's disabled state.
        createButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                createWishlist()
            }
        })
        root.add(createButton).center().width(150f).height(48f).row()

        root.add().height(8f).row()

        // Initial calculation update
        updateCalculations()
        return root
    }

    /**
     * Choosing an item stores its id and recalculates, so the create button can become enabled
     * once an item exists.
     */
    private fun createItemSelector(): Actor {
        val itemAssetLoader = ClientModule.getInjector().getMainAssetLoader()
        val gameAssetLoader = itemAssetLoader.get("assets/data/items.csv", ItemDataWrapper::class.java)
        return ItemAutocompleteField(
            gameAssetLoader,
            { item ->
                selectedItemId = item.itemId
                updateCalculations()
            },
            LOCALE_SERVICE["search_item_placeholder"],
            420,
            200
        )
    }

    private fun createQuantityRow(): VisTable {
        val row = VisTable()

        val label = V2UI.getLabel(
            LOCALE_SERVICE["wishlist_quantity_wanted"],
            14,
            "assets/ui/font/Tauri-Regular.ttf",
            DialogColors.TEXT_SECONDARY
        )

        // Custom container for advanced interactions
        val controlsContainer = VisTable()

        // Quantity text field, digits only
        quantityField = VisTextField("1", V2UI.DEFAULT_TEXT_FIELD_STYLE).apply {
            // Digits only with a maximum length of 3 keeps typed values between 0 and 999. A typed
            // 0 gives a total of 0, which updateCalculations marks invalid.
            textFieldFilter = VisTextField.TextFieldFilter.DigitsOnlyFilter()
            maxLength = 3
            setAlignment(Align.center)
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    updateCalculations()
                }
            })
        }

        // Touch-friendly buttons of appropriate size
        val minusButton = V2UI.SquareTextButtonBuilder().apply {
            text = "-"
            fontSize = 18
            tintColor = DialogColors.INFO
        }.build()
        val plusButton = V2UI.SquareTextButtonBuilder().apply {
            text = "+"
            fontSize = 18
            tintColor = DialogColors.INFO
        }.build()

        // Long press/acceleration state
        val minusState = LongPressState()
        val plusState = LongPressState()

        // Advanced gesture handling with acceleration
        minusButton.addListener(createLongPressListener(minusState, -1))
        plusButton.addListener(createLongPressListener(plusState, 1))

        // Cyclic update for acceleration
        controlsContainer.addAction(Actions.forever(Actions.run {
            val dt = Gdx.graphics.deltaTime
            processLongPress(dt, plusState, 1)
            processLongPress(dt, minusState, -1)
        }))

        // Mouse wheel changes the quantity: Ctrl for 100, Shift for 10, otherwise 1
        quantityField.addListener(object : InputListener() {
            override fun scrolled(event: InputEvent, x: Float, y: Float, amountX: Float, amountY: Float): Boolean {
                val scrollAmount = when {
                    Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) ||
                        Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT) -> 100

                    Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) ||
                        Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT) -> 10

                    else -> 1
                }

                // A negative amountY (wheel scrolled up) raises the quantity, e.g. Shift plus one
                // notch up adds 10.
                val delta = if (amountY < 0) scrollAmount else -scrollAmount
                changeQuantity(delta)

                // Visual feedback
                val originalColor = quantityField.color.cpy()
                quantityField.color = DialogColors.INFO
                quantityField.addAction(Actions.sequence(
                    Actions.delay(0.1f),
                    Actions.run { quantityField.color = originalColor }
                ))

                return true
            }
        })

        // Horizontal layout with integrated controls
        controlsContainer.add(minusButton).size(MIN_TOUCH_SIZE, MIN_TOUCH_SIZE)
        controlsContainer.add(quantityField).size(FIELD_WIDTH, MIN_TOUCH_SIZE).padLeft(BUTTON_SPACING).padRight(BUTTON_SPACING)
        controlsContainer.add(plusButton).size(MIN_TOUCH_SIZE, MIN_TOUCH_SIZE)

        row.add(label).left().width(200f)
        row.add().expandX() // Flexible spacing
        row.add(controlsContainer).right()

        return row
    }

    private fun changeQuantity(delta: Int) {
        // Empty or unparsable text counts as 1, and the result is clamped, e.g. 995 + 10 becomes
        // 999 and 1 - 1 stays at 1.
        val current = quantityField.text.toIntOrNull() ?: 1
        val newValue = (current + delta).coerceIn(1, MAX_QUANTITY)
        quantityField.text = newValue.toString()
        updateCalculations()
    }

    /**
     * touchDown returns true so this listener also receives touchUp, which clears isPressed. The
     * first step is applied at once on press, before any repeat.
     */
    private fun createLongPressListener(state: LongPressState, delta: Int) = object : InputListener() {
        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            state.isPressed = true
            state.pressTimer = 0f
            state.speedUpTimer = 0f
            changeQuantity(delta)
            return true
        }

        override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
            state.isPressed = false
            super.touchUp(event, x, y, pointer, button)
        }
    }

    /**
     * After LONG_PRESS_DELAY, a burst fires on the frame where pressTimer crosses a multiple of
     * RAPID_CHANGE_INTERVAL, detected by the remainder being smaller than dt. For example, with dt
     * 0.016 and pressTimer 0.31, the remainder is 0.01, so it fires. Because speedUpTimer is 0.31,
     * the multiplier is 2 and two steps are applied. If dt is 0.05 or more, a burst fires every
     * frame.
     */
    private fun processLongPress(dt: Float, state: LongPressState, delta: Int) {
        if (!state.isPressed) {
            return
        }

        state.pressTimer += dt
        state.speedUpTimer += dt

        // Long press acceleration
        if (state.pressTimer > LONG_PRESS_DELAY) {
            val speedMultiplier = calculateSpeedMultiplier(state.speedUpTimer)
            if (state.pressTimer % RAPID_CHANGE_INTERVAL < dt) {
                repeat(speedMultiplier) {
                    changeQuantity(delta)
                }
            }
        }
    }

    private fun createPriceRow(): VisTable {
        val row = VisTable()

        val label = V2UI.getLabel(
            LOCALE_SERVICE["wishlist_max_price_per"],
            14,
            "assets/ui/font/Tauri-Regular.ttf",
            DialogColors.TEXT_SECONDARY
        )

        // maxLength 9 keeps the largest digits-only value, 999,999,999, below Int.MAX_VALUE, so
        // toIntOrNull never fails on overflow.
        priceField = V2UI.TextFieldBuilder().apply {
            text = "100"
            fontSize = 14
        }.build().apply {
            textFieldFilter = VisTextField.TextFieldFilter.DigitsOnlyFilter()
            maxLength = 9 // Support large numbers
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    updateCalculations()
                }
            })
        }

        row.add(label).left().width(200f)
        row.add().expandX() // Flexible spacing
        row.add(priceField).width(168f).height(48f).right()

        return row
    }

    private fun createCalculationsTable(): VisTable {
        val table = VisTable()

        val totalLabel = V2UI.getLabel(
            LOCALE_SERVICE["wishlist_total_budget"],
            14,
            "assets/ui/font/Tauri-Regular.ttf",
            DialogColors.TEXT_SECONDARY
        )
        totalBudgetLabel = V2UI.getLabel(
            "0",
            14,
            "assets/ui/font/Tauri-Regular.ttf",
            DialogColors.INFO_GREEN
        )

        table.add(totalLabel).left()
        table.add().expandX() // Flexible spacing
        table.add(totalBudgetLabel).right().row()

        return table
    }

    private fun updateCalculations() {
        val quantity = quantityField.text.toIntOrNull() ?: 1
        val price = priceField.text.toIntOrNull() ?: 0
        // Multiplying as Long avoids overflow: 999 × 999,999,999 is about 10^12, which is beyond
        // Int range.
        val totalBudget = quantity.toLong() * price

        // Validate budget
        val isValidTotal = totalBudget in 1..wishlistMaxBudgetPerItem

        if (!isValidTotal) {
            totalBudgetLabel.setText(LOCALE_SERVICE["invalid"])
            totalBudgetLabel.setColor(DialogColors.ERROR)
            createButton.isDisabled = true
        } else {
            // The total was checked to be within 1..wishlistMaxBudgetPerItem, an Int, so
            // converting it to Int cannot truncate.
            totalBudgetLabel.setText(formatNumber(totalBudget.toInt()))

            // Check if user can afford it
            val canAfford = totalBudget <= ourPlayer.money
            if (!canAfford) {
                totalBudgetLabel.setColor(DialogColors.ERROR)
                createButton.isDisabled = true
            } else {
                totalBudgetLabel.setColor(DialogColors.INFO_GREEN)
                // price <= 0 cannot happen here because the total is at least 1, so in effect the
                // button depends only on an item being selected.
                createButton.isDisabled = selectedItemId == null || price <= 0
            }
        }
    }

    /**
     * Internal, so it can be triggered outside the button's click. It re-reads the fields and
     * checks everything again instead of trusting the button's state.
     */
    internal fun createWishlist() {
        val itemId = selectedItemId ?: run {
            CHAT_DIALOG.addSystemMessage("Please select an item")
            return
        }

        val quantity = quantityField.text.toIntOrNull() ?: 1
        val price = priceField.text.toIntOrNull() ?: 0

        // Validate all inputs
        if (quantity !in 1..<1000) {
            CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE["wishlist_invalid_quantity"])
            return
        }

        // This checks the per-unit price and the total against wishlistMaxBudgetPerItem, the same
        // total limit that updateCalculations applies.
        if (price !in 1..wishlistMaxBudgetPerItem || quantity.toLong() * price > wishlistMaxBudgetPerItem) {
            CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE["wishlist_invalid_price"])
            return
        }

        // The total cannot exceed the budget limit after the previous check, and here it is
        // checked against the player's money.
        val totalBudget = quantity.toLong() * price
        if (totalBudget > ourPlayer.money) {
            CHAT_DIALOG.addSystemMessage(LOCALE_SERVICE["wishlist_insufficient_funds"])
            return
        }

        // Send create request
        tradeHouseDialog.loadingModal()
        val message = MESSAGE_FACTORY.getTradeHouseWishlistCreateRequestMessage(
            itemId, quantity, price
        )
        NETWORK_SERVICE.sendTcp(message)

        // Close dialog
        fadeOut()
    }
}
