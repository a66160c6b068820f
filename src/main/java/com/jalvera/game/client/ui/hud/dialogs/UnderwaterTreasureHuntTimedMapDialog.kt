/*
 * A popup window that shows the progress of a timed underwater treasure hunt: an info text, cash
 * looted from wild creatures and from chests, a scrollable list of looted items, and a countdown
 * to the end. Every value it displays is read from the shared
 * UnderwaterTimedMapDialogData.timedTreasureLootData. The inner table dereferences that data with
 * !! while it is being built, so the data must be set before the dialog is constructed. Callers
 * then change the data and call refresh for the cash totals or addNewItem for each new reward,
 * while the countdown updates itself on every act frame.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import org.apache.commons.lang3.mutable.MutableInt
import org.apache.commons.lang3.mutable.MutableLong

/**
 * The constructor adds the window to the given stage, so creating an instance is enough to show
 * it.
 */
class UnderwaterTreasureHuntTimedMapDialog(stage: Stage): PBOWindow() {

    private val content: TimedLootDialogRootTable

    init {
        background = V2UI.getBackgroundForDialogsWithTint()
        // The content is built before the title so that its width is known when the window width
        // is set below.
        content = TimedLootDialogRootTable()
        add(content).pad(15f)
        padTop(20f)

        val title = LocaleService.COMMON.get("timed_treasure_hunt").toPBOLabel("assets/ui/font/toxigenesis.ttf", 18, V2UI.COLOR_HEADER)
        val titleTable = addCenteredTitleWithCloseButtonCommon(title, -10, 25)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        pack()
        stage.addActor(this)
        closeDialogWhenClickedOutside()
        // The width is the larger of the title row's preferred width and the content width plus
        // 40, which covers the 15-pixel pad on each side. For example, a content width of 310
        // gives at least 350. The second pack lays the window out again after the width change.
        setWidth(titleTable.prefWidth.coerceAtLeast(content.width+40f))
        pack()
    }
    /**
     * Builds a two-column row of centered, ellipsized labels, each fixed to the given width. It is
     * used both for the header and for every item entry.
     */
    private fun createRow(
        playerName: String,
        totalScore: String,
        color: Color = Color.WHITE,
        fontName: String = "assets/ui/font/Tauri-Regular.ttf",
        width: Float = 74f
    ): VisTable {
        val table = VisTable()
        val nameLabel = playerName.getLabel(fontName,color).apply {
            setAlignment(Align.center)
            setEllipsis(true)
        }
        val scoreLabel = totalScore.getLabel(fontName,color).apply {
            setAlignment(Align.center)
            setEllipsis(true)
        }

        table.add(nameLabel).width(width).align(Align.center)
        table.add(scoreLabel).width(width).align(Align.center)
        return table
    }

    /**
     * Holds the state of one hunt. The counters are mutable boxes, so code that holds this object
     * can change them in place without replacing the instance.
     */
    data class TimedTreasureHuntData(
        val mapName: String,
        val totalMillisFromNowTillEnd: MutableLong,
        var endTimeMillisOnServer: Long,
        val items: MutableList<NetworkMessage.AbandonedTreasureHuntReward> = ArrayList(),
        val wildCashLooted: MutableInt = MutableInt(0),
        val trasureCashLooted: MutableInt = MutableInt(0),
    ) {
        /**
         * Appends only to the data list. An open dialog reads the list once, when it is built, so
         * it shows a new reward only after its addNewItem is also called.
         */
        fun addItem(abandonedTreasureHuntReward: NetworkMessage.AbandonedTreasureHuntReward) {
            items.add(abandonedTreasureHuntReward)
        }
    }

    /**
     * A single process-wide slot for the current hunt. Every read in this file uses !!, so it must
     * stay non-null while the dialog exists and acts.
     */
    object UnderwaterTimedMapDialogData {
        var timedTreasureLootData: TimedTreasureHuntData? = null

    }

    private inner class TimedLootDialogRootTable(): VisTable() {
        /**
         * Shows whole seconds left, truncated by integer division; for example, 65,900 ms gives
         * 65.
         */
        private val timerLabel = LocaleService.COMMON.get("timed_loot_time_left", ((UnderwaterTimedMapDialogData.timedTreasureLootData!!.endTimeMillisOnServer  - System.currentTimeMillis())/1000).toString()).getLabel("assets/ui/font/Tauri-Regular.ttf",Color.WHITE)
        private val wildCashLabel = "0 F".getLabel("assets/ui/font/Tauri-Regular.ttf",Color.WHITE)
        private val chestCashLabel = "0 F".getLabel("assets/ui/font/Tauri-Regular.ttf",Color.WHITE)
        /**
         * A vertical flow group with 2-pixel spacing, so the header and item rows stack from top
         * to bottom.
         */
        private val itemLootedTable = FlowGroup(true, 2f)
        private val width = 300f

        init {
            val timedLootFeatureInfoLabel = LocaleService.COMMON.get("timed_treasure_info", UnderwaterTimedMapDialogData.timedTreasureLootData!!.mapName, DateTimeProvider.formatToClientTime(UnderwaterTimedMapDialogData.timedTreasureLootData!!.endTimeMillisOnServer)).getLabel("assets/ui/font/Tauri-Regular.ttf",Color.WHITE,12)
            timedLootFeatureInfoLabel.wrap = true
            // Enables color markup tags in the info text. The flag lives on the font's data, so it
            // applies wherever that font object is used.
            timedLootFeatureInfoLabel.style.font.data.markupEnabled = true
            val container = Container<VisLabel>()
            container.setActor(timedLootFeatureInfoLabel)
            container.width(width)
            add(container).width(width).row()
            add().height(10f).row()

            val wildCashTitleLabel = LocaleService.COMMON.get("wild_pokemon_cash_looted").getLabel("assets/ui/font/Tauri-Regular.ttf", Color.GOLD)
            val chestCashTitleLabel = LocaleService.COMMON.get("chest_cash_looted").getLabel("assets/ui/font/Tauri-Regular.ttf", Color.GOLD)
            val chestItemsLabel = LocaleService.COMMON.get("chest_items_looted").getLabel("assets/ui/font/Tauri-Regular.ttf", Color.GOLD)

            V2UI.add2PixelSeparator(this, false).expandX().fillX()
            add(wildCashTitleLabel).row()
            add().height(2f).row()
            add(wildCashLabel).row()
            V2UI.add2PixelSeparator(this, false).expandX().fillX()

            add(chestCashTitleLabel).row()
            add(chestCashLabel).row()

            V2UI.add2PixelSeparator(this, false).expandX().fillX()

            add(chestItemsLabel).row()
            add().height(2f).row()
            // Each column gets half of the 300-pixel width, so a two-column row spans the full
            // width.
            val titleCell = createRow(LocaleService.COMMON.get("item"), LocaleService.COMMON.get("quantity"), Color.GOLD, "assets/ui/font/Tauri-Regular.ttf", width / 2) // Header row
            itemLootedTable.addActor(titleCell)
            for (it in UnderwaterTimedMapDialogData.timedTreasureLootData!!.items) {
                itemLootedTable.addActor(createRow(ItemUIUtils.getTranslatedReadableName(it.itemId), it.quantity.toString(), width = width / 2))
            }
             // The fixed 120-pixel height keeps the dialog size stable however many item rows are
             // added.
             add( V2UI.getScrollPane(itemLootedTable)).height(120f).width(width+10f).row()
            V2UI.add2PixelSeparator(this, false).expandX().fillX()

            add(timerLabel).height(40f).row()
            add().height(2f).row()
            // Replaces the "0 F" placeholders with the current totals from the shared data.
            refresh()
        }
        fun refresh() {
            wildCashLabel.setText("${UnderwaterTimedMapDialogData.timedTreasureLootData!!.wildCashLooted.value} F")
            chestCashLabel.setText("${UnderwaterTimedMapDialogData.timedTreasureLootData!!.trasureCashLooted.value} F")
        }

        override fun act(delta: Float) {

            // Recomputed every frame. Once the end time has passed, the label keeps its last
            // non-negative value instead of showing negative seconds.
            val timeRemaining = UnderwaterTimedMapDialogData.timedTreasureLootData!!.endTimeMillisOnServer  - System.currentTimeMillis()
            if(timeRemaining >= 0L){
                timerLabel.setText(LocaleService.COMMON.get("timed_loot_time_left", (timeRemaining/1000).toString()) )
            }
            super.act(delta)
        }

        /**
         * Adds one row below the existing ones. It does not touch the shared items list, so the
         * caller must keep the two in step.
         */
        fun addNewItem(item: NetworkMessage.AbandonedTreasureHuntReward) {
            itemLootedTable.addActor(createRow(ItemUIUtils.getTranslatedReadableName(item.itemId), item.quantity.toString(), width = width / 2))
        }
    }
    /**
     * Forwards to the content table, which owns the item list.
     */
    fun addNewItem(abandonedTreasureHuntReward: NetworkMessage.AbandonedTreasureHuntReward){
        content.addNewItem(abandonedTreasureHuntReward)
    }
    /**
     * Call this after changing the cash counters in the shared data, because the labels do not
     * read those counters on their own.
     */
    fun refresh(){
        content.refresh()
    }

}
