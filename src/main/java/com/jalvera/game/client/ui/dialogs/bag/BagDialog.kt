/*
 * Shows the player's bag as a movable window with three parts: a searchable grid of item buttons
 * filtered by the chosen category tab, a row of ten quick-access slots, and a category column that
 * holds a panel for managing custom categories. Most changes go through refreshCurrentView, which
 * rebuilds the grid from ourPlayer.bag, rebuilds the custom panel while the custom tab is active,
 * and clears updateActionRunning. That flag blocks category switches, item popups and closing
 * while it is set, and additionalPopup holds the one popup that Escape, Back, clicks and close
 * dismiss. Items leave the grid by drag and drop onto quick-access slots, party actors or other
 * drop listeners. Each popup is packed, anchored under an actor and added to the stage by
 * positionButtonBasedOnTarget.
 */
package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.DragPane
import com.kotcrab.vis.ui.widget.Draggable
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisRadioButton
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.kotcrab.vis.ui.widget.VisWindow
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel
import com.kotcrab.vis.ui.widget.spinner.Spinner
import com.jalvera.common.data.ItemData
import com.jalvera.common.data.ItemType
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.bag.Item
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener
import com.jalvera.game.client.ui.screens.MainGameScreen
import com.jalvera.game.client.ui.widget.AutoScrollPane
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import ktx.actors.onChange
import ktx.actors.onClick
import org.apache.commons.lang3.StringUtils
import kotlin.jvm.internal.Ref

/**
 * Besides being the window, the dialog is itself an ItemActorDropListener, and the drag-end
 * handler in ItemDragAndDrop checks for it by identity. onClose is handed to addClosingAction
 * during init.
 */
class BagDialog(
    val ourPlayer: OurPlayer,
    mapManager: MapManager,
    onClose: () -> Unit
) : PBOWindow(mapManager), ItemActorDropListener {

    /**
     * Services and the item-button style are held once for the class, so every BagDialog and the
     * static helpers share the same instances. They are read from ClientModule when the companion
     * is first initialized.
     */
    companion object {
        val networkService = ClientModule.getNetworkService()
        val messageFactory = ClientModule.getMessageFactory()
        val quickAccessService = ClientModule.getQuickAccessService()
        val localeService = LocaleService.of("bag")

        /**
         * Style for every item button in the grid, built once from the bag_label texture regions
         * through getRegion.
         */
        val itemButtonStyle: VisImageButton.VisImageButtonStyle =
            UIUtils.getImageButtonStyleWithoutChecked("bag_label") { getRegion(it) }

        private fun getRegion(name: String): TextureRegionDrawable {
            return UIUtils.getTextureRegion(name)
        }

        /**
         * Overload for live bag items: the lambda reads item.quantity each time it is called, so
         * updateQuantityText on the returned table shows the current count.
         */
        fun createItemButtonContent(item: Item): ItemContentRootTable {
            return ItemContentRootTable(item.readableName, item.id) { item.quantity }
        }

        /**
         * Overload for plain item data: the lambda captures the quantity passed in, so the shown
         * count never changes after creation. For example, a quantity of 3 always shows x3.
         */
        private fun createItemButtonContent(item: ItemData, quantity: Int) =
            ItemContentRootTable(item.readableName, item.itemId) { quantity }

        /**
         * Builds a standalone item button with a fixed quantity for use outside the grid. The
         * tooltip is keyed by the item's id converted to Int.
         */
        fun createItemButton(item: ItemData, quantity: Int): VisImageButton {
            val visImageButton = VisImageButton(itemButtonStyle)
            visImageButton.add(createItemButtonContent(item, quantity))
            ItemUIUtils.addItemTooltip(item.id.toInt(), visImageButton)
            return visImageButton
        }
    }

    /**
     * Set anew by each populateItemContentRoot call. It is lateinit, so it must not be read before
     * the first grid build, which happens during init when the first category button is checked.
     */
    private lateinit var currentScrollPane: AutoScrollPane
    val notificationService = ClientModule.getClientNotificationService()
    val customCategoryService = ClientModule.getCustomCategoryService()

    /**
     * Starts as MEDICINES, but createCategoryTable checks the first button during init, which
     * replaces this value with the first BagUICategory entry before the grid is first shown.
     */
    var selectedCategory = BagUICategory.MEDICINES
    /**
     * The one popup the dialog tracks. close fades it out, the key handlers in closeOnEscape
     * dismiss it, and addFocusListener leaves focus alone while it is on the stage. Each popup
     * builder overwrites it, and the add-rule dialog is never stored here.
     */
    var additionalPopup: VisWindow? = null
    /**
     * While true, the dialog refuses category switches, item and quick-access popups, bin drops,
     * the create, edit and delete buttons, and closing. refreshCurrentView, handleItemUseFailure
     * and enableActions set it back to false.
     */
    var updateActionRunning = false
    /**
     * refreshCustomCategoryPanel replaces this table rather than updating it, so anything holding
     * the old instance sees a detached table. It is null only until
     * createCategoryTableWithCustomPanel runs.
     */
    private var customCategoryPanel: VisTable? = null

    /**
     * Its text filters the grid through a case-insensitive substring match against each item's
     * readable name.
     */
    private val searchField = VisTextField("", V2UI.DEFAULT_TEXT_FIELD_STYLE)

    /**
     * Outer layout that addContent fills: grid column, spacer, category column, spacer.
     */
    private val root = VisTable()
    /**
     * Holds only the current scroll pane. populateItemContentRoot clears and refills it on each
     * rebuild.
     */
    private val itemContentRoot = VisTable()

    /**
     * Stacks the search bar, the grid holder and the quick-access bar. itemContentRoot is added
     * here once and only its content is swapped later, so the column layout survives rebuilds.
     */
    private fun createItemContentAndQuickAccessSearchBarTable() = VisTable().also { root ->
        root.add(createSearchBar()).padTop(6f).padBottom(6f).row()
        root.add(itemContentRoot).row()
        root.add(createSearchBarAndQuickAccessTable()).expandX().center().row()
        root.add().height(4f).row()
    }

    /**
     * Rebuilds the grid from scratch on every call. On the custom tab it takes the bag items whose
     * ids are in the selected custom category. On any other tab it takes items of that tab's types
     * that belong to no custom category, so an item assigned to a custom category shows only under
     * the custom tab. Each collected item is then matched against the search text, and the ones
     * that match become ItemButtons inside a fresh drag pane and a scroll pane of fixed 520 by 380
     * size.
     */
    private fun populateItemContentRoot() {
        itemContentRoot.clear()
        // Sorted before collecting, so within each item type the grid follows the bag's sorted
        // order.
        ourPlayer.bag.sort()

        // Apply custom category rules to all items before filtering
        customCategoryService.applyRulesToAllItems(ourPlayer.bag.items)

        val itemsToAdd = ArrayList<Item>()

        // With no custom category selected, itemsToAdd stays empty and the grid is blank.
        if (selectedCategory == BagUICategory.CUSTOM) {
            // For custom category UI, show items from currently selected custom category
            val currentCustomCategory = customCategoryService.getCurrentlySelectedCategory()
            if (currentCustomCategory != null) {
                itemsToAdd.addAll(ourPlayer.bag.items.filter { it.id in currentCustomCategory.itemIds })
            }
        } else {
            // For regular categories, show items that are not in any custom category
            val itemTypesForCategory = selectedCategory.itemTypes
            // Types are walked in the set's insertion order, so for MEDICINES every MEDICINE item
            // comes before every BERRIES item, whatever their order in the bag.
            if (itemTypesForCategory != null) {
                itemTypesForCategory.forEach { itemType ->
                    itemsToAdd.addAll(ourPlayer.bag.items.filter {
                        it.type == itemType && customCategoryService.findCategoryForItem(it.id) == null
                    })
                }
            }
        }

        val widgetGroup = RectangularGridGroup(57, 66, 6)
        val dragAndDropSystem = ItemDragAndDrop(widgetGroup)
        val tabsPane = dragAndDropSystem.draggableContentPane
        // The index comes from itemsToAdd, not from the pane, so items skipped by the search leave
        // the index ahead of the child count. scene2d's Group.addActorAt appends in that case, so
        // the kept items still appear in list order.
        itemsToAdd.forEachIndexed { i, item ->
            if (StringUtils.containsIgnoreCase(
                    item.readableName,
                    searchField.text
                )
            ) tabsPane.addActorAt(i, ItemButton(item))
        }
        // The scroll pane is replaced on every rebuild, so any reference to the old pane goes
        // stale.
        // Flick scrolling keeps a dragged item's touch, so the drag reaches its drop target.
        currentScrollPane = V2UI.getScrollPane(widgetGroup).apply { setCancelTouchFocus(false) }
        itemContentRoot.add(currentScrollPane).height(380f).width(520f)
    }

    /**
     * Wraps a grid in a VisUI DragPane whose Draggable moves item buttons out of the grid. Drops
     * are resolved only in onEnd, never by the pane itself.
     */
    inner class ItemDragAndDrop(widgetGroup: WidgetGroup) {
        /**
         * childrenOnly lets touches reach the item buttons while the pane's own empty area takes
         * none.
         */
        val draggableContentPane = DragPane(widgetGroup).apply {
            touchable = Touchable.childrenOnly
            setListener { _, _ -> false } // Refuses actors dropped onto the pane itself
        }
        /**
         * Reused on every drop so that no vector is allocated per drag.
         */
        private val positionVector = Vector2()

        init {
            // During a drag the button hides in place while its dragged image follows the pointer.
            // The image may leave the grid to reach the quick-access bar or the party, blocks
            // input, appears without fading, and on release slides back over half a second with
            // smooth2 easing.
            val draggable = Draggable().apply {
                setInvisibleWhenDragged(true)
                setKeepWithinParent(false)
                setBlockInput(true)
                setFadingTime(0.0f)
                setMovingInterpolation(Interpolation.smooth2)
                movingTime = 0.5f
                setListener(object : Draggable.DragAdapter() {
                    override fun onEnd(draggable: Draggable, actor: Actor, stageX: Float, stageY: Float): Boolean {
                        val itemButton = actor as? ItemButton ?: return false
                        positionVector.set(stageX, stageY)
                        // Walk up from the actor under the pointer to the nearest drop target
                        var target: Actor? = actor.stage?.hit(positionVector.x, positionVector.y, true)
                        while (target != null && target !is ItemActorDropListener &&
                            target !is PartyHudActorDropListener.PartyPokemonActor
                        ) {
                            target = target.parent
                        }
                        // Order matters here: the dialog itself is an ItemActorDropListener, so
                        // the identity branch must come before the is ItemActorDropListener
                        // branch, or a drop on the bag would be handed to the bag's own accept. A
                        // PartyPokemonActor goes to the dialog's party overload, which sends the
                        // assign request. A null target, meaning nothing droppable was found,
                        // matches no branch and nothing happens.
                        when (target) {
                            is PartyHudActorDropListener.PartyPokemonActor ->
                                this@BagDialog.accept(itemButton.item.id, target as PartyHudActorDropListener.PartyPokemonActor)
                            // The bag itself takes items only on party Pokémon; a drag or click
                            // that ends over its own window drops nothing
                            this@BagDialog -> Unit
                            is ItemActorDropListener -> target.accept(itemButton.item.id, itemButton)
                        }
                        // The dragged item always moves back to its slot
                        return false
                    }
                })
            }
            // Setting the draggable on the pane makes every child added later draggable, including
            // the ItemButtons that populateItemContentRoot adds right after.
            draggableContentPane.draggable = draggable
        }
    }

    /**
     * Setup order: the search field's click handler comes first, then addContent builds the
     * content and fills the grid through the first category button, then the window is sized
     * around it, and only then are the focus and closing handlers added.
     */
    init {
        // Gives the field keyboard focus and cancels the event, so the field keeps the focus
        // instead of the window taking it.
        searchField.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                searchField.stage.setKeyboardFocus(searchField)
                event.cancel()
            }
        })
        // Tab does not move focus from this field to another text field.
        searchField.setFocusTraversal(false)
        searchField.messageText = localeService.get("search_item")
        addContent()
        styleWindow(root)
        addFocusListener()
        addClosingAction { onClose() }
    }


    /**
     * Builds one checkable button per BagUICategory entry, in enum order, inside a group that
     * allows a single checked button. When a button is checked while no action runs, the check
     * changes selectedCategory, shows or hides the custom panel, and refreshes the grid. While an
     * action runs, it only shows a notification and leaves selectedCategory as it was.
     */
    private fun createCategoryTable() = VisTable().also { root ->
        root.add().height(12f).row()
        val buttonGroup = ButtonGroup<Button>().apply {
            setMaxCheckCount(1)
        }
        BagUICategory.entries.withIndex().forEach { (_, value) ->
            val categoryButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get(value.localeKey)
                canBeChecked = true
                useUnderLineForChecked = false
                fontSize = 14
                tintColor = DialogColors.INFO
            }.build()
            categoryButton.onChange {
                // Only the newly checked button acts. The group also fires a change event when it
                // unchecks the previous button, and this check ignores that event.
                if (categoryButton.isChecked) {
                    if (!updateActionRunning) {
                        selectedCategory = value
                        if (value == BagUICategory.CUSTOM) showCustomCategoryPanel() else hideCustomCategoryPanel()
                        refreshCurrentView()
                    } else {
                        notificationService.showNotification(localeService.get("wait_request"))
                    }
                }
            }
            root.add(categoryButton).width(100f).expandX().left().row()
            root.add().height(3f).row()
            buttonGroup.add(categoryButton)
            UIUtils.setInformationToolTip(
                localeService.get(value.localeKey),
                categoryButton
            ).setAppearDelayTime(0.5f)
        }
        // Hands the button bar to a shared key handler with two checks: a guard that blocks while
        // an action runs, and a key test that matches only Tab.
        UIUtils.applyKeyPressListenerOnButtonBar(
            this,
            { !updateActionRunning },
            { it != null && Input.Keys.TAB == it },
            buttonGroup
        )
        // Checking the first button programmatically fires its change listener, so construction
        // ends with GENERAL_ITEMS selected and the grid filled. This runs before
        // customCategoryPanel exists, so the hide call at that point does nothing.
        buttonGroup.buttons[0].isChecked = true
    }

    /**
     * Builds the custom category panel from the service's current list. It holds a select box of
     * categories, or a placeholder label when there are none, and an Add button; Edit and Delete
     * are added only when at least one category exists. The panel is rebuilt, not updated,
     * whenever the list may have changed.
     */
    private fun createCustomCategoryManagementPanel() = VisTable().also { root ->
        val categorySelectContainer = VisTable()
        val categories = customCategoryService.getAllCategories(true)

        // Category selection dropdown
        if (categories.any()) {
            val categoryNames = com.badlogic.gdx.utils.Array<CustomCategory>()
            categories.forEach { category ->
                categoryNames.add(category)
            }

            val selectBox = V2UI.SelectBoxBuilder<CustomCategory>().apply {
                items = categoryNames
            }.build().apply {
                // Set the currently selected category if it exists, otherwise default to first category
                val currentCategory = customCategoryService.getCurrentlySelectedCategory()
                // Keeps the stored selection when it is still in the list. Otherwise it selects
                // the first category and writes that back, so the service and the box agree before
                // the next refresh.
                if (currentCategory != null && currentCategory in categories) {
                    selected = currentCategory
                } else if (categories.isNotEmpty()) {
                    selected = categories.first()
                    customCategoryService.setCurrentlySelectedCategory(categories.first().id)
                }
            }
            // Changing the selection stores it and rebuilds the view, which in turn rebuilds this
            // panel.
            selectBox.addListener(object : ChangeListener() {
                override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                    customCategoryService.setCurrentlySelectedCategory(selectBox.selected.id)
                    refreshCurrentView()
                }
            })
            categorySelectContainer.add(selectBox).width(100f)
        } else {
            val noCategoriesLabel = UIUtils.getLabel(
                "No custom categories",
                FontManager.getFont(
                    "assets/ui/font/Dosis-Bold.ttf",
                    12
                ), Color.LIGHT_GRAY
            )
            categorySelectContainer.add(noCategoriesLabel)
        }

        // Action buttons
        val buttonContainer = VisTable()

        val createButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService.get("add")
            fontSize = 12
            tintColor = DialogColors.INFO
        }.build()
        // Add stays available even when there are no categories, so the first one can be created
        // from here.
        createButton.onChange {
            if (!updateActionRunning) {
                showCreateCategoryDialog(createButton)
            } else {
                notificationService.showNotification(localeService.get("wait_request"))
            }
        }
        buttonContainer.add(createButton).width(100f).row()

        if (categories.any()) {
            val editButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("edit")
                fontSize = 12
                tintColor = DialogColors.INFO
            }.build()
            // Edit and Delete act on the service's stored selection, not on the box directly. With
            // no stored selection they do nothing.
            editButton.onChange {
                if (!updateActionRunning) {
                    customCategoryService.getCurrentlySelectedCategory()?.let {
                        showEditCategoryDialog(it, editButton)
                    }
                } else {
                    notificationService.showNotification(localeService.get("wait_request"))
                }
            }
            buttonContainer.add(editButton).width(100f).row()

            val deleteButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("delete")
                fontSize = 12
                tintColor = DialogColors.WARNING
            }.build()
            deleteButton.onChange {
                if (!updateActionRunning) {
                    customCategoryService.getCurrentlySelectedCategory()?.let {
                        showDeleteCategoryDialog(it, deleteButton)
                    }
                } else {
                    notificationService.showNotification(localeService.get("wait_request"))
                }
            }
            buttonContainer.add(deleteButton).width(100f).row()
        }

        root.add(categorySelectContainer).row()
        root.add().height(6f).row()
        root.add(buttonContainer).row()
    }

    /**
     * The custom panel sits below the category buttons and starts hidden. createCategoryTable runs
     * first, so its initial selection finds no panel yet.
     */
    private fun createCategoryTableWithCustomPanel() = VisTable().also { container ->
        container.add(createCategoryTable()).row()

        // Add custom category panel below categories
        customCategoryPanel = createCustomCategoryManagementPanel()
        customCategoryPanel!!.isVisible = false // Hidden by default
        container.add(customCategoryPanel).row()
    }

    /**
     * Shows the panel and rebuilds it so that the category list is current.
     */
    fun showCustomCategoryPanel() {
        customCategoryPanel?.isVisible = true
        // Refresh the panel with current custom category data
        refreshCustomCategoryPanel()
    }

    fun hideCustomCategoryPanel() {
        customCategoryPanel?.isVisible = false
    }

    /**
     * Replaces the panel inside its parent instead of updating it. The parent is the container
     * from createCategoryTableWithCustomPanel, where the panel is the last row, so adding the new
     * panel at the end keeps its place. Visibility follows selectedCategory rather than the old
     * panel's flag.
     */
    private fun refreshCustomCategoryPanel() {
        customCategoryPanel?.let { panel ->
            // Remove old panel and add new one
            val parent = panel.parent as? VisTable
            parent?.removeActor(panel)
            this.customCategoryPanel = createCustomCategoryManagementPanel()
            this.customCategoryPanel!!.isVisible = selectedCategory == BagUICategory.CUSTOM
            parent?.add(customCategoryPanel)?.expandX()?.fillX()?.row()
        }
    }

    /**
     * Ten slots, indices 0 to 9, each showing the service's item for that index or an empty slot.
     * Empty slots are labeled one-based, so index 9 shows 10.
     */
    private fun createQuickAccessBar() = VisTable().also { r ->
        for (i in 0..9) {
            r.add(QuickAccessButton(quickAccessService.get(i), i))
            r.add().width(12f)
        }
    }

    private fun createSearchBarAndQuickAccessTable() = VisTable().also { r ->
        r.add(createQuickAccessBar()).expandX().left()
    }

    /**
     * Every text change rebuilds the grid through refreshCurrentView, which also clears
     * updateActionRunning.
     */
    private fun createSearchBar() = VisTable().also { r ->
        searchField.setTextFieldListener { _, _ -> refreshCurrentView() }
        r.add(searchField).width(300f)
    }

    /**
     * Sizes the window from the content's preferred size rather than from pack alone. The height
     * is the content plus the title bar, and the width is the content plus 40, so content 480 wide
     * gives a 520-wide window. The closeOnEscape called here is this class's override.
     */
    private fun styleWindow(contentTable: VisTable) {
        background = V2UI.getBackgroundForDialogsWithTint()
        titleTable.isVisible = true
        padTop(20f)
        isModal = false
        isMovable = true
        centerWindow()
        closeOnEscape()
        addCenteredTitleWithCloseButtonCommon(
            localeService.get("bag").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE
            ), -8, 20
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        pack()
        val height = contentTable.prefHeight + titleTable.prefHeight
        val width = contentTable.prefWidth + 40
        setSize(width, height)
    }

    /**
     * Refuses to close while an action runs. Otherwise it fades out the tracked popup and closes.
     */
    override fun close() {
        if (isCanClose() && !updateActionRunning) {
            additionalPopup?.fadeOut()
            super.close()
        }
    }

    /**
     * Shared re-render path used by searches, category changes and every category edit. Because it
     * clears updateActionRunning at the end, any refresh also ends a pending action.
     */
    fun refreshCurrentView() {
        populateItemContentRoot()
        // While the custom category is shown, rebuild its management panel as well
        if (selectedCategory == BagUICategory.CUSTOM) {
            refreshCustomCategoryPanel()
        }
        updateActionRunning = false
    }

    /**
     * Adds the running-action check to the base rule. close and the Escape handler both consult
     * this.
     */
    override fun isCanClose(): Boolean {
        return super.isCanClose() && !updateActionRunning
    }

    /**
     * Assembles the two columns. It runs once from init after the search field is set up, and
     * building the category column fills the grid.
     */
    private fun addContent() {
        root.add(createItemContentAndQuickAccessSearchBarTable()).expand().top().left()
        root.add().width(10f)
        root.add(createCategoryTableWithCustomPanel()).expand().top()
        root.add().width(10f)
        add(root)
    }

    /**
     * Clicking anywhere in the dialog takes keyboard focus so Escape and Tab reach it. Clicks
     * cancelled by the search field are left alone, and so is a click that opened a popup, which
     * keeps the focus it took.
     */
    private fun addFocusListener() {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (!event.isCancelled && additionalPopup?.stage == null) stage.setKeyboardFocus(this@BagDialog)
            }
        })
    }

    /**
     * Sends an item-assign request over TCP with the party actor's databaseId and the item id. The
     * result is not awaited here, and updateActionRunning is left unchanged.
     */
    override fun accept(itemId: Int, partyPokemonActor: PartyHudActorDropListener.PartyPokemonActor) {
        networkService.sendTcp(messageFactory.getItemAssignRequestMessage(partyPokemonActor.databaseId, itemId))
    }

    /**
     * Shared content for item buttons: the icon with the quantity drawn over its lower right
     * corner, and the name below, cut with an ellipsis at 50 pixels wide. The quantity comes from
     * quantityProvider, read once here and again on each updateQuantityText call.
     */
    class ItemContentRootTable(itemName: String, itemId: Int, private val quantityProvider: () -> Int) : VisTable() {
        private val quantityLabel: VisLabel
        private val itemImage: VisImage
        private val itemNameLabel: VisLabel

        init {
            quantityLabel = UIUtils.getLabel("x${quantityProvider.invoke()}", "assets/ui/font/Vegur-Bold.ttf", Color.GOLD)
            // A Stack draws its children on top of one another, so the quantity table overlays the
            // icon. That table is aligned bottom right with 9 pixels of right padding.
            val imageAndQuantityStack = Stack()
            itemImage = VisImage(ItemUIUtils.getItemIcon(itemId))
            imageAndQuantityStack.add(VisTable().apply {
                add(itemImage).row()
            })
            imageAndQuantityStack.add(VisTable().apply {
                add(quantityLabel).row()
                bottom().right().padRight(9f)
            })
            add(imageAndQuantityStack).width(57f).height(45f).expand().fill().top().row()
            itemNameLabel = UIUtils.getLabel(itemName, "assets/ui/font/Vegur-Bold.ttf", Color.WHITE)
            itemNameLabel.setEllipsis(true)
            itemNameLabel.setAlignment(Align.center)
            add(VisTable().apply {
                add(itemNameLabel).width(50f)
            }).row()
        }

        /**
         * Re-reads the provider. For a live Item this reflects the bag's current quantity; for
         * fixed content it repeats the original number.
         */
        fun updateQuantityText() = with(quantityLabel) { setText("x${quantityProvider.invoke()}") }
        fun updateItemNameLabelColor(color: Color) = with(itemNameLabel) { setColor(color) }
        /**
         * Sets the icon tint to black, which draws the icon as a dark silhouette.
         */
        fun tintItemIcon() = with(itemImage) { color = Color.BLACK }
    }

    /**
     * Grid button for one bag item. A left click or tap opens the drop dialog. A right click on
     * desktop, or a long press on mobile, opens the category assignment menu. Pressing scales the
     * button up and leaving it scales it back.
     */
    private inner class ItemButton(val item: Item) : VisImageButton(itemButtonStyle) {
        init {
            val root = createItemButtonContent(item)
            add(root)
            addListenersAndTooltips()
        }

        private fun addListenersAndTooltips() {
            addListener(object : InputListener() {
                // Returning false leaves the touch to the button's own listeners and to the
                // draggable, so the press animation never blocks clicks or drags.
                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    event.listenerActor.setOrigin(Align.center)
                    event.listenerActor.addAction(Actions.scaleTo(1.2f, 1.2f, 0.15f))
                    return false
                }

                override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    event.listenerActor.addAction(Actions.scaleTo(1.0f, 1.0f, 0.15f))
                }
            })

            // Shared by the long-press and change listeners below. On mobile, a long press is
            // still followed by the button's click on release. This flag swallows that one change
            // event so the drop dialog does not open on top of the assignment menu.
            var longPressTriggered = false
            val isMobile = MainGameScreen.isMobile()

            if (!isMobile) {
                addListener(object : ClickListener(Input.Buttons.RIGHT) {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        if (!updateActionRunning) {
                            showCategoryAssignmentMenu(item, this@ItemButton)
                        }
                    }
                })
            } else {
                // For mobile: use long press to assign items to categories
                addListener(object : ActorGestureListener() {
                    // Returns true only when the menu opens. With an action running the press is
                    // ignored, the flag stays false, and the next tap acts normally.
                    override fun longPress(actor: Actor, x: Float, y: Float): Boolean {
                        if (!updateActionRunning) {
                            longPressTriggered = true
                            showCategoryAssignmentMenu(item, this@ItemButton)
                            return true
                        }
                        return false
                    }
                })
            }

            onChange {
                // Don't show popups if long press was triggered
                if (isMobile && longPressTriggered) {
                    longPressTriggered = false
                    return@onChange
                }
                if (!updateActionRunning) {
                    createDropItemDialog(item, this)
                }
            }

            val tooltip = ItemUIUtils.addItemTooltip(item.id, this)

            // Add long press hint to the tooltip for mobile users
            if (isMobile && customCategoryService.hasCustomCategories()) {
                // The hint is appended only when the tooltip's first child is a Table; otherwise
                // the tooltip is left as ItemUIUtils built it.
                val existingText = tooltip.children.first()
                if (existingText is Table) {
                    existingText.row()
                    existingText.add().height(4f).row()

                    // Add hint about long press
                    val hintLabel = UIUtils.getLabel(
                        localeService.get("long_press_for_category"),
                        FontManager.getFont("assets/ui/font/Dosis-Bold.ttf", 12), Color.LIGHT_GRAY
                    ).apply {
                        setWrap(true)
                        setAlignment(Align.center)
                    }
                    existingText.add(hintLabel).width(136f).row()
                    existingText.add().height(2f).row()
                }
            }
        }
    }

    /**
     * One quick-access slot. It shows the slot's item, or its one-based number when empty, and it
     * accepts item drops, which assign the dropped item to this slot through quickAccessService.
     */
    inner class QuickAccessButton : VisTable, ItemActorDropListener {

        val slot: Int

        constructor(itemId: Int? = null, slot: Int) : super() {
            this.slot = slot
            if (itemId != null) addQuickAccessItem(itemId) else addEmptyButton()
        }

        /**
         * Redraws the slot as empty, with clear removing the previous content first. For example,
         * slot 0 shows 1.
         */
        fun addEmptyButton() {
            clear()
            background = getRegion("QuickAccessBack")
            val number = (slot + 1).toString()
            val labelStyle = UIUtils.getLabelStyle(FontManager.getFont("assets/ui/font/toxigenesis.ttf", 12), Color.GOLD)
            val label = object : Label(number, labelStyle) {
                // Report hits as the quick access button so dropped items reach it
                override fun hit(x: Float, y: Float, touchable: Boolean): Actor? =
                    if (super.hit(x, y, touchable) != null) this@QuickAccessButton else null
            }.apply { setAlignment(Align.center) }
            add(label).width(40f).height(40f)
        }

        /**
         * Redraws the slot with the item's icon and tooltip, plus a click handler that opens the
         * drop dialog for that item.
         */
        private fun addQuickAccessItem(itemId: Int) {
            clear()
            background = getRegion("QuickAccessBack")
            val itemIcon = ItemUIUtils.getItemIcon(itemId)
            val itemIconButton = object : VisImage(itemIcon) {
                // Report hits as the quick access button so dropped items reach it
                override fun hit(x: Float, y: Float, touchable: Boolean): Actor? =
                    if (super.hit(x, y, touchable) != null) this@QuickAccessButton else null
            }
            add(Container(itemIconButton)).width(40f).height(40f)
            ItemUIUtils.addItemTooltip(itemId, this)
            onClick {
                if (!updateActionRunning) {
                    // The item is looked up in the bag at click time, so a slot pointing at an
                    // item the player no longer holds opens nothing.
                    val item = ourPlayer.bag.items.firstOrNull { it.id == itemId }
                    if (item != null) {
                        createDropItemDialog(item, itemIconButton)
                    }
                }
            }
        }

        /**
         * The service's result is destructured and only its first component, the success flag, is
         * used. On failure the slot keeps its old content.
         */
        override fun accept(itemId: Int, droppedActor: Actor) {
            val (success) = quickAccessService.addItemToQuickAccess(itemId, slot)
            if (success) addQuickAccessItem(itemId)
        }
    }

    /**
     * Drop confirmation popup. A spinner chooses how many to drop. Apply hands the item, the
     * spinner model and the popup to DropItemConfirmListener, and cancel fades the popup out. The
     * popup is anchored under actorForPositioning and tracked as additionalPopup.
     */
    private fun createDropItemDialog(item: Item, actorForPositioning: Actor) {
        val confirmTable = VisWindow("")
        confirmTable.background = UIUtils.getNinePatch("tooltip_red")
        confirmTable.add().width(8f).row()

        val label = UIUtils.getLabel(
            localeService.get("drop_item", item.readableName),
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 12), Color.WHITE
        ).apply {
            setWrap(true)
            setAlignment(Align.center)
        }

        val labelTable = VisTable()
        labelTable.add(label).width(100f)

        confirmTable.add().height(6f).row()
        confirmTable.add(labelTable).expandX().width(160f).left().row()

        val spinnerTable = VisTable()
        // The value starts at 1 and is bounded to 1..item.quantity, so with a quantity of 5 the
        // spinner offers 1 to 5.
        val quantitySpinnerModel = IntSpinnerModel(1, 1, item.quantity)
        val spinner = Spinner(localeService.get("drop_quantity_text"), quantitySpinnerModel).apply {
            background = null
        }
        spinnerTable.add(spinner)

        confirmTable.add().height(10f).row()
        confirmTable.add(spinner).row()
        confirmTable.add().height(10f).row()

        val applyButton = UIUtils.getImageButton("fancy_button_green")
        val cancelButton = UIUtils.getImageButton("fancy_button_red")
        applyButton.add(VisImage(UIUtils.getTextureRegion("fancy_tick")))
        cancelButton.add(VisImage(UIUtils.getTextureRegion("fancy_cross")))

        val buttonTable = VisTable()
        buttonTable.add(applyButton)
        buttonTable.add(cancelButton)
        confirmTable.add(buttonTable).width(100f).expandX().center().row()
        confirmTable.add().height(12f).row()

        applyButton.addListener(DropItemConfirmListener(applyButton, this, item, quantitySpinnerModel, confirmTable))

        cancelButton.onChange {
            confirmTable.fadeOut()
        }

        // This must come after every row is added, because positioning packs the popup and uses
        // its final size.
        positionButtonBasedOnTarget(confirmTable, actorForPositioning)
        additionalPopup = confirmTable
    }

    /**
     * Popup for a new custom category: a name field, a manual or rules-based choice, and for
     * rules-based a rule editor with a priority. The name field, the rules-based radio, the rule
     * list, the priority box and the popup go to CreateCategoryConfirmListener. The list and the
     * priority live outside the editor, so they survive each editor rebuild.
     */
    fun showCreateCategoryDialog(positionAccordingTo: Actor) {
        val createDialog = VisWindow("")
        createDialog.background = UIUtils.getNinePatch("tooltip_blue")
        createDialog.add().width(8f).row()

        val label = UIUtils.getLabel(
            localeService.get("create_new_category"),
            "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE
        ).apply {
            setWrap(true)
            setAlignment(Align.center)
        }

        val labelTable = VisTable()
        labelTable.add(label).width(140f)

        createDialog.add().height(6f).row()
        createDialog.add(labelTable).expandX().width(160f).center().row()
        createDialog.add().height(10f).row()

        // Category name field
        val nameField = VisTextField("", V2UI.DEFAULT_TEXT_FIELD_STYLE)
        nameField.messageText = localeService.get("category_name_placeholder")
        createDialog.add(nameField).width(140f).height(20f).row()
        createDialog.add().height(10f).row()

        // Category type selection
        val typeContainer = VisTable()
        val manualRadio = VisRadioButton(localeService.get("manual"))
        val ruleBasedRadio = VisRadioButton(localeService.get("rules_based"))
        // The group allows one checked radio at a time, so checking one unchecks the other.
        val typeGroup = ButtonGroup<Button>()
        typeGroup.add(manualRadio)
        typeGroup.add(ruleBasedRadio)
        manualRadio.isChecked = true
        typeContainer.add(manualRadio)
        typeContainer.add().width(4f)
        typeContainer.add(ruleBasedRadio)
        createDialog.add(typeContainer).width(200f).row()
        createDialog.add().height(10f).row()

        // Rule editor container (initially hidden)
        val ruleEditorContainer = VisTable()
        val rulesList = mutableListOf<CategoryRule>()
        // A mutable box that lets the top-level refreshRulesList and the priority callback share
        // one value across rebuilds. It starts at 0.
        val categoryPriority = Ref.IntRef()  // Storage for category priority

        // Each switch to rules-based rebuilds the editor from rulesList and categoryPriority, so
        // rules added earlier are kept when the user switches back and forth.
        ruleBasedRadio.onChange {
            if (ruleBasedRadio.isChecked) {
                ruleEditorContainer.isVisible = true
                refreshRulesList(ruleEditorContainer, this@BagDialog, categoryPriority, rulesList)
            } else {
                ruleEditorContainer.isVisible = false
            }
        }

        // Only hides the editor; rulesList is not cleared.
        manualRadio.onChange {
            if (manualRadio.isChecked) {
                ruleEditorContainer.isVisible = false
            }
        }

        ruleEditorContainer.isVisible = false
        createDialog.add(ruleEditorContainer).width(140f).height(100f).row()
        createDialog.add().height(10f).row()

        val applyButton = UIUtils.getImageButton("fancy_button_green")
        val cancelButton = UIUtils.getImageButton("fancy_button_red")
        applyButton.add(VisImage(UIUtils.getTextureRegion("fancy_tick")))
        cancelButton.add(VisImage(UIUtils.getTextureRegion("fancy_cross")))

        val buttonTable = VisTable()
        buttonTable.add(applyButton)
        buttonTable.add(cancelButton)
        createDialog.add(buttonTable).width(100f).expandX().center().row()
        createDialog.add().height(12f).row()

        applyButton.addListener(
            CreateCategoryConfirmListener(applyButton, nameField, ruleBasedRadio, rulesList, this, categoryPriority, createDialog)
        )

        // Fades the popup out and stops tracking it.
        cancelButton.onChange {
            createDialog.let { it.fadeOut(); additionalPopup = null }
        }

        positionButtonBasedOnTarget(createDialog, positionAccordingTo)
        additionalPopup = createDialog
    }

    /**
     * A row with a label and a spinner whose value runs from 0 to 999 in steps of 1, starting at
     * currentPriority. Every spinner change reports the new value through onPriorityChanged, so
     * callers keep the value themselves.
     */
    fun createPrioritySelector(
        currentPriority: Int,
        onPriorityChanged: (Int) -> Unit
    ): VisTable {
        val priorityContainer = VisTable()

        val priorityLabel = UIUtils.getLabel(
            localeService.get("priority"),
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 10), Color.WHITE
        )

        val priorityModel = IntSpinnerModel(currentPriority, 0, 999, 1)
        val prioritySpinner = Spinner("", priorityModel).apply {
            onChange {
                onPriorityChanged(priorityModel.value)
            }
        }

        priorityContainer.add(priorityLabel)
        priorityContainer.add().width(8f)
        priorityContainer.add(prioritySpinner).width(60f) // Add explicit width constraint
        UIUtils.setInformationToolTip(localeService.get("priority_tooltip"), priorityLabel)
        UIUtils.setInformationToolTip(localeService.get("priority_tooltip"), prioritySpinner)

        return priorityContainer
    }

    /**
     * Builds the rule list with a delete button per rule, an add button, a preview button, and a
     * hint when there is more than one rule. It never rebuilds itself: each change mutates
     * rulesList and then calls refreshCallback, which rebuilds the whole editor.
     */
    fun createRulesListUI(
        rulesList: MutableList<CategoryRule>,
        refreshCallback: () -> Unit
    ): VisTable {
        val container = VisTable()

        val rulesListContainer = VisTable()
        // Each label reads type: "value", with the case_sensitive text appended only when
        // ignoreCase is false. For example, a case-respecting rule with value Potion shows its
        // type, then "Potion", then that text in parentheses.
        rulesList.forEachIndexed { index, rule ->
            val ruleLabel = UIUtils.getLabel(
                "${rule.type}: \"${rule.value}\"${if (!rule.ignoreCase) " (${localeService.get("case_sensitive")})" else ""}",
                FontManager.getFont("assets/ui/font/toxigenesis.ttf", 9), Color.WHITE
            ).apply {
                setWrap(true)
            }

            val deleteRuleButton = UIUtils.getImageButton("fancy_button_red")
            deleteRuleButton.add(VisImage(UIUtils.getTextureRegion("fancy_cross")))
            deleteRuleButton.onChange {
                // The captured index stays valid only because refreshCallback rebuilds the list
                // after every removal. Deleting index 0 of three rules shifts the others to 0 and
                // 1, and the rebuilt buttons capture those new indices.
                rulesList.removeAt(index)
                refreshCallback()
            }

            val ruleRow = VisTable()
            ruleRow.add(ruleLabel).expandX().left().width(100f)
            ruleRow.add(deleteRuleButton).width(20f)
            rulesListContainer.add(ruleRow).width(140f).row()
        }

        // Scrollable rules list
        val rulesScrollPane = V2UI.getScrollPane(rulesListContainer)
        // Scrolling is vertical only, so long labels wrap at their 100-pixel width instead of
        // scrolling sideways.
        rulesScrollPane.setScrollingDisabled(true, false)
        container.add(rulesScrollPane).width(140f).height(60f).row()

        // Buttons for adding and previewing rules
        val buttonsContainer = VisTable()

        val addRuleButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService.get("add_rule")
            fontSize = 10
            tintColor = DialogColors.INFO
        }.build()
        // The add-rule dialog returns the new rule through this callback. The rule is appended and
        // the editor is rebuilt.
        addRuleButton.onChange {
            showAddRuleDialog(addRuleButton) { newRule ->
                rulesList.add(newRule)
                refreshCallback()
            }
        }
        buttonsContainer.add(addRuleButton).width(68f)

        val previewButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService.get("preview_rules")
            fontSize = 10
            tintColor = DialogColors.SUCCESS
        }.build()
        // The preview listener gets the same rulesList object, so it sees rules added or removed
        // after this editor was built.
        previewButton.addListener(CreateRulesListPreviewListener(previewButton, rulesList, this@BagDialog))
        buttonsContainer.add(previewButton).width(68f)

        container.add(buttonsContainer).width(140f).row()

        // All rules have to match when there are several
        if (rulesList.size > 1) {
            val logicLabel = UIUtils.getLabel(
                localeService.get("all_rules_must_match"),
                FontManager.getFont("assets/ui/font/toxigenesis.ttf", 8), Color.LIGHT_GRAY
            ).apply {
                setWrap(true)
                setAlignment(Align.center)
            }
            container.add(logicLabel).width(140f).row()
        }

        return container
    }

    /**
     * Modal popup that builds one CategoryRule from a type, a trimmed value and the ignore-case
     * box, and passes it to onRuleAdded. It is added straight to the stage rather than through
     * positionButtonBasedOnTarget. It is therefore not tracked in additionalPopup, and the create
     * or edit popup beneath it stays the tracked one.
     */
    fun showAddRuleDialog(
        positionAccordingTo: Actor,
        onRuleAdded: (CategoryRule) -> Unit
    ) {
        val ruleDialog = PBOWindow("")
        ruleDialog.apply {
            background = UIUtils.getNinePatch("tooltip_blue")
            isModal = true
            closeDialogWhenClickedOutside()
            pad(10f)
        }

        val title = UIUtils.getLabel(
            localeService.get("add_rule"),
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 12), Color.WHITE
        ).apply {
            setAlignment(Align.center)
        }
        ruleDialog.add().height(6f).row()
        ruleDialog.add(title).expandX().center().row()
        ruleDialog.add().height(10f).row()

        // Rule type selection
        val ruleTypeArray = com.badlogic.gdx.utils.Array<RuleType>()
        RuleType.entries.forEach { ruleTypeArray.add(it) }
        val ruleTypeSelectBox = V2UI.SelectBoxBuilder<RuleType>().apply {
            items = ruleTypeArray
        }.build().apply {
            selected = RuleType.CONTAINS
        }
        ruleDialog.add(ruleTypeSelectBox).width(120f).row()
        ruleDialog.add().height(8f).row()

        // Pattern input
        val valueField = VisTextField("", V2UI.DEFAULT_TEXT_FIELD_STYLE)
        valueField.messageText = localeService.get("enter_rule")
        ruleDialog.add(valueField).width(120f).row()
        ruleDialog.add().height(8f).row()

        // Case sensitivity option
        val ignoreCaseCheck = CheckBox(
            "",
            V2UI.checkBoxStyle()
        ).apply {
            isChecked = true // Default to case-insensitive
        }
        val checkBoxTable = VisTable()
        checkBoxTable.add(ignoreCaseCheck)
        checkBoxTable.add().width(4f)
        checkBoxTable.add(
            localeService.get("ignore_case").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                12
            )
        ).row()
        ruleDialog.add(checkBoxTable).width(140f).row()
        ruleDialog.add().height(10f).row()

        // Buttons
        val applyButton = UIUtils.getImageButton("fancy_button_green")
        val cancelButton = UIUtils.getImageButton("fancy_button_red")
        applyButton.add(VisImage(UIUtils.getTextureRegion("fancy_tick")))
        cancelButton.add(VisImage(UIUtils.getTextureRegion("fancy_cross")))

        val buttonTable = VisTable()
        buttonTable.add(applyButton)
        buttonTable.add(cancelButton)
        ruleDialog.add(buttonTable).width(100f).expandX().center().row()
        ruleDialog.add().height(12f).row()

        applyButton.onChange {
            val ruleValue = valueField.text.trim()
            // A blank or all-space value adds nothing and leaves the dialog open. Spaces around a
            // value are trimmed, so " Potion " becomes Potion.
            if (ruleValue.isNotEmpty()) {
                val rule = CategoryRule(ruleTypeSelectBox.selected, ruleValue, ignoreCaseCheck.isChecked)
                onRuleAdded(rule)
                ruleDialog.fadeOut()
            }
        }

        cancelButton.onChange {
            ruleDialog.fadeOut()
        }

        ruleDialog.pack()
        ruleDialog.positionBasedOnTarget(positionAccordingTo)
        stage.addActor(ruleDialog.fadeIn())
    }

    /**
     * Edits a category's name and, for a rules-based category, its rules and priority. The rule
     * list is a copy and categoryPriority is a local, so cancel discards the changes. Apply writes
     * them to the service and refreshes the view.
     */
    fun showEditCategoryDialog(category: CustomCategory, positionAccordingTo: Actor) {
        val editDialog = VisWindow("")
        editDialog.background = UIUtils.getNinePatch("tooltip_blue")
        editDialog.add().width(8f).row()

        val label = UIUtils.getLabel(
            if (category.isRuleBased) localeService.get("edit_rule_based_category") else localeService.get("edit_category_name"),
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 12), Color.WHITE
        ).apply {
            setWrap(true)
            setAlignment(Align.center)
        }

        val labelTable = VisTable()
        labelTable.add(label).width(140f)

        editDialog.add().height(6f).row()
        editDialog.add(labelTable).expandX().width(160f).center().row()
        editDialog.add().height(10f).row()

        // Category name field
        val nameField = VisTextField(category.name, V2UI.DEFAULT_TEXT_FIELD_STYLE)
        editDialog.add(nameField).width(140f).row()
        editDialog.add().height(10f).row()

        // toMutableList makes a new list, so editing it leaves category.rules unchanged until
        // apply.
        val rulesList = category.rules.toMutableList()
        val ruleEditorContainer = VisTable()
        var categoryPriority = category.priority

        // Same editor as the top-level refreshRulesList, but as a local function that captures
        // categoryPriority directly instead of through a Ref box.
        if (category.isRuleBased) {
            // Function to refresh the rules list UI
            fun refreshRulesList() {
                ruleEditorContainer.clear()

                // Priority selection at the top
                val priorityContainer = createPrioritySelector(categoryPriority) { priority ->
                    categoryPriority = priority
                }
                ruleEditorContainer.add(priorityContainer).width(140f).row()
                ruleEditorContainer.add().height(8f).row()

                // Rules list and management buttons
                val rulesListUI = createRulesListUI(rulesList) {
                    refreshRulesList()
                }
                ruleEditorContainer.add(rulesListUI).width(140f).row()
            }

            refreshRulesList()
            editDialog.add(ruleEditorContainer).width(140f).row()
        }

        editDialog.add().height(10f).row()

        val applyButton = UIUtils.getImageButton("fancy_button_green")
        val cancelButton = UIUtils.getImageButton("fancy_button_red")
        applyButton.add(VisImage(UIUtils.getTextureRegion("fancy_tick")))
        cancelButton.add(VisImage(UIUtils.getTextureRegion("fancy_cross")))

        val buttonTable = VisTable()
        buttonTable.add(applyButton)
        buttonTable.add(cancelButton)
        editDialog.add(buttonTable).width(100f).expandX().center().row()
        editDialog.add().height(12f).row()

        applyButton.onChange {
            val name = nameField.text.trim()
            // An empty trimmed name blocks the whole apply, including rule changes, and shows a
            // notification while the dialog stays open. The name is written for every category,
            // and the rules only for rules-based ones.
            if (name.isNotEmpty()) {
                customCategoryService.renameCategory(category.id, name)
                if (category.isRuleBased) {
                    customCategoryService.updateCategoryRules(category.id, rulesList, categoryPriority)
                }
                refreshCurrentView()
                editDialog.let { it.fadeOut(); additionalPopup = null }
            } else {
                notificationService.showNotification(localeService.get("category_name_required"))
            }
        }

        cancelButton.onChange {
            editDialog.let { it.fadeOut(); additionalPopup = null }
        }

        positionButtonBasedOnTarget(editDialog, positionAccordingTo)
        additionalPopup = editDialog
    }

    /**
     * Confirmation popup. Apply deletes the category by id, refreshes the view and stops tracking
     * the popup.
     */
    fun showDeleteCategoryDialog(category: CustomCategory, positionAccordingTo: Actor) {
        val deleteDialog = VisWindow("")
        deleteDialog.background = UIUtils.getNinePatch("tooltip_red")
        deleteDialog.add().width(8f).row()

        val label = UIUtils.getLabel(
            localeService.get("delete_category_confirm", category.name),
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 12), Color.WHITE
        ).apply {
            setWrap(true)
            setAlignment(Align.center)
        }

        val labelTable = VisTable()
        labelTable.add(label).width(140f)

        deleteDialog.add().height(6f).row()
        deleteDialog.add(labelTable).expandX().width(160f).center().row()
        deleteDialog.add().height(20f).row()

        val applyButton = UIUtils.getImageButton("fancy_button_green")
        val cancelButton = UIUtils.getImageButton("fancy_button_red")
        applyButton.add(VisImage(UIUtils.getTextureRegion("fancy_tick")))
        cancelButton.add(VisImage(UIUtils.getTextureRegion("fancy_cross")))

        val buttonTable = VisTable()
        buttonTable.add(applyButton)
        buttonTable.add(cancelButton)
        deleteDialog.add(buttonTable).width(100f).expandX().center().row()
        deleteDialog.add().height(12f).row()

        applyButton.onChange {
            customCategoryService.deleteCategory(category.id)
            refreshCurrentView()
            deleteDialog.let { it.fadeOut(); additionalPopup = null }
        }

        cancelButton.onChange {
            deleteDialog.let { it.fadeOut(); additionalPopup = null }
        }

        positionButtonBasedOnTarget(deleteDialog, positionAccordingTo)
        additionalPopup = deleteDialog
    }

    /**
     * Menu to assign an item to a manual custom category, move it to another one, or take it out.
     * The select box leaves out rules-based categories and the item's current category. An item in
     * a rules-based category gets an information label instead of a remove button.
     */
    private fun showCategoryAssignmentMenu(item: Item, actorForPositioning: Actor) {
        val assignmentMenu = PBOWindow()
        assignmentMenu.background = UIUtils.getNinePatch("tooltip_blue")
        assignmentMenu.add().width(8f).row()

        val currentCategory = customCategoryService.findCategoryForItem(item.id)
        val titleText = if (currentCategory != null) {
            localeService.get("assign_remove_from_category", item.readableName)
        } else {
            localeService.get("assign_to_category", item.readableName)
        }

        val label = UIUtils.getLabel(
            titleText,
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 12), Color.WHITE
        ).apply {
            setWrap(true)
            setAlignment(Align.center)
        }

        val labelTable = VisTable()
        labelTable.add(label).width(120f)

        assignmentMenu.add().height(6f).row()
        assignmentMenu.add(labelTable).expandX().width(140f).center().row()
        assignmentMenu.add().height(10f).row()

        val categories = customCategoryService.getAllCategories()
        val categoryTable = VisTable()

        // Filter out rule-based categories and currently assigned category from dropdown
        val availableCategories = if (currentCategory != null) {
            // Example: with manual categories A and B, a rules-based category R, and the item in
            // A, the box offers only B. With the item in no category it offers A and B.
            categories.filter { it.id != currentCategory.id && !it.isRuleBased }
        } else {
            categories.filter { !it.isRuleBased }
        }

        // With nothing to offer, no select box or assign button is shown, and the menu holds the
        // title plus, at most, the remove or information row.
        if (availableCategories.isNotEmpty()) {
            val categoryNames = com.badlogic.gdx.utils.Array<CustomCategory>()
            availableCategories.forEach { categoryNames.add(it) }

            val selectBox = V2UI.SelectBoxBuilder<CustomCategory>().apply {
                items = categoryNames
            }.build().apply {
                // The first available category is preselected, so the assign button never sees an
                // empty selection.
                selected = availableCategories.first()
            }

            // Items already in a category get a reassign hint
            if (currentCategory != null) {
                categoryTable.add(
                    localeService.get("reassign").toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        12,
                        Color.WHITE
                    ).apply {
                        setWrap(true)
                    }
                ).width(120f).row()
            }

            categoryTable.add().height(4f).row()
            categoryTable.add(selectBox).width(120f).row()
            categoryTable.add().height(8f).row()

            val assignButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService.get("assign")
                tintColor = DialogColors.SUCCESS
                fontSize = 12
            }.build()
            assignButton.addListener(CategoryAssignmentSelectListener(assignButton, selectBox, currentCategory, this@BagDialog, item, assignmentMenu))
            categoryTable.add(assignButton).width(120f).row()
            categoryTable.add().height(12f).row()
        }

        assignmentMenu.add(categoryTable).row()
        assignmentMenu.add().height(8f).row()

        // Remove from category button
        if (currentCategory != null) {
            // These rows go into categoryTable after it was added to the menu. That works because
            // it is the same table object, and the rows are counted in the size because the popup
            // is packed afterwards in positionButtonBasedOnTarget.
            if (!currentCategory.isRuleBased) {
                V2UI.add2PixelSeparator(categoryTable, false)
                categoryTable.add().height(8f).row()

                val removeButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("remove_from_category")
                    tintColor = DialogColors.WARNING
                    fontSize = 12
                }.build()
                removeButton.onChange {
                    customCategoryService.removeItemFromCategory(currentCategory.id, item.id)
                    refreshCurrentView()
                    assignmentMenu.let { it.fadeOut(); additionalPopup = null }
                }
                categoryTable.add(removeButton).width(130f).row()
                categoryTable.add().height(5f).row()
            } else {
                // Show informational message for auto-assigned items
                V2UI.add2PixelSeparator(categoryTable, false)
                categoryTable.add().height(8f).row()

                val infoLabel = UIUtils.getLabel(
                    localeService.get("this_item_auto_assigned"),
                    FontManager.getFont("assets/ui/font/toxigenesis.ttf", 10), Color.LIGHT_GRAY
                ).apply {
                    setWrap(true)
                    setAlignment(Align.center)
                }
                categoryTable.add(infoLabel).width(130f).row()
                categoryTable.add().height(5f).row()
            }
        }

        positionButtonBasedOnTarget(assignmentMenu, actorForPositioning)
        additionalPopup = assignmentMenu
    }

    /**
     * Replaces the default Escape handling. While a popup is tracked, any key dismisses that popup
     * first and the event is consumed: Back on key up, where it closes the dialog otherwise, so
     * one press does one of the two; any other key on key down.
     */
    override fun closeOnEscape() {
        addListener(object : InputListener() {
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                if (additionalPopup != null && keycode != Input.Keys.BACK) {
                    additionalPopup?.fadeOut()
                    additionalPopup = null
                    return true
                }
                // With no tracked popup, Escape closes the dialog only when isCanClose allows it.
                // Other keys fall through unhandled.
                if (keycode == Input.Keys.ESCAPE && isCanClose() && !updateActionRunning) {
                    close()
                    return true
                }
                return false
            }

            override fun keyUp(event: InputEvent, keycode: Int): Boolean {
                // A popup that closed itself (its own Back) is no longer on the stage
                if (additionalPopup?.stage != null) {
                    additionalPopup?.fadeOut()
                    additionalPopup = null
                    return true
                }
                // Back closes through close, which still refuses while an action runs. The event
                // is consumed either way.
                if (keycode == Input.Keys.BACK) {
                    close()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Shared finishing step for popups. It packs the popup to its preferred size, makes it modal
     * and fixed in place, and gives it its own Escape handling and a close on focus loss. It then
     * places the popup centered under the given actor and adds it to the stage. Inside apply,
     * closeOnEscape and the other calls go to the popup, not to this dialog.
     */
    fun positionButtonBasedOnTarget(confirmTable: VisWindow, buttonToUseForPositioning: Actor) {
        confirmTable.apply {
            pack()
            isModal = true
            isMovable = false
            closeOnEscape()
            addListener(object : FocusListener() {
                override fun keyboardFocusChanged(event: FocusListener.FocusEvent, actor: Actor, focused: Boolean) {
                    // Close the popup once keyboard focus moves to an actor outside of it. A touch
                    // only clears the focus first (the game stage unfocuses all on touch down), so
                    // that leaves it open.
                    if (!focused && event.relatedActor?.isDescendantOf(confirmTable) == false) {
                        confirmTable.fadeOut()
                    }
                }
            })
        }

        // Placement example: an actor at stage position (200, 100) that is 60 wide, with a popup
        // 160 by 120, gives x = 200 + (60 - 160) / 2 = 150 and y = 100 - 120 = -20. The popup is
        // centered under the actor with its top at the actor's bottom edge, and nothing keeps it
        // on screen.
        val itemCords = buttonToUseForPositioning.localToStageCoordinates(Vector2(0f, 0f))
        confirmTable.setPosition(
            itemCords.x + (buttonToUseForPositioning.width - confirmTable.width) / 2,
            itemCords.y - confirmTable.height
        )

        // Added to the stage rather than to this window, so it draws above the bag and can extend
        // past the bag's edges.
        stage.addActor(confirmTable)
    }

    /**
     * Both release the running-action guard without rebuilding the grid, unlike
     * refreshCurrentView.
     */
    fun handleItemUseFailure() {
        updateActionRunning = false
    }

    fun enableActions() {
        updateActionRunning = false
    }

    /**
     * Drop target that opens the drop dialog for the dragged ItemButton. Its image reports hits as
     * the table, so the drag-end walk finds it.
     */
    private inner class BinTable : VisTable(), ItemActorDropListener {
        init {
            val drawable: TextureRegionDrawable = getRegion("icon_bin")
            add(object : VisImage(drawable) {
                // Report hits as the bin so dropped items reach it
                override fun hit(x: Float, y: Float, touchable: Boolean): Actor? =
                    if (super.hit(x, y, touchable) != null) this@BinTable else null
            })
        }

        override fun accept(itemId: Int, droppedActor: Actor) {
            // droppedActor is cast to ItemButton, which is the only actor the drag-end handler
            // passes to accept.
            if (!updateActionRunning) createDropItemDialog((droppedActor as ItemButton).item, droppedActor)
            else notificationService.showNotification(localeService.get("request_already_running"))
        }
    }

    /**
     * Bag tabs in display order; the first entry is the default. itemTypes lists what each tab
     * shows and in what order. It is null only for CUSTOM, whose items come from the selected
     * custom category instead.
     */
    enum class BagUICategory(val itemTypes: LinkedHashSet<ItemType>?, val localeKey: String, val categoryIconName: String) {
        GENERAL_ITEMS(
            LinkedHashSet(listOf(ItemType.GENERAL_ITEMS, ItemType.HOLD_ITEMS, ItemType.BATTLE_ITEMS)),
            "bag_general_item_tooltip",
            "bag_general"
        ),
        POKEBALL(LinkedHashSet(listOf(ItemType.POKEBALLS)), "bag_pokeball_tooltip", "bag_pokeball"),
        MEDICINES(
            LinkedHashSet(listOf(ItemType.MEDICINE, ItemType.BERRIES)),
            "bag_medicine_tooltip",
            "bag_medicine"
        ),
        MACHINES(LinkedHashSet(listOf(ItemType.MACHINES)), "bag_machines_tooltip", "bag_machines"),
        MISC(
            LinkedHashSet(listOf(ItemType.SPAWN_ITEM, ItemType.SELLING_ITEMS)),
            "bag_misc_tooltip",
            "bag_misc"
        ),
        CUSTOMISATION(
            LinkedHashSet(listOf(ItemType.CUSTOMISATION)),
            "bag_customisation_tooltip",
            "bag_customisation"
        ),
        /**
         * Reuses the misc icon name.
         */
        CUSTOM(null, "bag_custom_tooltip", "bag_misc"),

    }
}

/**
 * Rebuilds the rules-based editor of the create-category popup in place: first the priority row
 * bound to categoryPriority, then the rules list. The list's change callback calls this function
 * again with the same arguments, so every add or delete redraws the same container.
 */
internal fun refreshRulesList(
    ruleEditorContainer: VisTable,
    dialog: BagDialog,
    categoryPriority: Ref.IntRef,
    rulesList: MutableList<CategoryRule>
) {
    // Clearing first keeps each rebuild from stacking a second copy of the editor.
    ruleEditorContainer.clear()

    // Priority selection at the top
    val priorityContainer = dialog.createPrioritySelector(categoryPriority.element) { newPriority ->
        categoryPriority.element = newPriority
    }
    ruleEditorContainer.add(priorityContainer).width(140f).row()
    ruleEditorContainer.add().height(8f).row()

    // Rules list and management buttons
    val rulesListUI = dialog.createRulesListUI(rulesList) {
        refreshRulesList(ruleEditorContainer, dialog, categoryPriority, rulesList)
    }
    ruleEditorContainer.add(rulesListUI).width(140f).row()
}
