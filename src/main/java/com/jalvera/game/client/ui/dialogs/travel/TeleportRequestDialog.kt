/*
 * Builds a popup window from a server travel-details message so the player can pick a teleport
 * destination and request the trip. During construction each possible travel becomes a
 * TravelDetail grouped by region. The window then shows either a region box plus a destination
 * box, when there is more than one region, or one destination box. Each selection change goes
 * through updateCostDisplay, which records currentSelectedDetail, shows the cost and enables the
 * travel button only if the player can pay. The button passes that selection to
 * handleTravelRequest, which sends a TCP request.
 */
package com.jalvera.game.client.ui.dialogs.travel

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pools
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.region.PBORegion
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * Dialog listing the teleport destinations, grouped by region, with their travel cost.
 */
class TeleportRequestDialog(
    private val travelDetailsMessage: NetworkProtocol.NetworkMessage.TravelDetailsMessage,
    private val ourPlayer: OurPlayer,
    private val mapManager: MapManager,
    stage: Stage,
) : PBOWindow(mapManager) {
    /**
     * Looked up once from ClientModule and shared by every dialog instance.
     */
    companion object {
        private val NETWORK_SERVICE = ClientModule.getInstance(NetworkService::class.java)
        private val MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory::class.java)
        private val MAP_METADATA_PROVIDER = ClientModule.getInstance(MapMetadataProvider::class.java)
    }

    /**
     * Written only by updateCostDisplay; while it is null the travel button does nothing.
     */
    internal var currentSelectedDetail: TravelDetail? = null
    /**
     * Filled by processeTravelDetails before any selection widget is built. mutableMapOf keeps
     * insertion order, so the single-region list follows the order of the server message.
     */
    internal val regionToMapsMap = mutableMapOf<PBORegion, Array<TravelDetail>>()
    /**
     * Empty until a destination is selected, then holds the localized cost text.
     */
    private var costLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)
    private var travelButton =
        V2UI
            .SquareTextButtonBuilder()
            .apply {
                text = LocaleService.COMMON.get("travel")
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                fontColor = DialogColors.TEXT_PRIMARY
                tintColor = DialogColors.SUCCESS
            }.build()

    /**
     * toString returns the translated name so the select boxes show readable entries instead of
     * the data class dump.
     */
    data class TravelDetail(
        val translatedName: String,
        val cost: Int,
        val mapId: Int,
        val region: PBORegion,
    ) {
        override fun toString(): String {
            return translatedName
        }
    }

    /**
     * Order matters: the content must exist before pack(), and pack() must run before the
     * preferred sizes below are read.
     */
    init {
        background = V2UI.getBackgroundForDialogsWithTint()
        val content = createContent()

        add(content).pad(12f)
        padTop(16f)

        val titleTable = addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("travel").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                18,
                DialogColors.TITLE,
            ),
            -8,
            20,
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()

        pack()
        // The width is the largest of the title width, the content width plus 20, and 300.
        // Example: title 250 and content 260 give max(250, 280, 300) = 300; content 320 gives 340.
        val computedWidth = titleTable.prefWidth.coerceAtLeast(
            content.prefWidth + 20,
        ).coerceAtLeast(300f)
        // The extra 16 matches the top padding set above.
        val computedHeight = content.prefHeight + titleTable.prefHeight + 16f
        setSize(computedWidth, computedHeight)
        // The dialog adds itself to the given stage, so callers only construct it.
        stage.addActor(this)
        centerWindow()

        closeDialogWhenClickedOutside()
    }

    private fun createContent(): VisTable {
        val root = VisTable()
        // This must run first because createSelectionTable reads regionToMapsMap.
        processeTravelDetails()
        val selectionTable = createSelectionTable()
        root.add(selectionTable).expandX().fillX().row()
        root.add().height(10f).row()
        root.add(costLabel).expandX().center().row()
        root.add().height(10f).row()
        val travelButtonSize = V2UI.calculateOptimalButtonSize(travelButton)
        travelButton.addListener(
            object : ChangeListener() {
                override fun changed(
                    event: ChangeEvent,
                    actor: Actor,
                ) {
                    // Clicks with no selection are ignored. When money is short, updateCostDisplay
                    // has already disabled the button.
                    currentSelectedDetail?.let { handleTravelRequest(it) }
                }
            },
        )
        root.add(travelButton).width(travelButtonSize.x).row()

        return root
    }

    /**
     * Each entry takes its display name from its map name and its region from the metadata for its
     * map id. An entry listed twice appears twice.
     */
    private fun processeTravelDetails() {
        travelDetailsMessage.possibleTravelsList.forEach { travelDetail ->
            val detail =
                TravelDetail(
                    translatedName = MAP_METADATA_PROVIDER.getTranslatedName(travelDetail.mapName),
                    cost = travelDetail.cost,
                    mapId = travelDetail.mapId,
                    region = MAP_METADATA_PROVIDER[travelDetail.mapId].region,
                )
            // Each region's list is created the first time that region is seen.
            if (!regionToMapsMap.containsKey(detail.region)) {
                regionToMapsMap[detail.region] = Array()
            }
            regionToMapsMap[detail.region]!!.add(detail)
        }
    }

    private fun createSelectionTable() =
        VisTable().apply {
            // A single region, or an empty message, falls through to the one-box layout. With no
            // entries, that layout leaves the box empty and the cost label blank.
            if (regionToMapsMap.size > 1) {
                createMultiRegionSelection(this)
            } else {
                createSingleRegionSelection(this)
            }
        }

    private fun createMultiRegionSelection(selectionTable: VisTable) {
        val regionLabel = LocaleService.COMMON.get("region").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.SECONDARY_HEADER,
        )
        selectionTable.add(regionLabel).expandX().left().row()
        selectionTable.add().height(4f).row()

        val regionArray =
            Array<PBORegion>().apply {
                // Regions are sorted by id so their order doesn't depend on the order of the
                // message.
                regionToMapsMap.keys.sortedBy { it.id }.forEach { add(it) }
            }
        val regionSelectBox = V2UI.SelectBoxBuilder<PBORegion>()
            .apply {
                items = regionArray
                fontSize = 16
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
            }.build()
        selectionTable.add(regionSelectBox).width(240f).height(30f).row()
        selectionTable.add().height(24f).row()
        val mapLabel = LocaleService.COMMON.get("destination").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.SECONDARY_HEADER,
        )
        selectionTable.add(mapLabel).expandX().left().row()
        selectionTable.add().height(4f).row()

        val mapSelectBox = V2UI.SelectBoxBuilder<TravelDetail>()
            .apply {
                items = Array()
                fontSize = 16
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
            }.build()
        selectionTable.add(mapSelectBox).width(240f).height(30f).row()
        // Choosing a region replaces the destination list, selects its first entry and refreshes
        // the cost.
        regionSelectBox.addListener(
            object : ChangeListener() {
                override fun changed(
                    event: ChangeEvent,
                    actor: Actor,
                ) {
                    val res = regionSelectBox.selected
                    mapSelectBox.items = regionToMapsMap[res] ?: Array()
                    if (mapSelectBox.items.size > 0) {
                        mapSelectBox.selectedIndex = 0
                        updateCostDisplay(mapSelectBox.selected)
                    }
                }
            },
        )
        // Choosing a destination refreshes the cost and the stored selection. A null selection is
        // skipped.
        mapSelectBox.addListener(
            object : ChangeListener() {
                override fun changed(
                    event: ChangeEvent,
                    actor: Actor,
                ) {
                    val res = mapSelectBox.selected
                    res?.let { updateCostDisplay(res) }
                }
            },
        )
        // The player's current region is preselected when it has destinations. Otherwise the
        // lowest-id region is used; for example, with regions 1 and 3 and a current region of 2,
        // region 1 is selected.
        val currentRegion = mapManager.region
        if (regionToMapsMap.containsKey(currentRegion)) {
            regionSelectBox.selected = currentRegion
        } else {
            regionSelectBox.selectedIndex = 0
        }
        // The destination box is filled directly for the chosen region, so the initial state
        // doesn't depend on whether setting the region fired its listener.
        mapSelectBox.items = regionToMapsMap[regionSelectBox.selected] ?: Array()
        if (mapSelectBox.items.size > 0) {
            mapSelectBox.selectedIndex = 0
            updateCostDisplay(mapSelectBox.selected)
        }
        // A pooled ChangeEvent is fired at the destination box so its listener runs once with the
        // current selection.
        val changeEvent = Pools.obtain(ChangeListener.ChangeEvent::class.java)
        mapSelectBox.fire(changeEvent)
    }

    private fun createSingleRegionSelection(selectionTable: VisTable) {
        val mapLabel = LocaleService.COMMON.get("destination").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
            DialogColors.SECONDARY_HEADER,
        )
        selectionTable.add(mapLabel).expandX().left().row()
        selectionTable.add().height(4f).row()
        val travelDetailArray =
            Array<TravelDetail>().apply {
                // All regions' details are flattened in map order; in this branch there is at most
                // one region.
                regionToMapsMap.values.forEach { travelDetails ->
                    travelDetails.forEach { travelDetail ->
                        add(travelDetail)
                    }
                }
            }
        val mapSelectBox = V2UI.SelectBoxBuilder<TravelDetail>()
            .apply {
                items = travelDetailArray
                fontSize = 13
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
            }.build()
        selectionTable.add(mapSelectBox).width(200f).height(30f).row()
        mapSelectBox.addListener(
            object : ChangeListener() {
                override fun changed(
                    event: ChangeEvent,
                    actor: Actor,
                ) {
                    // The selection can be null when the list is empty. updateCostDisplay then
                    // only clears currentSelectedDetail.
                    updateCostDisplay(mapSelectBox.selected)
                }
            },
        )
        if (mapSelectBox.items.size > 0) {
            mapSelectBox.selectedIndex = 0
            updateCostDisplay(mapSelectBox.selected)
        }
    }

    /**
     * A null selection clears the stored detail but leaves the label text and the button state as
     * they were. Example: with money 100, a cost of 150 disables the button, while a cost of 100
     * enables it, since equal money is enough.
     */
    internal fun updateCostDisplay(selected: TravelDetail?) {
        currentSelectedDetail = selected
        selected?.let { safeSelected ->
            costLabel.setText(LocaleService.COMMON["cost"] + ": " + safeSelected.cost)
            val ourMoney = ourPlayer.money
            travelButton.isDisabled = (ourMoney < safeSelected.cost)
        }
    }

    /**
     * Money is checked again because it may change between selection and click. If funds are short
     * nothing is sent. Otherwise the request carries the teleporter id, the chosen map id and the
     * NPC's map id from the original message.
     */
    internal fun handleTravelRequest(selected: TravelDetail?) {
        selected?.let { safeSelected ->
            val ourMoney = ourPlayer.money
            if (ourMoney >= safeSelected.cost) {
                val request =
                    MESSAGE_FACTORY.getTravelRequestMessage(
                        travelDetailsMessage.teleporterId,
                        safeSelected.mapId,
                        travelDetailsMessage.npcMapId,
                    )
                NETWORK_SERVICE.sendTcp(request)
            }
        }
    }
}
