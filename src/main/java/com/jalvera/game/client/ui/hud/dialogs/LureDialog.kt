/*
 * Shows the active lures of one map at a time in a scene2d popup, using data from the shared
 * LureData.activeLuresMap. The init block builds the content, styles the window, adds it to the
 * stage, then sizes and packs it. createLureDialog makes one select-box entry per map that has an
 * entry in the map, each with its regular and premium counts. When the selection changes, a
 * listener re-runs updateLureTableContent and updateCountSummary for the chosen map id. The
 * select-box entries are computed once, when the dialog is built, while the lure rows and summary
 * are re-read on every selection change.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.toPBOLabel

import java.util.HashMap

class LureDialog(stage: Stage, private val mapsMetadataProvider: MapMetadataProvider) : PBOWindow() {

    /**
     * Process-wide holder keyed by map id; this dialog only reads it, so what it shows depends
     * entirely on whatever code fills it.
     */
    object LureData {
        val activeLuresMap: HashMap<Int, MutableList<NetworkProtocol.NetworkMessage.LureDetails>> = HashMap()
    }

    init {
        // Content is built before styling and sizing because
        // setOptimalSizeAfterPackingBasedOnContent at the end measures this same table.
        val contentTable = createLureDialog()
        setBackground(V2UI.getBackgroundForDialogsWithTint())
        add(contentTable)
        padTop(12f)
        val dialogTitle = LocaleService.COMMON.get("active_lures")
        addCenteredTitleWithCloseButtonCommon(dialogTitle.toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            16,
            V2UI.COLOR_HEADER,
        ), -8, 22)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        // The window joins the stage before the outside-click handler is set up and before the
        // final sizing and pack.
        stage.addActor(this)
        closeDialogWhenClickedOutside()
        setOptimalSizeAfterPackingBasedOnContent(contentTable)
        pack()
    }

    private fun createLureDialog(): VisTable {
        val root = VisTable()

        // Create info section at top
        val infoSection = createLureInfoSection()
        root.add(infoSection).padBottom(12f).row()

        val selectBox: SelectBox<LureKeyData> = V2UI.SelectBoxBuilder<LureKeyData>().build()
        val lureKeys = Array<LureKeyData>()

        // One entry per key in HashMap iteration order, which is not sorted by id or name.
        // Example: lures [regular, premium, regular] give regularCount 2, premiumCount 1,
        // hasPremium true, shown as "Name (2+1P)".
        for (mapId in LureData.activeLuresMap.keys) {
            val lures = LureData.activeLuresMap[mapId] ?: emptyList()
            val hasPremium = lures.any { it.isPremium }
            val regularCount = lures.count { !it.isPremium }
            val premiumCount = lures.count { it.isPremium }

            lureKeys.add(LureKeyData(
                mapId = mapId,
                mapName = mapsMetadataProvider[mapId].name,
                hasPremium = hasPremium,
                regularCount = regularCount,
                premiumCount = premiumCount
            ))
        }
        selectBox.setItems(lureKeys)

        root.add().height(12f).row() // Spacer
        root.add(selectBox).width(180f).row()
        root.add().height(10f).row() // Spacer

        val lureContent = VisTable()
        // The lure rows live in this fixed-size cell; the cell is cleared and refilled on each
        // selection, while the surrounding layout stays as built.
        root.add(lureContent).height(80f).width(160f).expand().center()

        // Index 0 is selected only when at least one map has active lures; with an empty
        // LureData.activeLuresMap the box has no items, selected is null and the content stays
        // empty.
        if (lureKeys.size > 0) selectBox.selectedIndex = 0
        val mapId = selectBox.selected?.mapId
        if (mapId != null) updateLureTableContent(lureContent, mapId)

        // Add count summary at bottom
        root.add().height(12f).row() // Spacer
        val countSummary = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.INFO)
        if (mapId != null) updateCountSummary(countSummary, mapId)
        root.add(countSummary).center().row()

        selectBox.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Both views are recomputed from LureData on each change, but the select-box
                // labels keep the counts taken at construction, so they can differ after the map
                // is updated.
                updateLureTableContent(lureContent, selectBox.selected.mapId)
                updateCountSummary(countSummary, selectBox.selected.mapId)
            }
        })

        return root
    }

    /**
     * Clears the cell and rebuilds it from scratch; if mapId has no entry, nothing is added and
     * the area stays blank.
     */
    fun updateLureTableContent(lureContent: VisTable, mapId: Int) {
        lureContent.clear()

        val root  = VisTable()

        val lureForThisMapData = LureData.activeLuresMap[mapId]
        lureForThisMapData?.forEachIndexed { index, lureData ->
            val rowNumberText = (index + 1).toString() + "."

            // Use different colors for premium vs regular lures
            val rowNumberLabel = getLabel(rowNumberText, "assets/ui/font/Tauri-Regular.ttf",
                if (lureData.isPremium) DialogColors.VALUE else Color.WHITE, 14)

            val durationColor = if (lureData.isPremium) DialogColors.HIGHLIGHT else Color.WHITE
            // The minutes value of the duration from now until endTimeMillis is passed as the
            // argument to the localized minutes_left string.
            val localizedRemainingString = LocaleService.COMMON.get(
                "minutes_left",
                DateTimeProvider.getDurationLeftFromNow(DateTimeProvider.fromMillis(lureData.endTimeMillis)).standardMinutes.toString())

            val remainingTimeLabel = getLabel(localizedRemainingString, "assets/ui/font/Tauri-Regular.ttf", durationColor, 14)

            val rowTable = VisTable()
            rowTable.add(rowNumberLabel).expandX().left()
            // Empty 20-pixel cell that keeps the row number and the remaining time apart.
            rowTable.add().width(20f).expandX().left() // Separator
            rowTable.add(remainingTimeLabel).expandX().right()
            // Each lure adds a row followed by a 4-pixel spacer row, so n lures produce 2n rows.
            root.add(rowTable).expand().top().row()
            root.add().height(4f).expand().top().row() // Spacer

        }

        lureContent.add(root).expand().top()
    }


    /**
     * Updates the summary label with total counts of regular and premium lures.
     */
    fun updateCountSummary(summaryLabel: VisLabel, mapId: Int) {
        // Counts are taken again here rather than reused from LureKeyData, so the summary matches
        // the map's current state; a missing entry yields "0" and "0".
        val lures = LureData.activeLuresMap[mapId]
        var regularCount = 0
        var premiumCount = 0

        lures?.forEach { lure ->
            if (lure.isPremium) {
                premiumCount++
            } else {
                regularCount++
            }
        }

        val summaryText = LocaleService.COMMON.get("lure_count_summary", regularCount.toString(), premiumCount.toString())
        summaryLabel.setText(summaryText)
    }

    private fun createLureInfoSection(): VisTable {
        // Static explanatory panel whose text comes from the locale strings only, not from any
        // lure data.
        val infoTable = VisTable()

        // Apply background
        infoTable.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        infoTable.pad(8f)

        // Title
        val titleLabel = LocaleService.COMMON.get("lure_info_title").toPBOLabel(
            "assets/ui/font/toxigenesis.ttf", 14, DialogColors.HEADER
        )
        infoTable.add(titleLabel).left().padBottom(4f).row()

        // Regular lure description
        val regularInfo = LocaleService.COMMON.get("lure_description")
        val regularLabel = regularInfo.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY
        )
        // Wrapping only takes effect because the cell below gives the label a fixed 280 width.
        regularLabel.setWrap(true)
        infoTable.add(regularLabel).width(280f).left().padBottom(4f).row()

        // Premium lure description
        val premiumInfo = LocaleService.COMMON.get("premium_lure_description")
        val premiumLabel = premiumInfo.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.VALUE
        )
        premiumLabel.setWrap(true)
        infoTable.add(premiumLabel).width(280f).left().row()

        return infoTable
    }


    /**
     * Select-box item; the box displays each item through its toString.
     */
    class LureKeyData(
        val mapId: Int,
        private val mapName: String,
        val hasPremium: Boolean = false,
        val regularCount: Int = 0,
        val premiumCount: Int = 0
    ) {
        override fun toString(): String {
            // Add premium indicator to map name if it has premium lures
            val baseName = mapName
            // Examples: 2 regular and 1 premium give "Name (2+1P)", 0 and 3 give "Name (3P)", 4
            // and 0 give "Name (4)", none gives just "Name".
            return if (premiumCount > 0 && regularCount > 0)
                "$baseName ($regularCount+${premiumCount}P)"
            else if (premiumCount > 0)
                "$baseName (${premiumCount}P)"
            else if (regularCount > 0)
                "$baseName ($regularCount)"
            else
                baseName
        }

        /**
         * Equality compares all five fields, so the same map with different counts is a different
         * item.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as LureKeyData

            if (mapId != other.mapId) return false
            if (mapName != other.mapName) return false
            if (hasPremium != other.hasPremium) return false
            if (regularCount != other.regularCount) return false
            return premiumCount == other.premiumCount
        }

        override fun hashCode(): Int {
            // Combines the same five fields as equals with the usual multiply-by-31 scheme,
            // keeping hash codes consistent with equality.
            var result = mapId
            result = result * 31 + mapName.hashCode()
            result = result * 31 + (if (hasPremium) 1 else 0)
            result = result * 31 + regularCount
            result = result * 31 + premiumCount
            return result
        }
    }
}
