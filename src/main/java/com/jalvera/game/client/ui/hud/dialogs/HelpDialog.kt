/*
 * Builds the in-game help window and the item finder popup it can open. The constructor lays out a
 * stack of help rows, each made of a localized header, a description and an optional action
 * button. Most buttons open a web page, and the sync button shows a chat notice and then runs the
 * caller's sync callback. The item finder reads the shared ItemFinderData list, which a server
 * message fills in and sorts. It lists one row per shop item and rebuilds that list whenever the
 * shop filter or the search text changes.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * The stage receives both this window and any item finder popups it opens. syncFunction is run
 * each time the sync button is pressed.
 */
class HelpDialog constructor(
    private val stage: Stage,
    private val mapManager: MapManager,
    val syncFunction: Runnable
) : PBOWindow() {

    /**
     * Resolves map ids into translated map names for the item finder's map column.
     */
    private val mapsMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)
    /**
     * Tint shared by every action button in the help rows.
     */
    private val buttonsColor = Color.valueOf("#38bdf8")

    /**
     * Flattened view of one item sold in one shop. It keeps the shop's name, map id and payment
     * currency item beside the item, so a row can be drawn and filtered without going back to the
     * shop record.
     */
    data class InGameCurrencyShopItemDetails(
        val shopName: String,
        val mapId: Int,
        val currencyItemId: Int,
        val item: NetworkMessage.CurrencyShopItem
    )

    /**
     * A single object shared by every HelpDialog instance. The network handler writes to it, and
     * createItemFinderTable and populateDataTable read from it. If no message has arrived yet, the
     * list is empty, so the finder shows only its header row and the shop filter offers only the
     * "all" entry.
     */
    object ItemFinderData {
        val allInGameCurrencyShopItems = Array<InGameCurrencyShopItemDetails>()

        // Turns each shop in the message into one detail per item it sells and appends them all to
        // the shared list. The whole list is then re-sorted by item name. For example, two shops
        // with 3 and 2 items add 5 entries.
        fun updateInGameCurrencyShopItemDataMessage(allInGameCurrencyShopItemDataMessage: NetworkMessage.AllInGameCurrencyShopItemDataMessage) {
            val inGameCurrencyItemShopDataList = allInGameCurrencyShopItemDataMessage.inGameCurrencyItemShopDataList
            // map gives a list of lists, one inner list per shop, and flatten joins them into a
            // single list of details.
            val shopItemsDetails =
                inGameCurrencyItemShopDataList.map { data: NetworkMessage.InGameCurrencyItemShopData -> data.toInGameCurrencyShopItemDetails() }
                    .flatten()
            shopItemsDetails.forEach { data: InGameCurrencyShopItemDetails -> allInGameCurrencyShopItems.add(data) }
            // The list holds only non-null details built above, so the !! cannot fail. Sorting by
            // item name keeps the finder's rows in alphabetical order, because populateDataTable
            // walks the list in its stored order.
            allInGameCurrencyShopItems.sort { o1, o2 -> ItemUIUtils.getItemName(o1!!.item.itemId).compareTo(ItemUIUtils.getItemName(o2!!.item.itemId)) }
        }

        // Copies the shop's name, map id and currency item id into each of its items, so every
        // item carries its shop context. A shop with no items yields an empty list and adds
        // nothing.
        private fun NetworkMessage.InGameCurrencyItemShopData.toInGameCurrencyShopItemDetails(): List<InGameCurrencyShopItemDetails> {
            return itemsList.map { data: NetworkMessage.CurrencyShopItem ->
                InGameCurrencyShopItemDetails(
                    shopname,
                    mapId,
                    currencyItemId,
                    data
                )
            }
        }
    }

    /**
     * The content table is built before the window styling is applied. Widths inside it are fixed,
     * so its size does not depend on the window.
     */
    init {
        val helpDataDialog = createHelpDataDialog()
        background = V2UI.getBackgroundForDialogsWithTint()
        add(helpDataDialog).grow().fill()

            // These calls apply to this window: top padding, a centered title label with a close
            // button, then the close button style and the popup frame styling.
            padTop(12f)
            addCenteredTitleWithCloseButtonCommon(
                LocaleService.COMMON["help"].toPBOLabel(
                    "assets/ui/font/toxigenesis.ttf",
                    16,
                    V2UI.COLOR_HEADER
                ), -8, 22
            )
            updateCloseButtonStyle(V2UI.closeButtonStyle())
            applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()

        // The window is added to the stage before the click-outside closing is set up. The fixed
        // 500 by 500 size is set last.
        stage.addActor(this)
        closeDialogWhenClickedOutside()
        width = 500f
        height = 500f
    }

    /**
     * Builds a wrapped intro label above a column of help rows. Empty cells with a fixed height
     * act as spacers: 4 between related rows and 14 between groups.
     */
    private fun createHelpDataDialog(): VisTable {
        val root = VisTable()
        root.add().height(4f).row()

        val helpLabel = LocaleService.COMMON["help_header"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.INFO)
        helpLabel.setWrap(true)
        // A wrapped label needs a definite width to break lines. The container fixes it at 420.
        val helpLabelContainer = Container<Actor?>()
        helpLabelContainer.actor = helpLabel
        helpLabelContainer.width(420f)

        root.add(helpLabelContainer).width(420f).row()
        root.add().height(10f).row()

        val helpDataTable = VisTable()
        helpDataTable.add(createSyncRow()).row()
        helpDataTable.add().height(4f).row()
        helpDataTable.add(createSinnohStoryRow()).row()
        helpDataTable.add().height(4f).row()
        helpDataTable.add(createJvalohStoryRow()).row()
        helpDataTable.add().height(4f).row()
        helpDataTable.add(createItemTableRow()).row()
        helpDataTable.add().height(14f).row()
        helpDataTable.add(createMainGuideRow()).row()
        helpDataTable.add().height(4f).row()
        helpDataTable.add(createPerformanceRow()).row()
        helpDataTable.add().height(4f).row()
        helpDataTable.add(createSuggestionRow()).row()
        helpDataTable.add().height(4f).row()
        helpDataTable.add(createOtherHelpRow()).row()
        helpDataTable.add().height(14f).row()
        helpDataTable.add(createHelpFooterRow()).center().row()

        // Each help row is at most 80 title + 12 gap + 250 description + 12 gap + 80 button = 434
        // wide, which fits inside this 440 column.
        root.add(helpDataTable).width(440f)
        return root
    }

    /**
     * The button in this row opens the item finder popup instead of a web page.
     */
    private fun createItemTableRow(): VisTable {
        val row = VisTable()
        row.add(getBoldHeaderAndBasicValueRow("find_items", "find_items_desc"))
        row.add().width(12f)
        val button =
            V2UI.SquareTextButtonBuilder().apply {
                tintColor = buttonsColor
                text = LocaleService.COMMON["item_finder"]
                fontSize = 12
            }.build()
        button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                addItemFinderWindow()
            }
        })
        row.add(button).width(80f).height(32f).height(32f)
        return row
    }

    /**
     * Opens a new, separate PBOWindow on the same stage that holds the item finder table. Each
     * press creates another popup. The content is built first so the centered title can be placed
     * relative to it.
     */
    fun addItemFinderWindow() {
        val popupDialog = PBOWindow(mapManager)
        popupDialog.background = UIUtils.getNinePatch("tooltip_green")
        val content = createItemFinderTable()
        popupDialog.add(content)
        popupDialog.pad(12f)
        popupDialog.addTitleInCenter(
            UIUtils.getLabel(
                LocaleService.COMMON["item_finder"],
                "assets/ui/font/tc_fonts/tc_default_12.ttf",
                Color.GOLD
            ), content
        )
        popupDialog.applyStyleToNinePatchPopupWindow()

        // pack sizes the popup to its content before it is positioned and faded in. Click-outside
        // closing is set up only after it is on the stage.
        popupDialog.pack()
        popupDialog.center()
        stage.addActor(popupDialog.fadeIn())
        popupDialog.closeDialogWhenClickedOutside()
    }

    /**
     * Two icon buttons side by side, separated by a 2 wide gap. Each one opens an external page
     * through the platform's browser.
     */
    private fun createHelpFooterRow(): VisTable {
        val root = VisTable()
        val rbo_logo_button = UIUtils.getTintedButton(UIUtils.getTextureRegion("pbo_logo"), false)
        val discord_button = UIUtils.getTintedButton(UIUtils.getTextureRegion("discord"), false)
        rbo_logo_button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                Gdx.net.openURI("https://game.example/")
            }
        })
        discord_button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                Gdx.net.openURI("https://discord.gg/INVITE_CODE")
            }
        })
        root.add(rbo_logo_button)
        root.add().width(2f)
        root.add(discord_button)
        return root
    }

    /**
     * Has no button. The two empty cells (12 and 80) take the place of the gap and button, so its
     * header and description line up with the other rows.
     */
    private fun createPerformanceRow(): VisTable {
        val row = VisTable()
        row.add(getBoldHeaderAndBasicValueRow("performance", "performance_desc"))
        row.add().width(12f)
        row.add().width(80f)
        return row
    }

    /**
     * This row and the guide, other-help, suggestion and story rows below all follow the same
     * pattern: a header/description pair, a 12 gap, and an 80 by 32 button that opens a page when
     * pressed.
     */
    private fun createJvalohStoryRow(): VisTable {
        val row = VisTable()
        row.add(getBoldHeaderAndBasicValueRow("stuck_jvaloh", "stuck_story_jvaloh_desc"))
        row.add().width(12f)
        val button =
            V2UI.SquareTextButtonBuilder().apply {
                tintColor = buttonsColor
                text = LocaleService.COMMON["stuck_jvaloh"]
                fontSize = 12
            }.build()
        button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                Gdx.net.openURI("https://forums.game.example/forums/jvaloh.42/")
            }
        })
        row.add(button).width(80f).height(32f)
        return row
    }

    private fun createMainGuideRow(): VisTable {
        val row = VisTable()
        row.add(getBoldHeaderAndBasicValueRow("main_guide", "main_guide_desc"))
        row.add().width(12f)
        val button =
            V2UI.SquareTextButtonBuilder().apply {
                tintColor = buttonsColor
                text = LocaleService.COMMON["main_guide"]
                fontSize = 12
            }.build()
        button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                Gdx.net.openURI("https://forums.game.example/forums/general.40/")
            }
        })
        row.add(button).width(80f).height(32f)
        return row
    }

    private fun createOtherHelpRow(): VisTable {
        val row = VisTable()
        row.add(getBoldHeaderAndBasicValueRow("anything_else", "anything_else_desc"))
        row.add().width(12f)
        val button =
            V2UI.SquareTextButtonBuilder().apply {
                tintColor = buttonsColor
                text = LocaleService.COMMON["submit_ticket"]
                fontSize = 12
            }.build()
        button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                Gdx.net.openURI("https://discord.com/channels/SERVER_ID/TICKET_CHANNEL_ID")
            }
        })
        row.add(button).width(80f).height(32f)
        return row
    }

    private fun createSuggestionRow(): VisTable {
        val row = VisTable()
        row.add(getBoldHeaderAndBasicValueRow("suggestion", "suggestion_desc"))
        row.add().width(12f)
        val button =
            V2UI.SquareTextButtonBuilder().apply {
                tintColor = buttonsColor
                text = LocaleService.COMMON["suggestion"]
                fontSize = 12
            }.build()
        button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                Gdx.net.openURI("https://discord.com/channels/SERVER_ID/SUGGESTION_CHANNEL_ID")
            }
        })
        row.add(button).width(80f).height(32f)
        return row
    }

    private fun createSinnohStoryRow(): VisTable {
        val row = VisTable()
        row.add(getBoldHeaderAndBasicValueRow("stuck_sinnoh", "stuck_story_sinnoh_desc"))
        row.add().width(12f)
        val button =
            V2UI.SquareTextButtonBuilder().apply {
                tintColor = buttonsColor
                text = LocaleService.COMMON["stuck_sinnoh"]
                fontSize = 12
            }.build()
        button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                Gdx.net.openURI("https://forums.game.example/forums/sinnoh.41/")
            }
        })
        row.add(button).width(80f).height(32f)
        return row
    }

    /**
     * The notification is shown before syncFunction runs, so the player sees feedback even if the
     * sync takes time. Both happen in the button's change handler.
     */
    private fun createSyncRow(): VisTable {
        val row = VisTable()
        row.add(getBoldHeaderAndBasicValueRow("stuck_sync", "stuck_sync_help"))
        row.add().width(12f)
        val button =
            V2UI.SquareTextButtonBuilder().apply {
                tintColor = buttonsColor
                text = LocaleService.COMMON["sync_with_server"]
                fontSize = 12
            }.build()
        button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                ClientModule.getClientNotificationService()
                    .showChatNotification(LocaleService.COMMON["syncing"])
                syncFunction.run()
            }
        })
        row.add(button).width(80f).height(32f)
        return row
    }

    /**
     * Both parameters are localization keys looked up in LocaleService.COMMON. The first gives an
     * 80 wide header, and the second gives a 250 wide description that wraps onto several lines.
     */
    private fun getBoldHeaderAndBasicValueRow(headerKey: String, headerValue: String): VisTable {
        val row = VisTable()
        val title = LocaleService.COMMON[headerKey].toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.SECONDARY_HEADER
        )
        row.add(title).width(80f)
        row.add().width(12f)
        val value = LocaleService.COMMON[headerValue].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, V2UI.COLOR_HEADER)
        row.add(value).width(250f)
        value.setWrap(true)
        return row
    }

    /**
     * Builds the finder layout: a header row, a shop dropdown, a search field, and a scrollable
     * list that is filled in populateDataTable. The dropdown and the search field both rebuild the
     * list using the current value of both filters.
     */
    private fun createItemFinderTable(): VisTable {
        val root = VisTable()
        root.add().height(16f).row()
        // The flag passed here makes the FlowGroup stack its children vertically, so the header
        // row and every item row sit one above another.
        val dataTable = FlowGroup(true)
        val headerRow = VisTable()
        val nameHeader = UIUtils.getLabel(
            LocaleService.COMMON["item"],
            "assets/ui/font/Dosis-Bold.ttf",
            Color.ORANGE
        )
        nameHeader.setAlignment(Align.center)
        nameHeader.setEllipsis(true)
        headerRow.add(nameHeader).width(150f)
        headerRow.add().width(10f)
        // Header for the cost column, which shows the price paid in the shop's currency item.
        val npcLevelHeader = UIUtils.getLabel(
            LocaleService.COMMON["cost"],
            "assets/ui/font/Dosis-Bold.ttf",
            Color.ORANGE
        )
        npcLevelHeader.setAlignment(Align.center)
        npcLevelHeader.setEllipsis(true)
        headerRow.add(npcLevelHeader).width(150f)
        headerRow.add().width(10f)
        val shopNameHeader = UIUtils.getLabel(
            LocaleService.COMMON["shop"],
            "assets/ui/font/Dosis-Bold.ttf",
            Color.ORANGE
        )
        shopNameHeader.setAlignment(Align.center)
        shopNameHeader.setEllipsis(true)
        headerRow.add(shopNameHeader).width(150f)
        headerRow.add().width(10f)
        val mapNameHeader = UIUtils.getLabel(
            LocaleService.COMMON["map"],
            "assets/ui/font/Dosis-Bold.ttf",
            Color.ORANGE
        )
        mapNameHeader.setAlignment(Align.center)
        mapNameHeader.setEllipsis(true)
        headerRow.add(mapNameHeader).width(150f)
        dataTable.addActor(headerRow)

        //dropdown for shop name
        val uniqueShopNames: MutableSet<String> = HashSet()
        val groupWithUniqueShopNames = Array<String>()
        val all = LocaleService.COMMON["all"]
        groupWithUniqueShopNames.add(all)
        for (inGameCurrencyShopItemDetails in ItemFinderData.allInGameCurrencyShopItems) {
            if (uniqueShopNames.add(inGameCurrencyShopItemDetails.shopName)) {
                groupWithUniqueShopNames.add(inGameCurrencyShopItemDetails.shopName)
            }
        }
        // the "all" entry always sorts first, the shop names follow case-insensitively
        val comparator: (String, String) -> Int = { s1, s2 ->
            when {
                s1 == all && s2 == all -> 0
                s1 == all -> -1
                s2 == all -> +1
                else -> s1.compareTo(s2, ignoreCase = true)
            }
        }
        // For example, ["beta", all, "Alpha"] sorts to [all, "Alpha", "beta"].
        groupWithUniqueShopNames.sort { o1, o2 -> comparator(o1, o2) }
        val searchField = VisTextField(
            "",
            UIUtils.getTextFieldStyleWithoutBackground(UIUtils.getAsset("assets/ui/font/tc_fonts/tc_default_small.ttf", BitmapFont::class.java))
        )
        val searchFieldroot = VisTable()
        searchFieldroot.add().row()
        searchFieldroot.background = UIUtils.getTextureRegion("bag_search_bar_back")
        searchField.setMessageText(LocaleService.COMMON["search_by_item_name"])
        val searchIconTable = VisTable()
        searchIconTable.background = UIUtils.getTextureRegion("bag_search_bar_button")
        searchIconTable.add(VisImage(UIUtils.getTextureRegion("bag_search_icon")))
        searchFieldroot.add(searchField).expandX().right().width(86f)
        searchFieldroot.add(searchIconTable)

        // The first fill shows every item: the search text is still empty, so every name contains
        // it, and the shop filter always returns true.
        populateDataTable(
            dataTable,
            { ItemUIUtils.getTranslatedReadableName(it.item.itemId).contains(searchField.text, ignoreCase = true) }
        ) { true }
        // The dropdown starts on its first item, the "all" entry, which matches the unfiltered
        // first fill.
        val selectBox = VisSelectBox<String>(UIUtils.getDefaultMiniSelectBoxStyle())
        selectBox.setItems(groupWithUniqueShopNames)
        // On a shop change the list is cleared and rebuilt. Items must match the current search
        // text and either the chosen shop or "all".
        selectBox.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                dataTable.clear()
                populateDataTable(dataTable, {
                    ItemUIUtils.getTranslatedReadableName(it.item.itemId).contains(searchField.text, ignoreCase = true)
                }) { selectBox.selected == all || it.shopName == selectBox.selected }
            }
        })
        // This listener runs on each key typed into the field, so the list is rebuilt on every
        // keystroke with the same two filters as the dropdown uses.
        searchField.setTextFieldListener { _: VisTextField?, _: Char ->
            dataTable.clear()
            populateDataTable(dataTable, {
                ItemUIUtils.getTranslatedReadableName(it.item.itemId).contains(searchField.text, ignoreCase = true)
            }) { selectBox.selected == all || it.shopName == selectBox.selected }
        }
        val scrollPane = UIUtils.getBasicScrollPane(dataTable)
        val shopNameSelectBoxTable = VisTable()
        shopNameSelectBoxTable.add(
            UIUtils.getLabel(
                LocaleService.COMMON["shop_name"],
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        )
        shopNameSelectBoxTable.add().width(2f)
        shopNameSelectBoxTable.add(selectBox)
        shopNameSelectBoxTable.add().width(10f)
        shopNameSelectBoxTable.add(searchFieldroot)
        root.add(shopNameSelectBoxTable).row()
        root.add().height(6f).row()
        root.add(scrollPane).width(620f).height(240f).row()
        // Giving the scroll pane the stage's scroll focus lets the mouse wheel scroll the list as
        // soon as the finder opens.
        stage.scrollFocus = scrollPane
        return root
    }

    /**
     * Walks the shared list in its sorted order and adds one row for each item that passes both
     * filters. The shop filter is checked first, so the name lookup is skipped for items from
     * other shops. Each row has 150 wide columns for item, cost, shop and map, separated by 10
     * wide gaps, in the same order as the headers.
     */
    fun populateDataTable(
        dataTable: FlowGroup,
        itemNameFilter: (InGameCurrencyShopItemDetails) -> Boolean,
        shopNameFilter: (InGameCurrencyShopItemDetails) -> Boolean,
    ) {
        for (itemData in ItemFinderData.allInGameCurrencyShopItems) {
            if (!shopNameFilter(itemData) || !itemNameFilter(itemData)) continue
            val row = VisTable()
            val nameAndIconTable =
                createItemNameAndIconTable(itemData.item.itemId)
            // The cost column shows the currency item's icon and name together with the price.
            val currencyNameAndIconTable =
                createItemNameAndIconTableWithQuantity(itemData.item.cost, itemData.currencyItemId)
            row.add(nameAndIconTable).width(150f)
            row.add().width(10f)
            row.add(currencyNameAndIconTable).width(150f)
            row.add().width(10f)
            val shopNameLabel = UIUtils.getLabel(
                itemData.shopName,
                "assets/ui/font/tc_fonts/tc_default_small.ttf",
                Color.WHITE
            )
            shopNameLabel.setAlignment(Align.center)
            shopNameLabel.setEllipsis(true)
            row.add(shopNameLabel).width(150f)
            row.add().width(10f)
            // The map name is looked up each time the list is rebuilt, from the map id stored on
            // the item.
            val mapNameLabel = UIUtils.getLabel(
                mapsMetadataProvider.getTranslatedName(itemData.mapId),
                "assets/ui/font/tc_fonts/tc_default_small.ttf",
                Color.WHITE
            )
            mapNameLabel.setAlignment(Align.center)
            mapNameLabel.setEllipsis(true)
            row.add(mapNameLabel).width(150f)
            dataTable.addActor(row)
        }
    }


    /**
     * Icon on the left, then the translated item name, which is cut off with an ellipsis past 110
     * wide.
     */
    private fun createItemNameAndIconTable(itemId: Int): VisTable {
        val row = VisTable()
        val region = ItemUIUtils.getItemIcon(itemId)
        row.add(VisImage(region)).left()
        row.add().left().width(4f)
        val itemName = UIUtils.getDefaultHeadingLabel(
            ItemUIUtils.getTranslatedReadableName(itemId)
        )
        itemName.setEllipsis(true)
        row.add(itemName).width(110f).left()
        return row
    }
    /**
     * itemId here is the currency item. The label puts the price first: a cost of 250 shows as
     * "x250 " followed by the currency's name, cut off with an ellipsis past 110 wide. The icon is
     * forced to 32 by 32.
     */
    private fun createItemNameAndIconTableWithQuantity(cost: Int, itemId: Int): VisTable {
        val row = VisTable()
        val region = ItemUIUtils.getItemIcon(itemId)
        row.add(VisImage(region)).width(32f).height(32f)
        row.add().width(4f)
        val itemName = UIUtils.getDefaultHeadingLabel(
            "x$cost " + ItemUIUtils.getTranslatedReadableName(itemId)
        )
        itemName.setEllipsis(true)
        row.add(itemName).width(110f).left()
        return row
    }
}
