/*
 * Builds a modal window with three tabs for expedition atlases: a map of the selected atlas with a
 * reward button, the player's run history, and a per-map leaderboard. The opening response message
 * supplies the atlas data. The constructor fills the atlas and map lookup tables first, and the
 * widgets are built from them afterwards. The atlas and map select boxes share the selected ids
 * with the tab code, so changing the atlas redraws the map tab or requests a new leaderboard.
 * History and leaderboard content arrive later through the public update methods, which clear the
 * busy bar and redraw only if their tab is still the current one. The map texture is loaded once,
 * on first need, and is disposed when the window is removed.
 */
package com.jalvera.game.client.ui.dialogs.expeditions

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.BusyBar
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import ktx.actors.onChange

/**
 * Builds all of its widgets in init and adds itself to the given stage, so constructing it is
 * enough to show it. The message must hold at least one atlas, and the first atlas must have at
 * least one expedition.
 */
class MapExpeditionsAtlasAndLogDataDialog(
    val message: NetworkMessageV2.MapExpeditionAtlasDialogOpenResponseMessage,
    stage: Stage,
    mapManager: MapManager,
) : PBOWindow(mapManager) {
    /**
     * Its entries run in the same order as atlasNames and atlasIds, so the selected index maps
     * straight to an atlas id.
     */
    internal lateinit var atlasSelectBox: SelectBox<String>
    internal lateinit var mapSelectBox: SelectBox<String>
    private lateinit var tabContentContainer: VisTable
    /**
     * Starts at zero, then initializeAtlasData sets it to the first atlas before any widget reads
     * it.
     */
    internal var selectedAtlasId: Int = 0
    internal var selectedMapId: Int = 0
    /**
     * Starts at TAB_MAP. The onChange handlers and the update methods compare it with the TAB_
     * constants to decide which content to rebuild.
     */
    internal var currentTabIndex: Int = 0
    private lateinit var atlasAndMapSelectorTable: VisTable
    private lateinit var atlasSelectorContainer: VisTable
    private lateinit var mapSelectorContainer: VisTable
    private lateinit var contentRoot: VisTable
    /**
     * Parallel to atlasNames: the atlas at index i is shown under the name at index i. Available
     * atlases come first, then unavailable ones.
     */
    internal val atlasIds = mutableListOf<Int>()
    /**
     * Lists the map ids of each atlas in expedition order. If an atlas id appears in both the
     * available and unavailable lists, its maps are appended to the same list.
     */
    private val mapIdsByAtlasIds = mutableMapOf<Int, MutableList<Int>>()
    /**
     * Gates the claim button's handler. hideLoadingIndicator sets it back to true.
     */
    internal var canTakeActions: Boolean = true
    private val atlasNames = com.badlogic.gdx.utils.Array<String>()
    private val mapNames = com.badlogic.gdx.utils.Array<String>()
    /**
     * Parallel to mapNames. updateMapSelectorForAtlas rebuilds both lists together whenever the
     * atlas changes.
     */
    internal val mapIds = mutableListOf<Int>()
    private val completionMarkers = mutableMapOf<Int, Actor>()
    /**
     * Holds the three tab buttons in TAB_ index order.
     */
    private val tabButtons = mutableListOf<Actor>()
    /**
     * A single table that is reused. updateMapPanel clears and refills it, and each
     * updateMapContent call wraps it in a new scroll pane.
     */
    private val mapContainer = VisTable()
    /**
     * Fixed-height slot under the tab content. It holds a BusyBar while a request is pending and
     * is empty otherwise.
     */
    private val busyBarContainer = VisTable()
    /**
     * Written by updateMapPanel and read right after it by updateMapContent to size the map
     * viewport.
     */
    private var currentMapWidth = 0f
    private var currentMapHeight = 0f
    /**
     * Screen positions of maps, by atlas id. Only atlases filled in by initializeMapLocations get
     * markers.
     */
    private val atlasMapLocations = mutableMapOf<Int, List<MapLocation>>()
    /**
     * Available atlases first, so the default selection is the first available atlas whenever one
     * exists.
     */
    private val allAtlasData = message.availableAtlasDataList + message.unavailableAtlasDataList
    /**
     * Holds only true entries, one per available atlas. Any other id is treated as unavailable.
     */
    private val atlasAvailabilityCache = message.availableAtlasDataList.associate { it.atlasId to true }.toMutableMap()
    /**
     * Holds only available atlases, so completion data and the claim check never use an
     * unavailable atlas's record.
     */
    private val atlasDataCache = message.availableAtlasDataList.associateBy { it.atlasId }.toMutableMap()
    /**
     * Stays null until the map tab first shows an available atlas. remove() disposes it and resets
     * it to null.
     */
    private var mapTexture: Texture? = null

    /**
     * A missing key means the atlas was not in the available list, so the default is false.
     */
    private fun isAtlasAvailable(atlasId: Int): Boolean = atlasAvailabilityCache[atlasId] ?: false

    /**
     * Builds the atlas names, the atlas ids and the map-id lists in one pass, and sets the default
     * selection. It must run before createContent, because the select boxes read these collections
     * when they are built.
     */
    private fun initializeAtlasData() {
        with(allAtlasData) {
            // first() throws if the message has no atlases or if the first atlas has no
            // expeditions.
            selectedAtlasId = this.first().atlasId
            selectedMapId = this.first().expeditionsList.first().mapId
            for (atlasData in this) {
                atlasNames.add(getAtlasName(atlasData.atlasId))
                atlasIds.add(atlasData.atlasId)
                for (expedition in atlasData.expeditionsList) {
                    // add returns a Boolean, so the safe call is null only when the atlas has no
                    // list yet; in that case a new list starting with this map is stored.
                    if (mapIdsByAtlasIds[atlasData.atlasId]?.add(expedition.mapId) == null) {
                        mapIdsByAtlasIds[atlasData.atlasId] = mutableListOf(expedition.mapId)
                    }
                }
            }
        }
    }

    /**
     * Fills fixed marker positions: nine maps on a three-by-three grid for atlas 1 and six maps on
     * a three-by-two grid for atlas 2.
     */
    private fun initializeMapLocations() {
        atlasMapLocations[1] =
            listOf(
                MapLocation(101, 100f, 100f),
                MapLocation(102, 200f, 100f),
                MapLocation(103, 300f, 100f),
                MapLocation(104, 100f, 200f),
                MapLocation(105, 200f, 200f),
                MapLocation(106, 300f, 200f),
                MapLocation(107, 100f, 300f),
                MapLocation(108, 200f, 300f),
                MapLocation(109, 300f, 300f),
            )

        atlasMapLocations[2] =
            listOf(
                MapLocation(201, 120f, 80f), // Atlas 2 map 1
                MapLocation(202, 220f, 80f), // Atlas 2 map 2
                MapLocation(203, 320f, 80f), // Atlas 2 map 3
                MapLocation(204, 120f, 180f), // Atlas 2 map 4
                MapLocation(205, 220f, 180f), // Atlas 2 map 5
                MapLocation(206, 320f, 180f), // Atlas 2 map 6
            )
    }

    /**
     * The order matters: the lookup tables are filled before createContent builds widgets from
     * them, and pack() measures the layout before centerWindow() positions the window.
     */
    init {
        background = V2UI.getBackgroundForDialogsWithTint()

        // Locations are loaded first so that the first updateMapPanel call, made inside
        // createContent, can place markers.
        initializeMapLocations()
        initializeAtlasData()
        val content = createContent(message)

        // An empty 12-pixel row is placed above the content, leaving room for the title added
        // below.
        add().height(12f).row()
        add(content).grow().fill()
        this.pad(20f)
        val title: String = LocaleService.COMMON.get("expeditions_log")
        addCenteredTitleWithCloseButtonCommon(title.toPBOLabel("assets/ui/font/toxigenesis.ttf", 18, V2UI.COLOR_HEADER), 12, 20)
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        // pack() sizes the window to its content so that centerWindow() centers the real size.
        pack()
        stage.addActor(this)
        isResizable = true
        isModal = true
        centerWindow()
    }

    /**
     * The tab bar, the selectors, a separator, the tab content area and the busy bar are stacked
     * in that order. The map tab is drawn at once because it is the default tab.
     */
    private fun createContent(message: NetworkMessageV2.MapExpeditionAtlasDialogOpenResponseMessage): VisTable {
        contentRoot = VisTable()
        contentRoot.defaults().pad(10f)

        // Must run first, because it sets atlasAndMapSelectorTable and atlasSelectBox, which the
        // next lines and updateMapContent use.
        createAtlasAndMapSelector()
        contentRoot.add(createTabBar()).growX().center().height(36f).row()
        contentRoot.add(atlasAndMapSelectorTable).growX().center().row()
        V2UI.add2PixelSeparator(contentRoot, false).growX().height(2f).row()
        tabContentContainer = VisTable()
        // The content area is at least 600 by 400 pixels, so switching tabs does not shrink the
        // window below the map viewport.
        contentRoot.add(tabContentContainer).grow().minHeight(500f).minWidth(600f).fill().row()
        // tabContentContainer must exist before this call, because updateMapContent clears it.
        updateMapContent(message)
        contentRoot.add(busyBarContainer).height(10f).growX().padTop(12f).row()
        return contentRoot
    }

    /**
     * Builds a row of centred labels and a row of select boxes. The atlas listener keeps the map
     * list and the visible tab in line with the chosen atlas.
     */
    private fun createAtlasAndMapSelector() {
        atlasAndMapSelectorTable = VisTable()
        atlasAndMapSelectorTable.defaults().pad(8f)

        // first row.
        // Atlas and Map labels
        val atlasAndMapLabelsRow = VisTable()
        val atlasLabel =
            LocaleService.COMMON.get("select_atlas").toPBOLabel(Tauri, 15, V2UI.COLOR_HEADER).apply {
                setAlignment(Align.center)
            }
        val mapLabel =
            LocaleService.COMMON.get("select_map").toPBOLabel(Tauri, 15, V2UI.COLOR_HEADER).apply {
                setAlignment(Align.center)
            }
        atlasAndMapLabelsRow.add(atlasLabel).width(ATLAS_SELECTOR_WIDTH).padRight(10f)
        atlasAndMapLabelsRow.add(mapLabel).width(ATLAS_SELECTOR_WIDTH)
        atlasAndMapSelectorTable.add(atlasAndMapLabelsRow).growX().center().row()

        // Second row
        val atlasAndMapSelectorRow = VisTable()
        atlasSelectorContainer = VisTable()
        atlasSelectBox =
            V2UI.SelectBoxBuilder<String>().apply {
                items = atlasNames
            }.build()
        atlasSelectorContainer.add(atlasSelectBox).width(ATLAS_SELECTOR_WIDTH).height(ATLAS_SELECTOR_HEIGHT)
        // Map selector
        mapSelectorContainer = VisTable()
        initializeMapSelector()
        mapSelectorContainer.add(mapSelectBox).width(ATLAS_SELECTOR_WIDTH).height(ATLAS_SELECTOR_HEIGHT)

        // The map box starts disabled, so its value is set from code through
        // updateMapSelectorForAtlas.
        mapSelectBox.isDisabled = true
        atlasAndMapSelectorRow.add(atlasSelectorContainer).padRight(10f)
        atlasAndMapSelectorRow.add(mapSelectorContainer)
        atlasAndMapSelectorTable.add(atlasAndMapSelectorRow).center().padBottom(10f)

        // selectedIndex is the select box's own index, read through the onChange receiver.
        // getOrNull guards against -1, and the id comparison skips programmatic sets such as the
        // one in updateMapContent.
        atlasSelectBox.onChange {
            val atlasId = atlasIds.getOrNull(selectedIndex)
            if (atlasId != null && atlasId != selectedAtlasId) {
                selectedAtlasId = atlasId
                updateMapSelectorForAtlas(atlasId)
                // The history tab is not redrawn, because its request does not depend on the atlas
                // or the map.
                when (currentTabIndex) {
                    TAB_MAP -> updateMapContent(message)
                    TAB_LEADERBOARD -> requestLeaderboardData(selectedAtlasId, selectedMapId)
                }
            }
        }

        // Initialize map selector for the first atlas
        updateMapSelectorForAtlas(selectedAtlasId)
    }

    /**
     * The box starts empty. updateMapSelectorForAtlas fills it for the first atlas at the end of
     * createAtlasAndMapSelector.
     */
    private fun initializeMapSelector() {
        mapSelectBox =
            V2UI.SelectBoxBuilder<String>().apply {
                items = mapNames
            }.build()

        mapSelectBox.onChange {
            val mapId = mapIds.getOrNull(selectedIndex)
            // The equality check prevents a second leaderboard request when code sets the box to
            // the map that is already selected.
            if (mapId != null && mapId != selectedMapId) {
                selectedMapId = mapId
                if (currentTabIndex == TAB_LEADERBOARD) {
                    requestLeaderboardData(selectedAtlasId, selectedMapId)
                }
            }
        }
    }

    /**
     * Rebuilds mapIds and mapNames for the atlas and keeps the current map if it belongs to that
     * atlas; otherwise it selects the atlas's first map. For example, with selectedMapId 105 and
     * atlas 2 listing maps 201 to 206, indexOf gives -1 and the selection becomes 201. If the
     * atlas lists no maps, mapIds.first() throws.
     */
    internal fun updateMapSelectorForAtlas(atlasId: Int) {
        mapIds.clear()
        mapNames.clear()
        // Update map selector for the selected atlas
        for (mapId in mapIdsByAtlasIds[atlasId] ?: listOf()) {
            mapNames.add(MAP_METADATA_PROVIDER.getMapName(mapId))
            mapIds.add(mapId)
        }
        mapSelectBox.items = mapNames
        // An index of -1 means the current map is not part of this atlas.
        val mapIdIndex = mapIds.indexOf(selectedMapId)
        if (mapIdIndex >= 0) {
            mapSelectBox.selectedIndex = mapIdIndex
        } else {
            // Selected map is not part of this atlas, fall back to its first map
            selectedMapId = mapIds.first()
            // selectedMapId was updated before the index change, so any change event from the box
            // sees an equal id and sends no request.
            mapSelectBox.selectedIndex = 0
        }
    }

    /**
     * The services are resolved from ClientModule once, when the companion is first used, and are
     * shared by every instance of the dialog.
     */
    companion object {
        /**
         * These values are the tab indices given to each button's listener, in the order the
         * buttons are added.
         */
        private const val TAB_MAP = 0
        private const val TAB_HISTORY = 1
        private const val TAB_LEADERBOARD = 2
        private const val TAB_WIDTH = 120f
        private const val TAB_HEIGHT = 36f
        private const val BUTTON_WIDTH = 140f
        private const val BUTTON_HEIGHT = 38f
        private const val MAP_PANEL_WIDTH = 600f // Width of the map viewport
        private const val MAP_PANEL_HEIGHT = 400f // Height of the map viewport

        // width occupied by atlas selector / map selector labels
        private const val ATLAS_SELECTOR_WIDTH = 200f
        private const val ATLAS_SELECTOR_HEIGHT = 24f

        private const val Tauri = "assets/ui/font/Tauri-Regular.ttf"

        private val NETWORK_SERVICE: NetworkService = ClientModule.getInstance(NetworkService::class.java)
        private val MESSAGE_FACTORY: MessageFactory = ClientModule.getInstance(MessageFactory::class.java)
        private val MAP_METADATA_PROVIDER: MapMetadataProvider =
            ClientModule.getInstance(MapMetadataProvider::class.java)

        private val COLOR_COMPLETED = Color.valueOf("#4ade80") // Pixel green
        private val COLOR_UNCOMPLETED = Color.valueOf("#94a3b8") // Pixel gray
        private val COLOR_UNSELECTED = Color.valueOf("#777777") // Dimmed pixel gray
    }

    /**
     * Builds a checkable button and attaches a TabButtonChangeListener that holds the button, this
     * dialog and the tab index.
     */
    private fun createTabButton(text: String, tabIndex: Int): Button {
        val button =
            V2UI.SquareTextButtonBuilder().run {
                this.text = text
                fontSize = 14
                fontPath = Tauri
                tintColor = DialogColors.INFO
                canBeChecked = true
                build()
            }
        // The dialog itself is passed, so the listener can reach the tab state and methods that
        // are internal.
        button.addListener(TabButtonChangeListener(button, this, tabIndex))
        return button
    }

    /**
     * Adds the Map, History and Leaderboard buttons in TAB_ index order and records each one in
     * tabButtons.
     */
    private fun createTabBar(): VisTable {
        val tabTable = VisTable()
        tabTable.defaults().pad(2f)

        // With both limits set to one, exactly one tab stays checked. libGDX's ButtonGroup checks
        // the first button added, the Map tab, to meet the minimum.
        val buttonGroup =
            ButtonGroup<Button>().apply {
                setMaxCheckCount(1)
                setMinCheckCount(1)
            }

        val mapTab = createTabButton("Map", TAB_MAP)
        tabTable.add(mapTab).width(TAB_WIDTH).height(TAB_HEIGHT)
        tabButtons.add(mapTab)

        val historyTab = createTabButton("History", TAB_HISTORY)
        tabTable.add(historyTab).width(TAB_WIDTH).height(TAB_HEIGHT)
        tabButtons.add(historyTab)

        val leaderboardTab = createTabButton("Leaderboard", TAB_LEADERBOARD)
        tabTable.add(leaderboardTab).width(TAB_WIDTH).height(TAB_HEIGHT)
        tabButtons.add(leaderboardTab)

        buttonGroup.add(mapTab, historyTab, leaderboardTab)

        // Passes a condition that is always true and a key filter that matches only Tab, together
        // with the group, to the shared button-bar key handler.
        UIUtils.applyKeyPressListenerOnButtonBar(this, { true }, {
                keyCode ->
            (Input.Keys.TAB == keyCode)
        }, buttonGroup)
        return tabTable
    }

    /**
     * Replaces anything in the slot with a fresh BusyBar, so repeated calls still show a single
     * bar.
     */
    internal fun showLoadingIndicator() {
        busyBarContainer.clear()
        busyBarContainer.add(BusyBar()).growX()
    }

    /**
     * Besides removing the bar, it sets canTakeActions and isCanClose back to true.
     */
    internal fun hideLoadingIndicator() {
        canTakeActions = true
        isCanClose = true
        busyBarContainer.clear()
    }

    /**
     * Renders a history reply. The busy bar is cleared even when the reply is ignored.
     */
    fun updateHistoryTab(historyResponseMessage: NetworkMessageV2.MapExpeditionPlayerHistoryResponseMessage) {
        hideLoadingIndicator()

        // If the user left the History tab before the reply arrived, the tab now shown is left as
        // it is.
        if (currentTabIndex != TAB_HISTORY) return

        tabContentContainer.clear()
        val historyContent = VisTable()
        historyContent.defaults().pad(4f)
        historyContent.top()

        val historyHeader =
            LocaleService.COMMON.get("expedition_history").toPBOLabel(
                Tauri,
                16,
                V2UI.COLOR_HEADER,
            ).apply {
                setAlignment(Align.center)
            }
        historyContent.add(historyHeader).growX().center().row()
        V2UI.add2PixelSeparator(historyContent, false).growX().height(2f).padBottom(8f).row()

        // An empty list shows a centred message instead of a table header with no rows.
        if (historyResponseMessage.playerHistoriesList.isEmpty()) {
            val emptyMessage =
                LocaleService.COMMON.get("no_history_data").toPBOLabel(
                    Tauri,
                    14,
                    COLOR_UNSELECTED,
                )
            historyContent.add(emptyMessage).expandY().center().row()
        } else {
            val mainTable = VisTable()
            mainTable.defaults().pad(0f)

            val headerTable = createHistoryTableHeaders()
            mainTable.add(headerTable).fillX().row()
            V2UI.add2PixelSeparator(mainTable, false).growX().height(2f).row()

            val scrollableContent = VisTable()
            scrollableContent.defaults().pad(0f).fillX()

            historyResponseMessage.playerHistoriesList.forEach { history ->
                scrollableContent.add(getHistoryTable(history)).fillX().row()
            }

            mainTable.add(scrollableContent).fillX().row()

            // Scrolling is enabled on both axes, because nine columns totalling 1160 pixels are
            // wider than the 600-pixel minimum content area.
            val scrollPane = ScrollPane(mainTable)
            scrollPane.setScrollingDisabled(false, false)
            scrollPane.setFadeScrollBars(false)
            scrollPane.setScrollbarsVisible(true)
            historyContent.add(scrollPane).expandY().top().row()
        }

        tabContentContainer.add(historyContent).grow().fill().top()
    }

    /**
     * The column widths must match getHistoryTable exactly, or headers and cells will not line up:
     * 120+120+180+120+120+100+100+150+150 = 1160 pixels.
     */
    private fun createHistoryTableHeaders(): VisTable {
        val headerTable = VisTable()

        val dateWidth = 120f
        val mapWidth = 120f
        val objectiveWidth = 180f
        val prefixWidth = 120f
        val suffixWidth = 120f
        val resultWidth = 100f
        val timeWidth = 150f

        val dateHeader =
            LocaleService.COMMON.get("date").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val mapHeader =
            LocaleService.COMMON.get("map").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val objectiveHeader =
            LocaleService.COMMON.get("objective").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val prefixHeader =
            LocaleService.COMMON.get("prefix").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val suffixHeader =
            LocaleService.COMMON.get("suffix").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val resultHeader =
            LocaleService.COMMON.get("result").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val completionPercentHeader =
            LocaleService.COMMON.get("completion_percent").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val timeHeader =
            LocaleService.COMMON.get("time").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val playedInParty =
            LocaleService.COMMON.get("played_in_party").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )

        dateHeader.setAlignment(Align.center)
        mapHeader.setAlignment(Align.center)
        objectiveHeader.setAlignment(Align.center)
        prefixHeader.setAlignment(Align.center)
        suffixHeader.setAlignment(Align.center)
        completionPercentHeader.setAlignment(Align.center)
        resultHeader.setAlignment(Align.center)
        timeHeader.setAlignment(Align.center)
        playedInParty.setAlignment(Align.center)

        headerTable.add(dateHeader).width(dateWidth)
        headerTable.add(mapHeader).width(mapWidth)
        headerTable.add(objectiveHeader).width(objectiveWidth)
        headerTable.add(prefixHeader).width(prefixWidth)
        headerTable.add(suffixHeader).width(suffixWidth)
        headerTable.add(resultHeader).width(resultWidth)
        // The completion column reuses resultWidth and the party column reuses timeWidth;
        // getHistoryTable does the same.
        headerTable.add(completionPercentHeader).width(resultWidth)
        headerTable.add(timeHeader).width(timeWidth)
        headerTable.add(playedInParty).width(timeWidth)

        return headerTable
    }

    /**
     * Builds one row with the same nine columns, in the same order and widths as
     * createHistoryTableHeaders.
     */
    private fun getHistoryTable(history: NetworkMessageV2.MapExpeditionPlayerHistory): VisTable {
        val dataTable = VisTable()

        // Column widths matching the header exactly
        val dateWidth = 120f
        val mapWidth = 120f
        val objectiveWidth = 180f
        val prefixWidth = 120f
        val suffixWidth = 120f
        val resultWidth = 100f
        val timeWidth = 150f

        val date = DateTimeProvider.formatToClientDate(history.attemptDateTimeTimestamp)
        val mapName = MAP_METADATA_PROVIDER.getMapName(history.mapId)
        val result = LocaleService.COMMON.get(
            if (history.completed) "cleared" else "failed",
        ).uppercase()
        val isInParty =
            LocaleService.COMMON.get(
                if (history.inParty) "yes" else "no",
            ).uppercase()
        // Cleared runs are green and failed runs are red. The completion percentage uses the same
        // colour as the result.
        val resultColor = if (history.completed) COLOR_COMPLETED else Color.RED

        // Whole minutes and the remaining seconds, with integer division. For example, 125 seconds
        // gives 2 and 5, which are passed to the localised time_take_expedition pattern.
        val minutes = history.timeTakenInSeconds / 60
        val seconds = history.timeTakenInSeconds % 60
        val time = LocaleService.COMMON.get("time_take_expedition", minutes, seconds)

        val dateLabel = date.toPBOLabel(Tauri, 13, Color.WHITE)
        val mapLabel = mapName.toPBOLabel(Tauri, 13, Color.WHITE)
        val objectiveLabel = history.objectiveName.toPBOLabel(Tauri, 13, Color.WHITE)
        val prefixLabel = history.prefixName.toPBOLabel(Tauri, 13, Color.WHITE)
        val suffixLabel = history.suffixName.toPBOLabel(Tauri, 13, Color.WHITE)
        val resultLabel = result.toPBOLabel(Tauri, 13, resultColor)
        val completionLabel = "${history.progress}%".toPBOLabel(Tauri, 13, resultColor)
        val timeLabel = time.toPBOLabel(Tauri, 13, Color.WHITE)
        val isInPartyLabel = isInParty.toPBOLabel(Tauri, 13, Color.WHITE)

        dateLabel.setAlignment(Align.center)
        mapLabel.setAlignment(Align.center)
        objectiveLabel.setAlignment(Align.center)
        prefixLabel.setAlignment(Align.center)
        suffixLabel.setAlignment(Align.center)
        resultLabel.setAlignment(Align.center)
        completionLabel.setAlignment(Align.center)
        timeLabel.setAlignment(Align.center)
        isInPartyLabel.setAlignment(Align.center)

        dataTable.add(dateLabel).width(dateWidth)
        dataTable.add(mapLabel).width(mapWidth)
        dataTable.add(objectiveLabel).width(objectiveWidth)
        dataTable.add(prefixLabel).width(prefixWidth)
        dataTable.add(suffixLabel).width(suffixWidth)
        dataTable.add(resultLabel).width(resultWidth)
        dataTable.add(completionLabel).width(resultWidth)
        dataTable.add(timeLabel).width(timeWidth)
        dataTable.add(isInPartyLabel).width(timeWidth)

        return dataTable
    }

    /**
     * Placeholder shown while a history request is pending; updateHistoryTab later replaces it.
     */
    internal fun showEmptyHistoryTab() {
        tabContentContainer.clear()
        val placeholder = VisTable()
        placeholder.add(
            LocaleService.COMMON.get("loading_history").toPBOLabel(Tauri, 16, V2UI.COLOR_HEADER),
        ).center()
        tabContentContainer.add(placeholder).grow().fill()
    }

    /**
     * The request carries no atlas or map, so one reply covers all of the player's runs.
     */
    internal fun requestHistoryData() {
        showLoadingIndicator()
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getMapExpeditionHistoryRequestMessage())
    }

    /**
     * Renders a leaderboard reply. ourUsername is compared with each entry to highlight the
     * player's own row.
     */
    fun updateLeaderboardTab(
        leaderboardResponseMessage: NetworkMessageV2.MapExpeditionLeaderboardDataResponseMessage,
        ourUsername: String,
    ) {
        hideLoadingIndicator()

        if (currentTabIndex != TAB_LEADERBOARD) return

        tabContentContainer.clear()
        val leaderboardContent = VisTable()
        leaderboardContent.defaults().pad(4f)

        // The header uses the map selected when the reply is drawn, not a map id read from the
        // reply.
        val selectedMapName = MAP_METADATA_PROVIDER.getMapName(selectedMapId)
        val leaderboardHeader =
            LocaleService.COMMON.get("leaderboard_for_map", selectedMapName).toPBOLabel(
                Tauri,
                16,
                V2UI.COLOR_HEADER,
            ).apply {
                setAlignment(Align.center)
            }
        leaderboardContent.add(leaderboardHeader).growX().center().row()
        V2UI.add2PixelSeparator(leaderboardContent, false).growX().height(2f).padBottom(8f).row()

        val personalBestData = leaderboardResponseMessage.playerBestRunData
        // The personal-best block and its separator are added only when the reply includes
        // best-run data.
        if (personalBestData != null) {
            leaderboardContent.add(
                createPersonalBestSection(personalBestData, ourUsername),
            ).growX().padBottom(12f).row()
            V2UI.add2PixelSeparator(leaderboardContent, false).growX().height(2f).padBottom(8f).row()
        }

        if (leaderboardResponseMessage.leaderboardList.isEmpty()) {
            val emptyMessage =
                LocaleService.COMMON.get("no_leaderboard_data").toPBOLabel(
                    Tauri,
                    14,
                    COLOR_UNSELECTED,
                )
            leaderboardContent.add(emptyMessage).expandY().center().row()
        } else {
            val mainTable = VisTable()
            mainTable.defaults().pad(0f)

            val headerTable = createLeaderboardTableHeaders()
            mainTable.add(headerTable).fillX().row()
            V2UI.add2PixelSeparator(mainTable, false).growX().height(2f).row()

            val scrollableContent = VisTable()
            scrollableContent.defaults().pad(0f).fillX()

            // Rank is the one-based position in the list, so the server's list order is the
            // ranking.
            leaderboardResponseMessage.leaderboardList.forEachIndexed { index, entry ->
                scrollableContent.add(
                    createLeaderboardEntryRow(entry, index + 1, ourUsername),
                ).fillX().row()
            }

            mainTable.add(scrollableContent).fillX().row()

            val scrollPane = ScrollPane(mainTable)
            scrollPane.setScrollingDisabled(false, false)
            scrollPane.setFadeScrollBars(false)
            scrollPane.setScrollbarsVisible(true)
            leaderboardContent.add(scrollPane).expandY().top().row()
        }

        tabContentContainer.add(leaderboardContent).grow().fill().top()
    }

    /**
     * Lists the best time, the date, and either the party details or a solo note, one line each.
     */
    private fun createPersonalBestSection(
        bestRunData: NetworkMessageV2.PlayerMapExpeditionBestRunData,
        ourUsername: String,
    ): VisTable {
        val personalBestTable = VisTable()
        personalBestTable.defaults().pad(4f)

        val sectionHeader =
            LocaleService.COMMON.get("your_best_run").toPBOLabel(
                Tauri,
                15,
                COLOR_COMPLETED,
            ).apply {
                setAlignment(Align.center)
            }
        personalBestTable.add(sectionHeader).growX().center().row()

        // Same minutes and seconds split as in the history rows; for example, 61 seconds gives 1
        // and 1.
        val minutes = bestRunData.timeTakenInSeconds / 60
        val seconds = bestRunData.timeTakenInSeconds % 60
        val time = LocaleService.COMMON.get("time_take_expedition", minutes, seconds)
        personalBestTable.add(
            LocaleService.COMMON.get("best_time", time).toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            ),
        ).left().row()

        val date = DateTimeProvider.formatToClientDate(bestRunData.attemptDateTimeTimestamp)
        personalBestTable.add(
            LocaleService.COMMON.get("completed_on", date).toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            ),
        ).left().row()

        // In a party run, the initiated-by row is added inside this branch, so it appears above
        // the party-members label that the branch returns.
        val partyInfoLabel =
            if (bestRunData.inParty) {
                val partyMembers = bestRunData.partyMembersList.joinToString(", ")
                personalBestTable.add(
                    LocaleService
                        .COMMON
                        .get(
                            "initiated_by",
                            bestRunData.initiatedBy,
                        ).toPBOLabel(Tauri, 14, V2UI.COLOR_HEADER),
                ).left().row()
                LocaleService.COMMON.get("party_members", partyMembers).toPBOLabel(
                    Tauri,
                    14,
                    V2UI.COLOR_HEADER,
                )
            } else {
                LocaleService.COMMON.get("completed_solo").toPBOLabel(
                    Tauri,
                    14,
                    V2UI.COLOR_HEADER,
                )
            }
        personalBestTable.add(partyInfoLabel).left().row()

        return personalBestTable
    }

    /**
     * The widths must match createLeaderboardEntryRow: 60+150+150+110+110+120+120+120 = 940
     * pixels.
     */
    private fun createLeaderboardTableHeaders(): VisTable {
        val headerTable = VisTable()

        // Column widths matching the entry rows
        val rankWidth = 60f
        val usernameWidth = 150f
        val objectiveWidth = 150f
        val prefixWidth = 110f
        val suffixWidth = 110f
        val timeWidth = 120f
        val dateWidth = 120f
        val partyWidth = 120f

        val rankHeader =
            LocaleService.COMMON.get("rank").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val usernameHeader =
            LocaleService.COMMON.get("player").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val objectiveHeader =
            LocaleService.COMMON.get("objective").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val prefixHeader =
            LocaleService.COMMON.get("prefix").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val suffixHeader =
            LocaleService.COMMON.get("suffix").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val timeHeader =
            LocaleService.COMMON.get("time").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val dateHeader =
            LocaleService.COMMON.get("date").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )
        val partyHeader =
            LocaleService.COMMON.get("party").toPBOLabel(
                Tauri,
                14,
                V2UI.COLOR_HEADER,
            )

        rankHeader.setAlignment(Align.center)
        usernameHeader.setAlignment(Align.center)
        objectiveHeader.setAlignment(Align.center)
        prefixHeader.setAlignment(Align.center)
        suffixHeader.setAlignment(Align.center)
        timeHeader.setAlignment(Align.center)
        dateHeader.setAlignment(Align.center)
        partyHeader.setAlignment(Align.center)

        headerTable.add(rankHeader).width(rankWidth)
        headerTable.add(usernameHeader).width(usernameWidth)
        headerTable.add(objectiveHeader).width(objectiveWidth)
        headerTable.add(prefixHeader).width(prefixWidth)
        headerTable.add(suffixHeader).width(suffixWidth)
        headerTable.add(timeHeader).width(timeWidth)
        headerTable.add(dateHeader).width(dateWidth)
        headerTable.add(partyHeader).width(partyWidth)

        return headerTable
    }

    /**
     * Builds one row whose colour comes from the rank first and from whether the row is the
     * current player second.
     */
    private fun createLeaderboardEntryRow(
        entry: NetworkMessageV2.MapExpeditionLeaderboardData,
        rank: Int,
        currentUsername: String,
    ): VisTable {
        val rowTable = VisTable()

        // Column widths matching the header
        val rankWidth = 60f
        val usernameWidth = 150f
        val objectiveWidth = 150f
        val prefixWidth = 110f
        val suffixWidth = 110f
        val timeWidth = 120f
        val dateWidth = 120f
        val partyWidth = 120f

        val date = DateTimeProvider.formatToClientDate(entry.attemptDateTimeTimestamp)
        val minutes = entry.timeTakenInSeconds / 60
        val seconds = entry.timeTakenInSeconds % 60
        val time = LocaleService.COMMON.get("time_take_expedition", minutes, seconds)
        val isInParty =
            if (entry.inParty) {
                // Party members are joined with a bare comma. The personal-best section uses a
                // comma followed by a space.
                entry.partyMembersList.joinToString(",")
            } else {
                LocaleService.COMMON.get("solo")
            }

        // Highlight current player row
        val isCurrentPlayer = entry.username == currentUsername
        // The gold, silver and bronze colours below override this one. The player's own row is
        // green only from rank 4 down.
        val rowColor = if (isCurrentPlayer) COLOR_COMPLETED else V2UI.COLOR_HEADER

        // Rank colors for top 3
        val textColor =
            when (rank) {
                1 -> Color.valueOf("#FFD700") // Gold
                2 -> Color.valueOf("#C0C0C0") // Silver
                3 -> Color.valueOf("#CD7F32") // Bronze
                else -> rowColor
            }

        val rankLabel = rank.toString().toPBOLabel(Tauri, 13, textColor)
        val usernameLabel = entry.username.toPBOLabel(Tauri, 13, textColor)
        val objectiveLabel = entry.objectiveName.toPBOLabel(Tauri, 13, textColor)
        val prefixLabel = entry.prefixName.toPBOLabel(Tauri, 13, textColor)
        val suffixLabel = entry.suffixName.toPBOLabel(Tauri, 13, textColor)
        val timeLabel = time.toPBOLabel(Tauri, 13, textColor)
        val dateLabel = date.toPBOLabel(Tauri, 13, textColor)
        val partyLabel = isInParty.toPBOLabel(Tauri, 13, textColor)

        rankLabel.setAlignment(Align.center)
        usernameLabel.setAlignment(Align.center)
        objectiveLabel.setAlignment(Align.center)
        prefixLabel.setAlignment(Align.center)
        suffixLabel.setAlignment(Align.center)
        timeLabel.setAlignment(Align.center)
        dateLabel.setAlignment(Align.center)
        partyLabel.setAlignment(Align.center)

        rowTable.add(rankLabel).width(rankWidth)
        rowTable.add(usernameLabel).width(usernameWidth)
        rowTable.add(objectiveLabel).width(objectiveWidth)
        rowTable.add(prefixLabel).width(prefixWidth)
        rowTable.add(suffixLabel).width(suffixWidth)
        rowTable.add(timeLabel).width(timeWidth)
        rowTable.add(dateLabel).width(dateWidth)
        rowTable.add(partyLabel).width(partyWidth)

        return rowTable
    }

    /**
     * Placeholder for the Leaderboard tab until data for the selected map is drawn.
     */
    internal fun showEmptyLeaderboardTab() {
        tabContentContainer.clear()
        val leaderboardContent = VisTable()
        leaderboardContent.defaults().pad(8f)

        leaderboardContent.add(
            LocaleService.COMMON.get("leaderboard").toPBOLabel(
                Tauri,
                16,
                V2UI.COLOR_HEADER,
            ).apply {
                setAlignment(Align.center)
            },
        ).growX().center().row()

        val selectMapMessage =
            LocaleService.COMMON.get("select_map_for_leaderboard").toPBOLabel(
                Tauri,
                14,
                COLOR_UNSELECTED,
            )
        leaderboardContent.add(selectMapMessage).center().expandY().row()

        tabContentContainer.add(leaderboardContent).grow().fill()
    }

    /**
     * Shows the busy bar before sending, so the bar stays until updateLeaderboardTab runs
     * hideLoadingIndicator.
     */
    internal fun requestLeaderboardData(
        atlasId: Int,
        mapId: Int,
    ) {
        showLoadingIndicator()
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.createMapExpeditionLeaderboardDataRequestMessage(atlasId, mapId))
    }

    /**
     * Returns an empty list for an atlas without entries in atlasMapLocations.
     */
    private fun getAvailableMapsForAtlas(atlasId: Int): List<MapLocation> = atlasMapLocations[atlasId] ?: emptyList()

    /**
     * Refills mapContainer for the atlas and sets currentMapWidth and currentMapHeight.
     * updateMapContent must call it before it sizes the viewport.
     */
    internal fun updateMapPanel(atlasId: Int) {
        mapContainer.clear()
        completionMarkers.clear()

        val isAvailable = isAtlasAvailable(atlasId)
        // An unavailable atlas gets a 600 by 400 message panel instead of the map, and its size
        // becomes the map size.
        if (!isAvailable) {
            val unavailableMessage =
                LocaleService
                    .COMMON
                    .get("atlas_not_available")
                    .toPBOLabel(
                        Tauri,
                        16,
                        COLOR_UNCOMPLETED,
                    ).apply {
                        setAlignment(Align.center)
                    }
            val placeholderTable = VisTable()
            placeholderTable.add(unavailableMessage).pad(20f).center()

            currentMapWidth = MAP_PANEL_WIDTH
            currentMapHeight = MAP_PANEL_HEIGHT

            mapContainer.add(placeholderTable).size(currentMapWidth, currentMapHeight)
            return
        }

        // The texture is loaded once and reused on every atlas or tab switch back to the map.
        val texture = mapTexture ?: Texture("assets/ui/world-map/kanto_world_map.png").also { mapTexture = it }
        val mapTextureRegion = TextureRegionDrawable(texture)
        val mapImage = VisImage(mapTextureRegion)

        // The viewport is sized to the texture region's pixel size, so larger images scroll inside
        // the 600 by 400 pane.
        currentMapWidth = mapTextureRegion.region.regionWidth.toFloat()
        currentMapHeight = mapTextureRegion.region.regionHeight.toFloat()

        val mapWithMarkersContainer = VisTable()
        // The explicit size keeps the marker container matched to the image.
        mapWithMarkersContainer.setSize(currentMapWidth, currentMapHeight)
        mapWithMarkersContainer.add(mapImage).size(currentMapWidth, currentMapHeight).row()

        val atlasData = atlasDataCache[atlasId]
        if (atlasData != null && atlasMapLocations.containsKey(atlasId)) {
            // A location whose map has no expedition record counts as not completed.
            val expeditionCompletions = atlasData.expeditionsList.associate { it.mapId to it.isCompleted }

            atlasMapLocations[atlasId]?.forEach { location ->
                val isCompleted = expeditionCompletions[location.mapId] ?: false
                addCompletionMarker(mapWithMarkersContainer, location, isCompleted)
            }
        }

        mapContainer.add(mapWithMarkersContainer)
    }

    private fun addCompletionMarker(
        mapContainer: VisTable,
        location: MapLocation,
        isCompleted: Boolean,
    ) {
    }

    /**
     * The atlas name is looked up as an item name, using the atlas id as the item id.
     */
    private fun getAtlasName(atlasId: Int): String = ItemUIUtils.getItemName(atlasId)

    /**
     * The texture is disposed after the window is removed, and the field is reset to null so that
     * a later updateMapPanel loads a new texture instead of using the disposed one.
     */
    override fun remove(): Boolean {
        val removed = super.remove()
        mapTexture?.dispose()
        mapTexture = null
        return removed
    }

    /**
     * Rebuilds the Map tab: it syncs the atlas box, refreshes the map panel, sizes a scroll pane
     * from the map size, and adds the claim button.
     */
    internal fun updateMapContent(message: NetworkMessageV2.MapExpeditionAtlasDialogOpenResponseMessage) {
        tabContentContainer.clear()

        val mainContainer = VisTable()
        mainContainer.defaults().pad(8f)

        // The selected id already equals this atlas's id, so the atlas box's listener makes no
        // further change.
        atlasSelectBox.selectedIndex = atlasIds.indexOf(selectedAtlasId)
        // Must come before the size calculation below, because it sets currentMapWidth and
        // currentMapHeight.
        updateMapPanel(selectedAtlasId)
        // Create scrollable pane for the map
        val mapScrollPane = ScrollPane(mapContainer)
        mapScrollPane.setOverscroll(false, false)
        mapScrollPane.setScrollingDisabled(false, false)
        mapScrollPane.setScrollbarsVisible(true)
        // Set fixed size for the scroll pane to create a scrollable viewport
        // Use the smaller of calculated size or max allowed size
        val initialWidth = MAP_PANEL_WIDTH.coerceAtMost(currentMapWidth)
        val initialHeight = MAP_PANEL_HEIGHT.coerceAtMost(currentMapHeight)
        // Create a container for the map with grow cell
        val mapScrollContainer = VisTable()
        // For example, a 1024 by 768 map gives a 600 by 400 viewport, and a 500 by 300 map gives
        // 500 by 300. The max limits stop the pane from growing past the image.
        mapScrollContainer
            .add(mapScrollPane)
            .grow()
            .fill()
            .width(initialWidth)
            .height(initialHeight)
            .maxWidth(currentMapWidth)
            .maxHeight(currentMapHeight)

        // Add the map scroll container to main container with grow
        mainContainer.add(mapScrollContainer).grow().fill().row()

        // Claim rewards button
        val claimRewardButton =
            V2UI.SquareTextButtonBuilder().run {
                this.text = LocaleService.COMMON.get("claim_reward")
                fontSize = 14
                fontPath = Tauri
                tintColor = DialogColors.INFO
                build()
            }

        // Only enabled once the selected available atlas is completed
        val isAvailable = isAtlasAvailable(selectedAtlasId)
        // The button is enabled only when the atlas is available and its cached data is marked
        // completed. A missing record counts as not completed.
        claimRewardButton.isDisabled = !if (isAvailable) (atlasDataCache[selectedAtlasId]?.isCompleted ?: false) else false
        // When actions are allowed, the button disables itself on change, so one press cannot be
        // repeated.
        claimRewardButton.onChange {
            if (canTakeActions) {
                isDisabled = true
            }
        }
        mainContainer
            .add(claimRewardButton)
            .width(BUTTON_WIDTH)
            .height(BUTTON_HEIGHT)
            .padTop(10f)
            .center()
            .row()
        tabContentContainer.add(mainContainer).grow().fill().expand().row()
    }

    /**
     * One map marker: the map's id and its x and y position inside the atlas image container.
     */
    private data class MapLocation(val mapId: Int, val x: Float, val y: Float)
}
