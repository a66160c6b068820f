/*
 * Builds a trainer-card screen where the player previews paperdoll items from their bag on a
 * working copy of their static sprite, then either sends the new list of worn item IDs to the
 * server or restores the original. Clicking an inventory button calls PlayerSpriteTable with ADD,
 * and clicking the cancel button on a worn label calls it with REMOVE. Each call moves buttons
 * between the sprite and InventoryTable, rebuilds the preview, refills the worn list and toggles
 * the Apply and Reset buttons. InventoryTable keeps every available button, and the category box
 * decides which of them are shown. Property initializers must run before the init block, because
 * the view builders use inventoryTable, playerSpriteTable and zoomScale.
 */
package com.jalvera.game.client.ui.dialogs.trainer

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisSlider
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.PaperDollType
import com.jalvera.game.client.assets.data.SpriteItemData
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.animation.PaperDoll
import com.jalvera.game.client.entity.player.sprite.StaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSpritePaperDoll
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * contentRoot must already be on a stage when this is constructed, since updateBagView calls
 * contentRoot.stage.setScrollFocus without a null check.
 */
class CustomisationTrainerCardView (
        private val ourPlayer: OurPlayer,
        private val contentRoot: VisTable)
{
    /**
     * Tells PlayerSpriteTable.invoke whether the given item is being taken off the working sprite
     * or put on it.
     */
    enum class SpriteUpdateMode {
        REMOVE, ADD
    }

    /**
     * Shared by every card view: locale strings come from the "trainer_card" bundle, and the
     * network service and message factory send the Apply request.
     */
    companion object {
        private val localeService = LocaleService.of("trainer_card")
        internal val networkService = ClientModule.getNetworkService()
        internal val messageFactory = ClientModule.getMessageFactory()
        fun getRegion(name: String): TextureRegionDrawable = UIUtils.getTextureRegion(name)
    }

    /**
     * Preview of the player's sprite that also acts as a two-argument function, so the inner
     * buttons can call it as playerSpriteTable(data, mode). Every change goes to currentSprite,
     * and playersOriginalSprite is kept only for comparison and reset.
     */
    inner class PlayerSpriteTable(private val playersOriginalSprite: StaticSprite) : Stack(), Function2<SpriteItemData, SpriteUpdateMode, Unit> {
        private var spriteStack: OptimizedPlayerSpriteStack? = null
        /**
         * Working sprite built from the original; only this one is edited, and
         * isPlayerSpriteUpdated compares the two.
         */
        private var currentSprite = StaticSprite(playersOriginalSprite)
        /**
         * Reads the outer zoomScale while the outer class is still initializing, which works
         * because zoomScale is declared above playerSpriteTable and already holds 1f.
         */
        private var scaleFactor = this@CustomisationTrainerCardView.zoomScale

        private val currentPaperdollImages = mutableMapOf<PaperDollType, Pair<Int, VisImage>>()

        init {
            rebuild()
        }

        /**
         * Throws the old stack away and builds a new one from currentSprite and scaleFactor, so
         * every worn-item change or zoom change shows up in full.
         */
        private fun rebuild() {
            this.clear()
            spriteStack?.remove()
            spriteStack = OptimizedPlayerSpriteStack(currentSprite, scaleFactor)
            currentPaperdollImages.clear()
            add(spriteStack)
        }

        fun updateScale(newScale: Float) {
            scaleFactor = newScale
            rebuild()
        }

        /**
         * After either branch the preview, the worn list and the action buttons are refreshed, in
         * that order, so the buttons see the final paperdoll set.
         */
        override fun invoke(spriteData: SpriteItemData, mode: SpriteUpdateMode) {
            if (mode == SpriteUpdateMode.REMOVE) {
                currentSprite.paperDolls.removeAll { it.itemId == spriteData.itemId }
                // A removed item gets a fresh inventory button; it is always kept in the inventory
                // set, but it is only placed on screen when the current category would show its
                // type.
                val backBtn = InventoryPaperdollButton(spriteData)
                if (categoryBox.shouldShow(spriteData.paperDollType))
                    inventoryTable.addAndDisplay(backBtn)
                else
                    inventoryTable.addButDoNotDisplay(backBtn)
            } else {
                // only one paperdoll per type can be worn, so any current one of that type goes back to the inventory
                currentSprite.paperDolls.filter { it.paperDollType == spriteData.paperDollType }.forEach {
                    currentSprite.paperDolls.remove(it)
                    val oldData = ItemUIUtils.getItemData(it.itemId) as SpriteItemData
                    val oldBtn = InventoryPaperdollButton(oldData)
                    if (categoryBox.shouldShow(oldData.paperDollType))
                        inventoryTable.addAndDisplay(oldBtn)
                    else
                        inventoryTable.addButDoNotDisplay(oldBtn)
                }
                // The new paperdoll is drawn with the idle region for its sprite id, which matches
                // the still preview.
                val tex = PaperDoll.getIdleRegion(spriteData.spriteId)
                currentSprite.paperDolls.add(StaticSpritePaperDoll(tex, spriteData))
                // This only drops the button from the inventory set; the clicked button removes
                // itself from the screen in its own listener.
                inventoryTable.removeItem(spriteData.itemId)
            }
            rebuild()
            rePopulatePlayerCurrentlyWornFlowGroup()
            enableDisableActionButtons()
        }

        /**
         * Rebuilt from scratch on every change and sorted by paperdoll type, so the worn list
         * keeps a stable order no matter in what order items were put on.
         */
        fun rePopulatePlayerCurrentlyWornFlowGroup() {
            currentlyWornPaperdollFlowGroup.clear()
            currentSprite.paperDolls.sortedBy { it.paperDollType }.forEach {
                val wornData = ItemUIUtils.getItemData(it.itemId) as SpriteItemData
                currentlyWornPaperdollFlowGroup.addActor(CurrentlyWornPaperdollLabel(wornData))
            }
        }

        /**
         * True as soon as the working copy's paperdolls differ from the original's by equals;
         * putting an item on and then taking it off again can make this false once more.
         */
        fun isPlayerSpriteUpdated() = playersOriginalSprite.paperDolls != currentSprite.paperDolls

        /**
         * Only the sprite is restored here; resetCustomisations refills the inventory afterwards,
         * because that step depends on the restored worn set.
         */
        fun reset() {
            currentSprite = StaticSprite(playersOriginalSprite)
            rebuild()
            rePopulatePlayerCurrentlyWornFlowGroup()
        }

        /**
         * These item IDs are what Apply sends to the server.
         */
        fun getUpdatedPaperdollList() = currentSprite.paperDolls.map { it.itemId }

        /**
         * Matches by item ID, so an item that is currently worn is left out of the inventory.
         */
        fun isItemWorn(spriteItemData: SpriteItemData) = currentSprite.paperDolls.any { it.itemId == spriteItemData.itemId }

        fun dispose() {
            spriteStack?.remove()
        }
    }

    /**
     * Assigned in updateBagView; clearInventoryAndPopulate and invoke read it, so they must not
     * run before that.
     */
    private lateinit var categoryBox: PaperdollSelectBox
    /**
     * Assigned in updatePlayerCurrentItemsWornTable just before it is first filled.
     */
    private lateinit var currentlyWornPaperdollFlowGroup: FlowGroup
    private lateinit var zoomSlider: VisSlider
    /**
     * Takes the slider's values 1, 1.25, 1.5 and 1.75 (min 1, max 1.75, step 0.25).
     */
    internal var zoomScale = 1f
    /**
     * Grid cells are 57 by 66 with spacing 1, matching the 57-wide icon and label inside each
     * InventoryPaperdollButton.
     */
    private val inventoryTable = InventoryTable(57, 66, 1)
    internal val playerSpriteTable = ourPlayer.let { PlayerSpriteTable(it.animation.staticSprite) }
    private val customisationViewRoot = VisTable()
    private val currentPlayerViewRoot = VisTable()
    private val bagButtonViewRoot = VisTable()
    private val playerSpriteRoot = VisTable()
    private val currentItemsWornRoot = VisTable()
    private val actionButtonsRoot = VisTable()
    private val applyButton = UIUtils.getTintedButton(Color.GREEN, false)
    private val resetButton = UIUtils.getTintedButton(Color.RED, false)
    /**
     * Cleared after Apply sends its request; nothing in this class sets it back to true, so until
     * outside code does, both Apply and Reset do nothing.
     */
    internal var canPerformAction = true

    /**
     * Builds the buttons first, then the sprite and bag panels, and finally lays out a top row
     * (sprite column plus bag) above the action buttons.
     */
    init {
        contentRoot.clear()
        updateActionButtons()
        initEntireView()

        val top = VisTable().apply {
            add().width(2f)
            add(currentPlayerViewRoot).expandY().top()
            add().width(2f)
            add(bagButtonViewRoot).padLeft(8f).padTop(14f)
        }
        customisationViewRoot.add().height(2f).row()
        customisationViewRoot.add(top).row()
        customisationViewRoot.add(actionButtonsRoot)
        contentRoot.add(customisationViewRoot)
    }

    private fun initEntireView() {
        updateCurrentPlayerView()
        updateBagView()
    }

    private fun updateActionButtons() {
        actionButtonsRoot.clear()

        // Both buttons start disabled and are enabled only by enableDisableActionButtons once the
        // worn set differs from the original.
        applyButton.isDisabled = true
        applyButton.add(UIUtils.getLabel(localeService["apply"], "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        resetButton.isDisabled = true
        resetButton.add(UIUtils.getLabel(localeService["reset"], "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))

        actionButtonsRoot.add(applyButton)
        actionButtonsRoot.add().width(4f)
        actionButtonsRoot.add(resetButton)

        resetButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                if (canPerformAction) {
                    resetCustomisations()
                }
            }
        })

        // Sends the current worn-ID list once and then blocks further actions until
        // canPerformAction is reset.
        applyButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                if (canPerformAction) {
                    networkService.sendTcp(messageFactory.getPaperdollUpdateRequestMessage(playerSpriteTable.getUpdatedPaperdollList()))
                    canPerformAction = false
                }
            }
        })
    }

    private fun updateCurrentPlayerView() {
        currentPlayerViewRoot.clear()

        updatePlayerSpriteTable()

        // Moving the slider stores the new zoom and rebuilds the preview at that scale.
        zoomSlider = VisSlider(1f, 1.75f, 0.25f, false).also {
            it.value = zoomScale
            it.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent?, actor: Actor?) {
                    zoomScale = it.value
                    playerSpriteTable.updateScale(zoomScale)
                }
            })
        }

        updatePlayerCurrentItemsWornTable()

        currentPlayerViewRoot.add(playerSpriteRoot).expandX().left().row()
        currentPlayerViewRoot.add(zoomSlider).width(150f).padTop(4f).center().row()
        currentPlayerViewRoot.add(currentItemsWornRoot)
    }

    private fun updatePlayerSpriteTable() {
        playerSpriteRoot.clear()
        playerSpriteRoot.background = UIUtils.getTextureRegion("tc_sprite_back_default")
        playerSpriteRoot.add(playerSpriteTable).center()
    }

    private fun updatePlayerCurrentItemsWornTable() {
        currentItemsWornRoot.clear()
        currentItemsWornRoot.background = getRegion("tc_current_sprite_items_back")
        // The flow group must be created before rePopulatePlayerCurrentlyWornFlowGroup runs, since
        // that method writes into this lateinit field.
        currentlyWornPaperdollFlowGroup = FlowGroup(true).apply { spacing = 2f }
        playerSpriteTable.rePopulatePlayerCurrentlyWornFlowGroup()
        val scrollPane = UIUtils.getBasicScrollPane(currentlyWornPaperdollFlowGroup)
        currentItemsWornRoot.add(scrollPane).height(106f).width(133f)
    }

    /**
     * The select box is created before clearInventoryAndPopulate, because filling the inventory
     * asks categoryBox.shouldShow for each button.
     */
    private fun updateBagView() {
        bagButtonViewRoot.clear()
        bagButtonViewRoot.background = getRegion("tc_customisation_inventory_back")
        categoryBox = PaperdollSelectBox(inventoryTable)
        val scrollPane = UIUtils.getBasicScrollPane(inventoryTable)
        // Starting on index 0, the "All" entry, means every button added during the first fill is
        // displayed.
        categoryBox.selectedIndex = 0

        clearInventoryAndPopulate()

        val tbl = VisTable().apply {
            add(UIUtils.getLabel(localeService["select_category"], "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).padRight(8f).padBottom(2f)
            add(categoryBox)
        }
        bagButtonViewRoot.add(tbl).padTop(2f).row()
        bagButtonViewRoot.add().height(4f).row()
        bagButtonViewRoot.add(scrollPane).width(181f).height(182f).expandY().top().row()
        contentRoot.stage.setScrollFocus(scrollPane)
    }

    /**
     * Clears the inventory set and the grid, then adds one button per bag item that passes every
     * check. For example, a sprite item that matches the player's gender but is already worn, or
     * whose type is not in allowedCustomisationTypes, gets no button.
     */
    private fun clearInventoryAndPopulate() {
        inventoryTable.reset()
        ourPlayer.bag.items.forEach {
            if (!it.isSpriteItem) {
                return@forEach
            }
            val data = it.data as SpriteItemData
            if (data.gender.matches(ourPlayer.gender) && !playerSpriteTable.isItemWorn(data)) {
                if (data.paperDollType in ourPlayer.animation.allowedCustomisationTypes) {
                    val btn = InventoryPaperdollButton(data)
                    if (categoryBox.shouldShow(data.paperDollType))
                        inventoryTable.addAndDisplay(btn)
                    else
                        inventoryTable.addButDoNotDisplay(btn)
                }
            }
        }
    }

    /**
     * Sets the zoom back to 1 on both the field and the slider, restores the sprite, and then
     * refills the inventory against the restored worn set.
     */
    internal fun resetCustomisations() {
        zoomScale = 1f
        zoomSlider.value = zoomScale
        playerSpriteTable.updateScale(zoomScale)
        playerSpriteTable.reset()
        clearInventoryAndPopulate()
        enableDisableActionButtons()
    }

    private fun enableDisableActionButtons() {
        val shouldEnable = playerSpriteTable.isPlayerSpriteUpdated()
        resetButton.isDisabled = !shouldEnable
        applyButton.isDisabled = !shouldEnable
    }

    /**
     * Detaches the whole view from contentRoot and removes the sprite stack from its parent.
     */
    fun dispose() {
        customisationViewRoot.remove()
        playerSpriteTable.dispose()
    }

    /**
     * Clicking this button puts the item on the working sprite and removes the button from the
     * grid; the button itself is not reused after that, because a removal later on creates a new
     * one.
     */
    inner class InventoryPaperdollButton(val itemData: SpriteItemData) : VisImageButton(UIUtils.getImageButtonStyleWithoutChecked("bag_label") { UIUtils.getTextureRegion(it) }) {
        val itemId: Int get() = itemData.itemId
        val paperDollType: PaperDollType get() = itemData.paperDollType

        init {
            val content = VisTable().apply {
                val iconTbl = VisTable().apply {
                    add(VisImage(ItemUIUtils.getItemIcon(itemId))).row()
                }
                add(iconTbl).width(57f).height(45f).expand().fill().top().row()
                val lbl = UIUtils.getLabel(ItemUIUtils.getItemName(itemId), "assets/ui/font/Vegur-Bold.ttf", Color.WHITE).apply {
                    setEllipsis(true)
                    setAlignment(Align.center)
                }
                val table = VisTable().apply {
                    add(lbl).width(57f)
                }
                add(table).row()
            }
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent?, actor: Actor?) {
                    playerSpriteTable(this@InventoryPaperdollButton.itemData, SpriteUpdateMode.ADD)
                    remove()
                }
            })
            ItemUIUtils.addItemTooltip(itemId, this)
            add(content)
        }
    }

    /**
     * Lists "All" followed by one entry per allowed customisation type; changing the selection
     * redraws the grid from the inventory set.
     */
    inner class PaperdollSelectBox(private val inventoryTable: InventoryTable) : SelectBox<PaperdollSelectBoxType>(UIUtils.getDefaultMiniSelectBoxStyle()) {
        val all = PaperdollSelectBoxType(null)
        init {
            val items = Array<PaperdollSelectBoxType>().also {
                it.add(all)
                ourPlayer.animation.allowedCustomisationTypes.forEach { p ->
                    it.add(PaperdollSelectBoxType(p))
                }
            }
            setItems(items)

            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent?, actor: Actor?) {
                    if (selected == all) {
                        inventoryTable.showAll()
                    } else {
                        // Every entry other than all is built from a type in
                        // allowedCustomisationTypes, so only all carries a null type.
                        inventoryTable.showOnly(selected.paperDollType!!)
                    }
                }
            })
        }

        /**
         * Used when a button is added, to decide whether it goes on screen now or only into the
         * set.
         */
        fun shouldShow(paperDollType: PaperDollType): Boolean {
            return selected == all || selected.paperDollType == paperDollType
        }
    }

    /**
     * Select box entry whose label is the type name, or "All" when no type is set.
     */
    class PaperdollSelectBoxType(val paperDollType: PaperDollType?) {
        override fun toString(): String {
            return paperDollType?.toString() ?: "All"
        }
    }

    inner class CurrentlyWornPaperdollLabel(val itemData: SpriteItemData) : VisTable() {
        init {
            background = UIUtils.getNinePatch("tooltip_blue")
            val content = VisTable().apply {
                add(VisImage(ItemUIUtils.getItemIcon(itemData.itemId) as TextureRegion)).row()
                add().width(4f)
                val name = UIUtils.getLabel(itemData.name, "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE).also {
                    it.setEllipsis(true)
                }
                add(name).width(85f)
            }
            // Only removable types get a cancel button, so a non-removable type can change only by
            // putting on another item of the same type.
            if (itemData.paperDollType.isRemovable) {
                val btn = UIUtils.getImageButtonWithoutChecked("party_evs_cancel_default")
                btn.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent?, actor: Actor?) {
                        playerSpriteTable.invoke(itemData, SpriteUpdateMode.REMOVE)
                        btn.remove()
                    }
                })

                add(btn).top().right().pad(2f).row()
            }
            add(content).height(44f).width(120f).expand().center()
            ItemUIUtils.addItemTooltip(itemData.itemId, this)
        }
    }

    /**
     * Keeps every available button in inventoryItems, whether or not it is shown, while the grid's
     * children are only the buttons that pass the current filter.
     */
    inner class InventoryTable(width: Int, height: Int, spacing: Int) : RectangularGridGroup(width, height, spacing) {
        private val inventoryItems: MutableSet<InventoryPaperdollButton> = mutableSetOf()
        
        fun addAndDisplay(item: InventoryPaperdollButton) {
            inventoryItems.add(item)
            addActor(item)
        }

        /**
         * Keeps the button so that a later showAll or showOnly for its type can display it.
         */
        fun addButDoNotDisplay(item: InventoryPaperdollButton) { inventoryItems.add(item) }
        
        fun removeItem(itemId: Int) {
            inventoryItems.removeAll { it.itemId == itemId }
        }

        /**
         * Redraws the grid from scratch using only the buttons of the given type; the set itself
         * is left unchanged.
         */
        fun showOnly(type: PaperDollType) {
            clear()
            inventoryItems.filter { it.paperDollType == type }.forEach {
                addActor(it)
            }
        }
        
        fun showAll() {
            clear()
            inventoryItems.forEach{ addActor(it) }
        }

        /**
         * Empties both the grid and the set; clearInventoryAndPopulate calls this before filling
         * them again.
         */
        fun reset() {
            clear()
            inventoryItems.clear()
        }
    }
}
