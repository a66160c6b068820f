/*
 * Builds the crew storage panel: a top bar with a logs button, a limits label and a Pokemon/Item
 * select box, a scrollable grid of stored entries, and a footer with the cash total, cash buttons
 * and a deposit button for the current category. All of it is drawn from a
 * CrewStorageDetailsResponseMessage, and refreshView rebuilds the grid, the deposit button, the
 * cash state and the limits from each new message. The popup builders send deposit and withdraw
 * requests over TCP, each guarded by a busy flag that the owner supplies through
 * isUpdateActionRunning and setUpdateActionRunningToTrue. Construction order matters: the top bar
 * must exist before the cash footer, and the footer before the first refreshView.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.util.Validators
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisValidatableTextField
import com.jalvera.common.crew.CrewStorageEntityType
import com.jalvera.common.crew.Permission
import com.jalvera.common.crew.StorageActionType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewStorageDetailsResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewStorageLogsMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewStorageType
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.components.EnhancedItemSelector
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.ScrollableVisTable
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.bag.BagDialog
import com.jalvera.game.client.ui.dialogs.trade.PokemonHoverDialogBuilder
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import ktx.actors.onChange

import java.util.Locale

/**
 * Callers own the busy flag: isUpdateActionRunning reads it, and setUpdateActionRunningToTrue is
 * called before each request this table sends. Once the flag is set, further clicks send nothing
 * until the owner clears it. additionalPopupReceiver is handed the logs window built by showLogs.
 */
class CrewStorageTable(
        storageDetailsResponseMessage: CrewStorageDetailsResponseMessage,
        val ourPlayer: OurPlayer,
        val isUpdateActionRunning: () -> Boolean,
        val setUpdateActionRunningToTrue: () -> Unit,
        val additionalPopupReceiver: (PBOWindow) -> Unit
) : ScrollableVisTable() {

    /**
     * Reassigned by each grid build, so it points at the pane of the grid currently shown, and
     * focusScroll hands it to the stage.
     */
    private lateinit var currentScrollPane: ScrollPane
    lateinit var selectBox: VisSelectBox<Category>
    /**
     * Set from the select box during property initialisation. It drives the deposit button's label
     * and permission check, the limits label, and the storage type sent with cash requests.
     */
    lateinit var currentCategory: Category
    /**
     * Emptied and refilled by refreshView. The same instance stays in the layout, so the grid can
     * be swapped without re-adding it.
     */
    private var currentViewTable = VisTable()
    private lateinit var totalCashLabel: VisLabel
    private lateinit var cashDepositButton: VisImageButton
    private lateinit var cashWithdrawButton: VisImageButton
    /**
     * Holds the single deposit button. It is cleared and refilled on each refresh because the
     * button is rebuilt for the current category and permissions.
     */
    private val depositButtonTable = VisTable()
    /**
     * Runs during property initialisation, before the init block, and assigns selectBox,
     * currentCategory and categoryLimitLabel, which every later step reads.
     */
    private val categoryTable = createCategoryTable(storageDetailsResponseMessage)
    private lateinit var categoryLimitLabel: VisLabel
    /**
     * Mirrors the storage cash from the last message. The withdraw field's validator reads it on
     * every check, so a refresh also changes the allowed maximum of a withdraw popup that is
     * already open.
     */
    private var maxCashAllowedForWithdrawal = 0

    init {
        // The footer is built first because refreshView, called from initItemContentRoot, writes
        // to totalCashLabel and the cash buttons; those are lateinit and would throw if not yet
        // assigned.
        val cashAndWithdrawButtonRoot = buildCashAndWithdrawButtonRoot(storageDetailsResponseMessage)

        val itemContentRoot = initItemContentRoot(storageDetailsResponseMessage)

        // Layout is a spacer row, then the storage panel, then the cash footer stretched across
        // the width.
        add().height(8f).row()
        add(itemContentRoot).padLeft(10f).row()
        add(cashAndWithdrawButtonRoot).growX().padLeft(10f)
    }

    private fun initItemContentRoot(storageDetailsResponseMessage: CrewStorageDetailsResponseMessage): VisTable {
        val root = VisTable()
        root.background = CrewDialog.getRegion("crew_storage_back")

        root.add().height(1f).row()
        root.add(categoryTable).expand().fillX().top().padRight(4f).row()

        // Fills currentViewTable before it is added below. refreshView also calls
        // initDepositCurrentDepositButton and enableDisableCashButton again, so the footer's first
        // setup is repeated with the same message.
        refreshView(storageDetailsResponseMessage)

        root.add(currentViewTable).expandY().top()
        return root
    }

    private fun buildCashAndWithdrawButtonRoot(crewStorageDetailsResponseMessage: CrewStorageDetailsResponseMessage): VisTable {
        val root = VisTable()
        val cashRoot = Container<Actor>()
        cashRoot.background = CrewDialog.getRegion("crew_storage_footer_back")
        // Shows cash as cash/max, e.g. 250/1000; refreshView later rewrites the same text.
        totalCashLabel = UIUtils.getLabel("${crewStorageDetailsResponseMessage.cash}/${crewStorageDetailsResponseMessage.maxCashAllowed}", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GREEN)
        cashRoot.actor = totalCashLabel

        cashWithdrawButton = UIUtils.getTintedButton(Color.GREEN, false)
        cashWithdrawButton.add(UIUtils.getLabel(" ${LocaleService.COMMON.get("withdraw")} Cash ", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))

        cashDepositButton = UIUtils.getTintedButton(Color.GREEN, false)
        cashDepositButton.add(UIUtils.getLabel(" ${LocaleService.COMMON.get("deposit")} Cash ", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))

        // Converts the message's permission list once and shares the set between the cash setup
        // and the deposit button setup.
        val permissions = Permission.toPermissionsList(crewStorageDetailsResponseMessage.permissionsList)

        enableDisableCashButton(permissions, crewStorageDetailsResponseMessage)
        // Listeners are attached regardless of the disabled state; enableDisableCashButton only
        // toggles isDisabled.
        cashDepositButton.addListener(CrewStorageTableCashDepositListener(cashDepositButton, this))
        cashWithdrawButton.addListener(CrewStorageTableCashWithdrawListener(cashWithdrawButton, this))

        val cashTable = VisTable()
        cashTable.add(cashRoot)
        cashTable.add().width(5f)
        cashTable.add(cashWithdrawButton)
        cashTable.add().width(1f)
        cashTable.add(cashDepositButton)

        root.add(cashTable).expandX().left()
        // Needs currentCategory, which createCategoryTable set during property initialisation.
        initDepositCurrentDepositButton(permissions, crewStorageDetailsResponseMessage)
        root.add(depositButtonTable).expandX().right()

        return root
    }

    /**
     * With the CASH permission, both buttons start enabled and each is then switched off on its
     * own limit. With cash 1000 of max 1000, deposit is disabled; with cash 0, withdraw is
     * disabled; with 400 of 1000, both stay on. Without CASH, both are disabled whatever the
     * amounts.
     */
    private fun enableDisableCashButton(permissions: Set<Permission>, storageDetailsResponseMessage: CrewStorageDetailsResponseMessage) {
        // Stored before the permission check, so the withdraw limit tracks the cash even when the
        // buttons are disabled.
        maxCashAllowedForWithdrawal = storageDetailsResponseMessage.cash
        if (permissions.contains(Permission.CASH)) {
            cashWithdrawButton.isDisabled = false
            cashDepositButton.isDisabled = false
            if (storageDetailsResponseMessage.maxCashAllowed == storageDetailsResponseMessage.cash) {
                cashDepositButton.isDisabled = true
            }
            if (maxCashAllowedForWithdrawal == 0) {
                cashWithdrawButton.isDisabled = true
            }
        } else {
            cashWithdrawButton.isDisabled = true
            cashDepositButton.isDisabled = true
        }
    }

    /**
     * Builds a fresh deposit button for the current category and swaps it into depositButtonTable.
     * Any category other than Item takes the Pokemon branch. The listener is attached only when
     * the matching permission is held and the slot count is below its maximum; for example, 30 of
     * 30 item slots leaves the button disabled and without a listener.
     */
    private fun initDepositCurrentDepositButton(permissions: Set<Permission>, crewStorageDetailsResponseMessage: CrewStorageDetailsResponseMessage) {
        val depositButton = UIUtils.getTintedButton(Color.GREEN, false)
        // The category text comes from the enum constant's name, so the label reads Pokemon or
        // Item.
        depositButton.add(UIUtils.getLabel(" ${LocaleService.COMMON.get("deposit")} $currentCategory ", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))

        if (currentCategory == Category.Item) {
            if (permissions.contains(Permission.ITEM) && crewStorageDetailsResponseMessage.maxItemSlots != crewStorageDetailsResponseMessage.itemsCount) {
                depositButton.addListener(CrewStorageTableDepositItemListener(depositButton, this))
            } else {
                depositButton.isDisabled = true
            }
        } else {

            if (permissions.contains(Permission.POKEMON) && crewStorageDetailsResponseMessage.maxPokemonSlots != crewStorageDetailsResponseMessage.pokemonsCount) {
                depositButton.addListener(CrewStorageTableDepositPokemonListener(depositButton, this))
            } else {
                depositButton.isDisabled = true
            }
        }

        // Clearing first keeps only the newest button in the table after repeated refreshes.
        depositButtonTable.clear()
        depositButtonTable.add(depositButton)
    }

    /**
     * Item deposit popup. The item selector inside it sends the request, and this window gets a
     * title and close button instead of the generic popup style.
     */
    fun createAddItemWindow(): PBOWindow {
        val depositItemWindow = PBOWindow()
        val depositItemContent = createDepositItemContent(depositItemWindow)
        depositItemWindow.add(depositItemContent).width(420f).height(500f)
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(depositItemWindow)
        depositItemWindow.addCloseButtonAndTitleOnTintedStyleDialog(LocaleService.COMMON.get("deposit").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER))
        return depositItemWindow
    }

    /**
     * Shows one icon button per party Pokemon, and each button's listener is given that Pokemon
     * and this window.
     */
    fun createAddPokemonWindow(): PBOWindow {
        val depositPokemonWindow = PBOWindow()
        depositPokemonWindow.background = UIUtils.getNinePatch("tooltip_green")
        val depositItemContent = createDepositPokemonContent(depositPokemonWindow)
        depositPokemonWindow.add(depositItemContent).pad(4f).height(80f)
        applyStyleToPopupWindow(depositPokemonWindow)
        return depositPokemonWindow
    }

    private fun createDepositPokemonContent(depositPokemonWindow: PBOWindow): VisTable {
        val root = VisTable()
        ourPlayer.party.forEach { ourPokemon ->
            val button = UIUtils.getTintedButton(Color.SKY, false)
            button.add(VisImage(PokemonUIUtils.getPokemonIcon(ourPokemon.pokedexNum, ourPokemon.isShiny, ourPokemon.isAlpha)))
            button.pad(2f)
            button.addListener(CrewStorageTableDepositPokemonListener(button, this, button, ourPokemon, depositPokemonWindow))
            // Hovering a button shows the party Pokemon's details through the attached tooltip.
            val tooltipTable = PokemonHoverDialogBuilder().forOurPokemon(ourPokemon)
            UIUtils.createTooltipAndAttachToActor(tooltipTable, button)
            root.add(button)
        }
        return root
    }

    /**
     * Confirmation popup for taking one Pokemon out of storage by its id; pokemonName is used only
     * in the localized text.
     */
    fun createWithdrawPokemonRequestWindow(pokemonName: String, pokemonId: Long): PBOWindow {
        val withdrawPokemonWindow = PBOWindow()
        withdrawPokemonWindow.background = UIUtils.getNinePatch("tooltip_green")
        val withdrawPokemonContentRoot = VisTable()
        val label = UIUtils.getLabel(localeService.get("withdraw_pokemon", pokemonName), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)
        label.setWrap(true)
        withdrawPokemonContentRoot.add(label).width(260f).row()
        withdrawPokemonContentRoot.add().height(10f).row()
        val withdrawButton = UIUtils.getTintedButton(Color.GREEN, false)
        withdrawButton.add(UIUtils.getLabel(LocaleService.COMMON.get("withdraw"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        withdrawPokemonContentRoot.add(withdrawButton)
        // The busy flag is set before sending, so a second click does nothing while it stays set.
        // The popup fades out only when a request was actually sent.
        withdrawButton.onChange {
            if (!isUpdateActionRunning()) {
                setUpdateActionRunningToTrue()
                networkService.sendTcp(messageFactoryFactory.getCrewStoragePokemonWithdrawRequestMessage(pokemonId))
                withdrawPokemonWindow.fadeOut()
            }
        }
        withdrawPokemonWindow.add(withdrawPokemonContentRoot).width(300f).height(70f)
        applyStyleToPopupWindow(withdrawPokemonWindow)
        return withdrawPokemonWindow
    }


    /**
     * Popup for taking cash out; its amount field is bounded by maxCashAllowedForWithdrawal.
     */
    fun createWithdrawCashWindow(): PBOWindow {
        val withdrawCashWindow = PBOWindow()
        withdrawCashWindow.background = UIUtils.getNinePatch("tooltip_green")
        val withdrawCashContent = createWithdrawCashContent(withdrawCashWindow)
        withdrawCashWindow.add(withdrawCashContent).width(160f).height(80f)
        applyStyleToPopupWindow(withdrawCashWindow)
        return withdrawCashWindow
    }

    private fun createWithdrawCashContent(depositItemWindow: PBOWindow): VisTable {
        val root = VisTable()
        val quantityTableContainer = VisTable()
        val amountField = VisValidatableTextField("", UIUtils.getTextFieldStyleWithoutBackground("assets/ui/font/tc_fonts/tc_default_small.ttf"))
        amountField.style.background = CrewDialog.getRegion("default_text_field_back")
        amountField.style.background.leftWidth = 2f
        // Accepts whole numbers from 1 up to the storage cash at the moment of checking: with 300
        // stored, 300 passes while 0 and 301 fail. Because && short-circuits, toInt runs only
        // after the integers validator has accepted the text.
        amountField.addValidator { input -> integerValidator.validateInput(input) && input.toInt() > 0 && input.toInt() <= maxCashAllowedForWithdrawal }
        quantityTableContainer.add(UIUtils.getLabel(LocaleService.COMMON.get("amount"), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.RED))
        quantityTableContainer.add().width(10f)
        quantityTableContainer.add(amountField).width(60f)

        val withdrawButton = UIUtils.getTintedButton(Color.GREEN, false)
        withdrawButton.add(UIUtils.getLabel(LocaleService.COMMON.get("withdraw") + " Cash", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        withdrawButton.pad(4f)

        // Ignores clicks while the input is invalid or another request is pending. Since
        // isInputValid is checked first, text.toInt() below only sees text the validator accepted.
        // The request also carries the current category's storage type.
        withdrawButton.onChange {
            if (amountField.isInputValid && !isUpdateActionRunning()) {
                setUpdateActionRunningToTrue()
                networkService.sendTcp(messageFactoryFactory.getCrewCashWithdrawalRequestMessage(amountField.text.toInt(), currentCategory.crewStorageType))
                depositItemWindow.fadeOut()
            }
        }

        root.add(quantityTableContainer).row()
        root.add().height(20f).row()
        root.add(withdrawButton)

        return root
    }

    /**
     * Popup for moving the player's own money into storage.
     */
    fun createAddCashWindow(): PBOWindow {
        val depositCashWindow = PBOWindow()
        depositCashWindow.background = UIUtils.getNinePatch("tooltip_green")
        val depositCashContentTable = createDepositCashContent(depositCashWindow)
        depositCashWindow.add(depositCashContentTable).width(200f).height(100f)

        applyStyleToPopupWindow(depositCashWindow)
        return depositCashWindow
    }

    /**
     * Applies the shared nine-patch popup style; it is used by the Pokemon, cash and item-withdraw
     * popups.
     */
    private fun applyStyleToPopupWindow(depositItemWindow: PBOWindow) {
        applyStyleToNinePatchPopupWindow(depositItemWindow)
    }

    private fun createDepositCashContent(depositItemWindow: PBOWindow): VisTable {
        val root = VisTable()
        val quantityTableContainer = VisTable()
        val amountField = VisValidatableTextField("", UIUtils.getTextFieldStyleWithoutBackground("assets/ui/font/tc_fonts/tc_default_small.ttf"))
        amountField.style.background = CrewDialog.getRegion("default_text_field_back")
        amountField.style.background.leftWidth = 2f
        // The bound is the player's money read at validation time; with 1200 money, 1200 passes
        // and 1201 fails.
        amountField.addValidator { input -> integerValidator.validateInput(input) && input.toInt() > 0 && input.toInt() <= ourPlayer.money }
        quantityTableContainer.add(UIUtils.getLabel(LocaleService.COMMON.get("amount"), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.RED))
        quantityTableContainer.add().width(10f)
        quantityTableContainer.add(amountField).width(60f)

        val depositButton = UIUtils.getTintedButton(Color.GREEN, false)
        depositButton.add(UIUtils.getLabel(LocaleService.COMMON.get("deposit"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        depositButton.onChange {
            if (amountField.isInputValid && !isUpdateActionRunning()) {
                setUpdateActionRunningToTrue()
                // Sends the amount with the current category's storage type, then fades the popup
                // out.
                networkService.sendTcp(messageFactoryFactory.getCrewCashStorageRequestMessage(amountField.text.toInt(), currentCategory.crewStorageType))
                depositItemWindow.fadeOut()
            }
        }

        root.add(quantityTableContainer).row()
        root.add().height(20f).row()
        root.add(depositButton)

        return root
    }

    /**
     * The selector's callback receives the item, the quantity and a third argument that is
     * ignored. It applies the same busy-flag guard as the other popups before sending the item id
     * and quantity.
     */
    private fun createDepositItemContent(depositItemWindow: PBOWindow): VisTable {
        val root = VisTable()
        val itemSelector = EnhancedItemSelector(ourPlayer, { item, quantity, _ ->
            if (!isUpdateActionRunning()) {
                setUpdateActionRunningToTrue()
                networkService.sendTcp(messageFactoryFactory.getCrewStorageItemDepositRequestMessage(item.id, quantity))
                depositItemWindow.fadeOut()
            }
        }, ClientModule.getCustomCategoryService())
        root.add(itemSelector).pad(10f)
        return root
    }

    /**
     * Builds the top bar. Because it runs during property initialisation, it must set
     * currentCategory before updateLimitsLabel reads it, and it is where selectBox and
     * categoryLimitLabel are first assigned.
     */
    private fun createCategoryTable(storageDetailsResponseMessage: CrewStorageDetailsResponseMessage): VisTable {
        val root = VisTable()
        categoryLimitLabel = UIUtils.getLabel("", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)
        val selectBoxStyle = UIUtils.getDefaultMiniSelectBoxStyle()
        selectBox = VisSelectBox(selectBoxStyle)
        // Entries follow the Category declaration order, Pokemon then Item.
        selectBox.setItems(Array(Category.values()))
        // The starting category is whatever the select box reports as selected right after
        // setItems.
        currentCategory = selectBox.selected
        updateLimitsLabel(storageDetailsResponseMessage)
        // The select box stays disabled until the next refreshView re-enables it. The grid, the
        // deposit button and the limits label update when the response arrives and refreshView runs.
        selectBox.addListener(CrewStorageTableCategoryChangeListener(selectBox, this))

        val logsButton = UIUtils.getImageButtonWithoutChecked("crew_history_button") { CrewDialog.getRegion(it!!) }
        logsButton.add(UIUtils.getLabel(localeService.get("crew_logs"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).expandX().left().padLeft(8f)

        val logsTable = VisTable()
        logsTable.add(logsButton)
        logsButton.addListener(CrewStorageTableBankLogsListener(logsButton, this))

        root.add().width(5f)
        // Row order is a spacer, the logs button pushed left, the limits label pushed right, a
        // spacer, then the select box.
        root.add(logsButton).expandX().left()
        root.add(categoryLimitLabel).expandX().right()
        root.add().width(4f)
        root.add(selectBox)
        return root
    }

    /**
     * Lays out one icon button per stored Pokemon in a RectangularGridGroup inside a fixed-size
     * scroll pane. Without the POKEMON permission, each button is disabled and gets no withdraw
     * listener. With it, the listener is given the stored Pokemon.
     */
    private fun createPokemonTable(storageDetailsResponseMessage: CrewStorageDetailsResponseMessage, permissions: Set<Permission>): VisTable {
        val root = VisTable()
        val widgetGroup = RectangularGridGroup(60, 60, 12)
        storageDetailsResponseMessage.pokemonsList.forEach { storagePokemon ->
            val pokemonButton = UIUtils.getTintedButton(Color.GREEN, false)
            pokemonButton.add(VisImage(PokemonUIUtils.getPokemonIcon(storagePokemon.pokedexNumber, storagePokemon.shiny, storagePokemon.alpha)))
            val tooltipTable = PokemonHoverDialogBuilder().forCrewStorage(storagePokemon)
            UIUtils.createTooltipAndAttachToActor(tooltipTable, pokemonButton)
            widgetGroup.addActor(pokemonButton)
            if (!permissions.contains(Permission.POKEMON)) {
                pokemonButton.isDisabled = true
            } else {
                pokemonButton.addListener(CrewStorageTablePokemonWithdrawListener(pokemonButton, this, storagePokemon, pokemonButton))
            }
        }


        // Replacing currentScrollPane here keeps focusScroll pointing at the grid that is now
        // shown.
        currentScrollPane = UIUtils.getBasicScrollPane(widgetGroup)
        root.add(currentScrollPane).width(376f).height(196f).expandY().top()
        return root
    }

    /**
     * Item grid built the same way as the Pokemon grid. Without the ITEM permission, the buttons
     * are not disabled but get no withdraw listener.
     */
    private fun createItemTable(storageDetailsResponseMessage: CrewStorageDetailsResponseMessage, permissions: Set<Permission>): VisTable {
        val root = VisTable()
        val widgetGroup = RectangularGridGroup(57, 66, 12)

        storageDetailsResponseMessage.itemsList.forEach { storageItem ->
            val itemData = ItemUIUtils.getItemData(storageItem.itemId)
            val itemButton = BagDialog.createItemButton(itemData!!, storageItem.quantity)
            widgetGroup.addActor(itemButton)
            if (permissions.contains(Permission.ITEM)) {
                itemButton.addListener(CrewStorageTableItemWithdrawListener(itemButton, this, itemData, storageItem, itemButton))
            }
        }

        currentScrollPane = UIUtils.getBasicScrollPane(widgetGroup)
        root.add(currentScrollPane).width(376f).height(196f).expandY().top()
        return root
    }

    /**
     * Popup for withdrawing part of one stored item stack. entityId identifies the stack and
     * maxAvailableQuantity caps the amount.
     */
    fun createItemWithdrawPopup(itemName: String, entityId: Long, maxAvailableQuantity: Int): PBOWindow {
        val withdrawItemWindow = PBOWindow()
        withdrawItemWindow.background = UIUtils.getNinePatch("tooltip_green")
        val withdrawItemContent = createWithdrawItemContent(withdrawItemWindow, itemName, entityId, maxAvailableQuantity)
        withdrawItemWindow.add(withdrawItemContent).width(200f).height(80f)
        applyStyleToPopupWindow(withdrawItemWindow)
        return withdrawItemWindow
    }

    private fun createWithdrawItemContent(withdrawItemWindow: PBOWindow, itemName: String, entityId: Long, maxAvailableQuantity: Int): VisTable {
        val root = VisTable()
        val quantityTableContainer = VisTable()
        val amountField = VisValidatableTextField("", UIUtils.getTextFieldStyleWithoutBackground("assets/ui/font/tc_fonts/tc_default_small.ttf"))
        amountField.style.background = CrewDialog.getRegion("default_text_field_back")
        amountField.style.background.leftWidth = 2f
        // Accepts 1 to maxAvailableQuantity, so for a stack of 5, 5 passes and 6 fails. Unlike the
        // cash withdraw field, this cap is fixed when the popup is built.
        amountField.addValidator { input -> integerValidator.validateInput(input) && input.toInt() > 0 && input.toInt() <= maxAvailableQuantity }
        quantityTableContainer.add(UIUtils.getLabel(LocaleService.COMMON.get("amount"), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.RED))
        quantityTableContainer.add().width(10f)
        quantityTableContainer.add(amountField).width(60f)

        val withdrawButton = UIUtils.getTintedButton(Color.GREEN, false)
        withdrawButton.add(UIUtils.getLabel(LocaleService.COMMON.get("withdraw") + " " + itemName, "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        withdrawButton.pad(4f)

        withdrawButton.onChange {
            if (amountField.isInputValid && !isUpdateActionRunning()) {
                setUpdateActionRunningToTrue()
                // The quantity is passed first, then the stack's entity id.
                networkService.sendTcp(messageFactoryFactory.getCrewStorageItemWithdrawRequestMessage(amountField.text.toInt(), entityId))
                withdrawItemWindow.fadeOut()
            }
        }

        root.add(quantityTableContainer).row()
        root.add().height(20f).row()
        root.add(withdrawButton)

        return root
    }

    /**
     * Gives scroll focus to the current grid's pane. Since refreshView runs in the constructor,
     * the pane is already set whenever this is called.
     */
    override fun focusScroll(stage: Stage) {
        stage.scrollFocus = currentScrollPane
    }

    /**
     * Rebuilds everything that depends on a storage message and re-enables the select box first.
     * The grid follows the message's own type, while the deposit button and the limits label
     * follow currentCategory, so they match only when the message is for the selected category.
     */
    fun refreshView(storageDetailsResponseMessage: CrewStorageDetailsResponseMessage) {
        selectBox.isDisabled = false
        currentViewTable.clear()
        val permissions = Permission.toPermissionsList(storageDetailsResponseMessage.permissionsList)
        //cash
        initDepositCurrentDepositButton(permissions, storageDetailsResponseMessage)
        totalCashLabel.setText("${storageDetailsResponseMessage.cash}/${storageDetailsResponseMessage.maxCashAllowed}")
        enableDisableCashButton(permissions, storageDetailsResponseMessage)
        //items and pokemon
        when (val type = storageDetailsResponseMessage.type) {
            CrewStorageType.CREW_ITEM -> currentViewTable.add(createItemTable(storageDetailsResponseMessage, permissions))
            CrewStorageType.CREW_POKEMON -> currentViewTable.add(createPokemonTable(storageDetailsResponseMessage, permissions))
            else -> throw IllegalStateException("Invalid type $type")
        }
        updateLimitsLabel(storageDetailsResponseMessage)
    }

    /**
     * Shows count / max for the selected category, e.g. 12 / 40. Any category other than Item
     * shows the Pokemon counts.
     */
    private fun updateLimitsLabel(storageDetailsResponseMessage: CrewStorageDetailsResponseMessage) {
        if (currentCategory == Category.Item) {
            categoryLimitLabel.setText("${storageDetailsResponseMessage.itemsCount} / ${storageDetailsResponseMessage.maxItemSlots}")
        } else {
            categoryLimitLabel.setText("${storageDetailsResponseMessage.pokemonsCount} / ${storageDetailsResponseMessage.maxPokemonSlots}")
        }
    }

    /**
     * Wraps the log list in a LogsTable and passes it to additionalPopupReceiver; this table does
     * not place it on a stage itself.
     */
    fun showLogs(crewStorageLogsMessage: CrewStorageLogsMessage) {
        additionalPopupReceiver(LogsTable(createLogsContent(crewStorageLogsMessage)))
    }

    /**
     * Builds one row per log entry, each with a gray timestamp, a separator and a wrapped
     * localized message, inside a 450 by 190 scroll pane.
     */
    private fun createLogsContent(crewStorageLogsMessage: CrewStorageLogsMessage): VisTable {
        val root = VisTable()
        val scrollPane = UIUtils.getBasicScrollPane(root)
        crewStorageLogsMessage.crewStorageLogList.forEach { log ->
            val storageType = StorageActionType.fromId(log.storageAction).toString().lowercase(Locale.ENGLISH)
            // This when is used as a value with no else branch, so each CrewStorageEntityType
            // constant needs a branch here. The arguments differ by type: Pokemon logs take no
            // quantity and cash logs take no name.
            val textToDisplay = when (CrewStorageEntityType.fromId(log.storageEntityType)) {
                CrewStorageEntityType.POKEMON -> localeService.get("pokemon_storage_${storageType}_log", log.performedBy, log.name)
                CrewStorageEntityType.ITEM -> localeService.get("item_storage_${storageType}_log", log.performedBy, log.quantity, log.name)
                CrewStorageEntityType.CASH -> localeService.get("cash_storage_${storageType}_log", log.performedBy, log.quantity)
            }
            val dateLabel = UIUtils.getLabel(DateTimeProvider.formatToMediumClientDateTime(log.epoch), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GRAY)
            val label = UIUtils.getLabel("$textToDisplay ", "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)
            // markupEnabled is set on the font's data rather than on the label, so it applies to
            // every label drawn with that font object.
            label.style.font.data.markupEnabled = true
            label.setWrap(true)
            val contentTable = VisTable()
            contentTable.top()
            contentTable.add(dateLabel).width(180f).top()
            contentTable.add(UIUtils.getLabel(":  ", "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GRAY)).top()
            contentTable.add(label).width(250f).top()
            root.top()
            root.add(contentTable).expandX().left().top().pad(2f).row()
        }

        val contentRoot = VisTable()
        contentRoot.add(scrollPane).width(450f).height(190f)
        // Uses this table's stage, so the table must be on a stage when logs are shown. Scroll
        // focus then moves to the logs pane.
        stage.scrollFocus = scrollPane
        return contentRoot
    }

    /**
     * Declaration order sets the select box order, and crewStorageType is the value sent with cash
     * requests.
     */
    enum class Category(val crewStorageType: CrewStorageType) {
        Pokemon(CrewStorageType.CREW_POKEMON),
        Item(CrewStorageType.CREW_ITEM);
    }

    /**
     * Shared by all instances and looked up from the client module when the class is first used.
     */
    companion object {
        val networkService = ClientModule.getNetworkService()
        val messageFactoryFactory = ClientModule.getMessageFactory()
        val localeService = LocaleService.of("crew_manager")
        private val integerValidator = Validators.INTEGERS
    }
}
