/*
 * Turns moderator log and lookup responses into popup windows on the stage passed to the
 * constructor, with one `handle` overload per message type plus `pokemonDetailsDialog`. Most
 * overloads follow the same path: check that the list is non-empty (otherwise show a
 * notification), build a header row and one styled row per entry, wrap them in a scroll pane
 * inside a `PBOWindow`, then move keyboard and scroll focus to the new window. State shared across
 * calls is the single `loadingBar`, which the previous-crews window shows and `createLogsContent`
 * hides again, and the companion's locale services. Clicking some icons and buttons sends network
 * requests or opens detail views through listeners, and several of those listeners receive this
 * service.
 */
package com.jalvera.game.client.ui.dialogs.moderation

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.google.gson.Gson
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.BusyBar
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.crew.CrewStorageEntityType
import com.jalvera.common.crew.StorageActionType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleHistory
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewStorageLogsForModeratorMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DroppedItemPickupLogData
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ModeratorPokemonViewResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PlayerBattleResultLogMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PlayerDroppedItemPickupLogMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PlayerTradeLogMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PreviousPlayerCrewsResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseHistory
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseHistoryResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeLogData
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PlayerDataResponseMessage
import com.jalvera.common.utils.DateTimeProvider.formatToClientDate
import com.jalvera.common.utils.DateTimeProvider.formatToMediumClientDateTime
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils.getBasicScrollPane
import com.jalvera.game.client.ui.dialogs.UIUtils.getDefaultMiniSelectBoxStyle
import com.jalvera.game.client.ui.dialogs.UIUtils.getImageButton
import com.jalvera.game.client.ui.dialogs.UIUtils.getImageButtonWithoutChecked
import com.jalvera.game.client.ui.dialogs.UIUtils.getLabel
import com.jalvera.game.client.ui.dialogs.UIUtils.getNinePatch
import com.jalvera.game.client.ui.dialogs.crew.LogsTable
import com.jalvera.game.client.ui.hud.dialogs.PlayerDataDialog
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow
import com.jalvera.game.client.util.DurationParser
import org.joda.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds no per-message state apart from `loadingBar`, so one instance can serve any sequence of
 * responses; every window it builds is added straight to `stage`.
 */
class ModeratorCommandsUIService(val stage: Stage) {
    val gson = Gson()
    /**
     * Used only in `createLogsContent`, to build the detail request sent when a moderator clicks a
     * pokemon icon in a crew storage log row.
     */
    val messageFactory = ClientModule.getMessageFactory()
    /**
     * Starts hidden. A scene2d actor has only one parent, so each previous-crews window moves this
     * same bar into its own table. `createLogsContent` hides it again when crew storage logs
     * arrive.
     */
    val loadingBar = BusyBar().also { it.isVisible = false }

    /**
     * Opens the battle history window only when the message has at least one entry; an empty list
     * produces only a notification.
     */
    fun handle(message: PlayerBattleResultLogMessage) {
        if (message.battleHistoriesList.isNotEmpty()) {
            val basicScrollPane = getBattleHistoryTable(message)
            VisTable().apply {
                add(basicScrollPane).height(590f).width(760f)
            }
            // The window sizes the scroll pane at 800x600 with 20px padding, so all rows share
            // that scrollable area.
            stage.addActor(PBOWindow(ClientModule.getMapMapManager()).apply {
                background = getNinePatch("tooltip_blue")
                center()
                add(basicScrollPane).height(600f).width(800f).expand().pad(20f)
                applyStyleToNinePatchPopupWindow(this)
                closeOnEscape()
            })
            // After `addActor`, `stage.actors.peek()` is the last child of the stage root, which
            // is the window just added. Keyboard input, such as the escape key registered next to
            // it, therefore goes to this window and not to the previously focused actor.
            stage.keyboardFocus = stage.actors.peek()
            // Gives the pane scroll focus so the mouse wheel scrolls the log at once, without the
            // pointer having to hover over it first.
            stage.scrollFocus = basicScrollPane
        } else {
            ClientModule.getClientNotificationService().showNotification("No battle logs found for player.")
        }
    }

    /**
     * Builds the header row and then, for each history entry, a data row followed by an empty 4px
     * row as a spacer. Everything is top-aligned so short lists sit at the top of the pane. Only
     * the scroll pane is returned to `handle`.
     */
    private fun getBattleHistoryTable(message: PlayerBattleResultLogMessage): ScrollPane {
        val visTable = VisTable()

        val dataTable = VisTable().apply {
            this.add(createBattleHistoryHeaderRow()).top().row()
            top()
            message.battleHistoriesList.forEach {
                this.add(createHistoryDataRow(it).apply { top() }).top().row()
                this.add().height(4f).top().row()
            }
        }

        val dataScrollPane = getBasicScrollPane(dataTable)
        // Passing false for both arguments enables scrolling on both axes, so rows wider than the
        // window can be scrolled sideways.
        dataScrollPane.setScrollingDisabled(false, false)

        visTable.add().height(6f).row()
        visTable.add(dataScrollPane).height(320f).width(640f)
        return dataScrollPane
    }

    /**
     * Builds one row whose cell widths (80, 100, 280, 280, 50, 80) match
     * `createBattleHistoryHeaderRow`, so the columns line up under the headers.
     */
    private fun createHistoryDataRow(battleHistory: BattleHistory): VisTable {
        return VisTable().apply {
            // The `when` checks its branches in order, so a battle with both `sameIp` and
            // `sameDevice` set is shown red, not yellow; yellow means the device matched but the
            // IP did not.
            val textColor = when {
                battleHistory.sameIp -> Color.RED
                battleHistory.sameDevice -> Color.YELLOW
                else -> Color.WHITE
            }

            this.add(getLabel(formatToClientDate(battleHistory.date), "assets/ui/font/Dosis-Bold.ttf", textColor).apply { setAlignment(1) }).width(80f)
            this.add(getLabel(battleHistory.opponentName, "assets/ui/font/Dosis-Bold.ttf", textColor).apply { setEllipsis(true);setAlignment(1) }).width(100f)
            this.add(VisTable().also { pokemonVisImage ->
                battleHistory.ourParty.replace("[", "").replace("]", "").split(",").map {
                    it.trim()
                }.map {
                    PokemonUIUtils.getPokemonIcon(it, false, false)
                }.forEach {
                    pokemonVisImage.add(VisImage(it))
                }
            }).width(280f)
            // Parses the opponent party with the same bracket-strip, split and trim steps as our
            // party, into a second 280px column.
            this.add(VisTable().also { pokemonVisImage ->
                battleHistory.opponentParty.replace("[", "").replace("]", "").split(",").map {
                    it.trim()
                }.map {
                    PokemonUIUtils.getPokemonIcon(it, false, false)
                }.forEach {
                    pokemonVisImage.add(VisImage(it))
                }
            }).width(280f)
            // The result is "victory" only when the recorded loser equals the opponent's name. Any
            // other loser name, including one matching neither player, is shown as "lost".
            this.add(getLabel(rankedLocaleService.get(if (battleHistory.loserName == battleHistory.opponentName) "victory" else "lost"), "assets/ui/font/Dosis-Bold.ttf", textColor).apply { setAlignment(1) }).width(50f)
            // `durationMillis` is wrapped in a Joda `Duration` and formatted by `DurationParser`,
            // so the cell shows that text and not raw milliseconds.
            this.add(getLabel(DurationParser.from(Duration(battleHistory.durationMillis)).toString(), "assets/ui/font/Dosis-Bold.ttf", textColor).apply { setAlignment(1) }).width(80f)
        }
    }

    /**
     * Header labels use the ranked locale service and gold text; a width change here must be
     * mirrored in `createHistoryDataRow` or the columns drift apart.
     */
    private fun createBattleHistoryHeaderRow(): VisTable {
        return VisTable().apply {
            this.add(getLabel(rankedLocaleService.get("date"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(80f)
            this.add(getLabel(rankedLocaleService.get("opponent"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(rankedLocaleService.get("our_party"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(280f)
            this.add(getLabel(rankedLocaleService.get("opponent_party"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(280f)
            this.add(getLabel(rankedLocaleService.get("result"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(50f)
            this.add(getLabel(rankedLocaleService.get("duration"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(80f)
            top()
        }
    }

    /**
     * The `LogsTable` is built before the emptiness check, so `createLogsContent` always runs: it
     * hides the loading bar and sets scroll focus even when the list is empty and only the chat
     * notification appears.
     */
    fun handle(message: CrewStorageLogsForModeratorMessage) {
        val logsTable = LogsTable(createLogsContent(message)).also { it.setHeight(250f);it.setWidth(570f) }
        if (message.crewStorageLogList.isNotEmpty())
            stage.addActor(logsTable.fadeIn())
        else
            ClientModule.getClientNotificationService().showChatNotification("No Crew Logs Available.")
    }

    /**
     * Opens the trade log window when the message has entries, otherwise shows a notification.
     * Rows are stacked in a vertical `FlowGroup` with 5px spacing, headers first.
     */
    fun handle(message: PlayerTradeLogMessage) {
        if (message.tradeLogDataListList.isNotEmpty()) {
            val mainGroup = FlowGroup(true, 5f).also {
                it.addActor(createTradeLogHeaders())
                message.tradeLogDataListList.forEach { tradeLogData ->
                    val illegal = tradeLogData.tradedWithSameDevice || tradeLogData.tradedWithSameIp
                    val font = if (illegal) "assets/ui/font/tc_fonts/tc_default_12.ttf" else "assets/ui/font/tc_fonts/tc_default_small.ttf"
                    val color = if (illegal) Color.RED else Color.WHITE
                    it.addActor(createLogData(tradeLogData, font, color))
                }
            }
            val scrollPane = getBasicScrollPane(mainGroup).also { it.setScrollingDisabled(false, false) }
            stage.addActor(PBOWindow(ClientModule.getMapMapManager()).apply {
                background = getNinePatch("tooltip_blue")
                center()
                // The localized title is tied to `mainGroup`, the content also placed inside the
                // scroll pane below it.
                addTitleInCenter(getLabel(rankedLocaleService.get("trade_log_table"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD), mainGroup)
                add(scrollPane).height(600f).width(1000f).expand().pad(20f).row()

                getImageButtonWithoutChecked("fancy_button_green").apply {
                    add(getLabel("Export", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
                    // The export listener receives the button and the whole message, so it can
                    // read every trade row without going back through the built labels.
                    addListener(PlayerTradeLogExportClickListener(this, message))
                }.also {
                    add(it)
                }

                applyStyleToNinePatchPopupWindow(this)
                closeOnEscape()
            })
            // Moves focus to the window just added, as in the battle log handler; `peek()` relies
            // on the window being the stage's last actor.
            stage.keyboardFocus = stage.actors.peek()
            stage.scrollFocus = scrollPane
        } else {
            ClientModule.getClientNotificationService().showNotification("No trade logs found for player.")
        }
    }

    /**
     * Eleven header cells. The first eight widths match the fixed cells in `createLogData`; the
     * image, shiny and nature cells are filled in data rows only for pokemon trades.
     */
    private fun createTradeLogHeaders(): VisTable {
        return VisTable().apply {
            this.add(getLabel(rankedLocaleService.get("date"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(rankedLocaleService.get("type"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(rankedLocaleService.get("receiver"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(rankedLocaleService.get("sender"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(rankedLocaleService.get("name"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(rankedLocaleService.get("quantity"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(80f)
            this.add(getLabel(rankedLocaleService.get("trade_with_same_ip"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(rankedLocaleService.get("trade_with_same_device"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(rankedLocaleService.get("image"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(40f)
            this.add(getLabel(rankedLocaleService.get("shiny"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(80f)
            this.add(getLabel(rankedLocaleService.get("nature"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply { setAlignment(1) }).width(80f)
            top()
        }
    }

    /**
     * Builds the crew storage log view: one row per log entry inside a 540x190 scroll pane,
     * followed by an export button. The loading bar is hidden first because this runs when the
     * requested logs have arrived.
     */
    private fun createLogsContent(crewStorageLogsMessage: CrewStorageLogsForModeratorMessage): VisTable {
        loadingBar.isVisible = false
        val visTable = VisTable()
        val scrollPane = getBasicScrollPane(visTable).also { it.setScrollingDisabled(false, false) }
        crewStorageLogsMessage.crewStorageLogList.forEach { log ->
            val storageType = StorageActionType.fromId(log.storageAction).toString().lowercase(Locale.ENGLISH)
            // The entity type picks the key prefix and arguments. For example, an action constant
            // named ADD on an item entry would look up "item_storage_add_log" with performer,
            // quantity and name, while cash entries pass no name and pokemon entries pass no
            // quantity.
            val textToDisplay = when (CrewStorageEntityType.fromId(log.storageEntityType)) {
                CrewStorageEntityType.POKEMON -> {
                    crewLocaleService.get("pokemon_storage_${storageType}_log", log.performedBy, log.name)
                }
                CrewStorageEntityType.ITEM -> {
                    crewLocaleService.get("item_storage_${storageType}_log", log.performedBy, log.quantity, log.name)
                }

                CrewStorageEntityType.CASH -> {
                    crewLocaleService.get("cash_storage_${storageType}_log", log.performedBy, log.quantity)
                }
            }
            val dateText = getLabel(formatToMediumClientDateTime(log.epoch), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GRAY)
            val contentText = getLabel("$textToDisplay ", "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE).apply {
                // Turns on colour markup parsing for this label's font, so colour tags in the
                // localized log text are applied and not drawn as literal characters. Wrapping
                // keeps long entries inside the 250px cell.
                this.style.font.data.markupEnabled = true
                this.setWrap(true)
            }
            val separatorText = getLabel(":  ", "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GRAY)
            // Each row is date (180px), a ":" separator and the wrapped text (250px), all
            // top-aligned so a multi-line message lines up with the first line of its date.
            val logContentTable = VisTable().apply {
                this.top()
                this.add(dateText).width(180f).top()
                this.add(separatorText).top()
                this.add(contentText).width(250f).top()
            }
            val imageTable = VisTable().also {
                // Only pokemon entries get an icon. Clicking it sends a TCP request for that log's
                // `pokemonId`; item and cash rows add an empty image table.
                if (CrewStorageEntityType.fromId(log.storageEntityType) == CrewStorageEntityType.POKEMON) {
                    val pokemonVisImage = VisImage(PokemonUIUtils.getPokemonIcon(log.name, false, false)).also { visImage ->
                        visImage.addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                ClientModule.getNetworkService().sendTcp(messageFactory.getPokemonDetailsForModeratorViewRequestMessage(log.pokemonId))
                            }
                        })
                    }
                    it.add(pokemonVisImage)
                }
            }
            logContentTable.add(imageTable)

            // Rows are added with `expandX().left()` and `row()`, so each entry takes the full
            // width, left-aligned, on its own line, in the order of the message list.
            visTable.top()
            visTable.add(logContentTable).expandX().left().top().pad(2f).row()
        }

        // The scroll pane is fixed at 540x190 and sits inside a `LogsTable` sized 570x250 by
        // `handle`, leaving room below for the export button.
        val layoutTable = VisTable().apply {
            this.add(scrollPane).width(540f).height(190f).row()
            getImageButtonWithoutChecked("fancy_button_green").apply {
                add(getLabel("Export", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
                // As with the trade log, the export listener gets the button and the full logs
                // message.
                addListener(CrewStorageLogsExportClickListener(this, crewStorageLogsMessage))
            }.also {
                add(it)
            }
        }
        // Scroll focus is set before `handle` adds the table to the stage, so the wheel scrolls
        // this log as soon as it appears.
        stage.scrollFocus = scrollPane
        return layoutTable
    }

    /**
     * Shows one pokemon's detail window: front image, shiny flag, nature, then six IV rows in
     * gold. Each row is a three-cell table of widths 70, 20 and 60 for label, " = " and value.
     */
    fun pokemonDetailsDialog(message: ModeratorPokemonViewResponseMessage) {
        val pokemonName = message.pokemonName
        val isShiny = message.isShiny
        val nature = message.nature
        val ivValues = message.ivValues
        val isAlpha = message.isAlpha

        val newFont = "assets/ui/font/tc_fonts/tc_default_12.ttf"

        val mainTable = VisTable()

        val pokemonTable = VisTable().apply {
            // `getPokemonImage` receives both the shiny and alpha flags, so the front sprite
            // matches the variant described by the message.
            add(PokemonUIUtils.getPokemonImage(pokemonName, isShiny, isAlpha).front).row()
        }

        mainTable.add(pokemonTable).row()

        val shinyTable = VisTable().also {
            it.add(getLabel("Shiny", newFont, Color.WHITE).apply { setAlignment(Align.left) }).width(70f)
            it.add(getLabel(" = ", newFont, Color.WHITE).apply { setAlignment(Align.center) }).width(20f)
            it.add(
                getLabel(
                    isShiny.let { isShiny ->
                        when (isShiny) {
                            true -> "Yes"
                            false -> "No"
                        }
                    },
                    newFont, Color.WHITE
                ).apply { setAlignment(Align.left) }
            ).width(60f)
        }

        val natureTable = VisTable().also {
            it.add(getLabel("Nature", newFont, Color.WHITE).apply { setAlignment(Align.left) }).width(70f)
            it.add(getLabel(" = ", newFont, Color.WHITE).apply { setAlignment(Align.center) }).width(20f)
            it.add(getLabel(nature, newFont, Color.WHITE).apply { setAlignment(Align.left) }).width(60f)
        }

        mainTable.add(shinyTable).row()
        mainTable.add(natureTable).row()

        // `ivValues` must hold at least six comma-separated entries in the order HP, DEF, ATK,
        // SPEED, SP. ATK, SP. DEF, read below by indices 0 to 5. Fewer entries throw
        // `IndexOutOfBoundsException`. Parts are not trimmed, so "31, 20" shows the second value
        // with a leading space.
        val ivList = ivValues.split(",")

        val ivTable = VisTable().also {
            // HP
            it.add(VisTable().also { hpTable ->
                hpTable.add(getLabel("HP", newFont, Color.GOLD).apply { setAlignment(Align.left) ;setEllipsis(true)}).width(70f)
                hpTable.add(
                    getLabel(" = ", newFont, Color.GOLD).apply {
                        setAlignment(Align.center)
                    }
                ).width(20f)
                hpTable.add(getLabel(ivList[0].toString(), newFont, Color.GOLD).apply { setAlignment(Align.left) }).width(60f)
            }).row()

            // DEF
            it.add(VisTable().also { defTable ->
                defTable.add(getLabel("DEF", newFont, Color.GOLD).apply { setAlignment(Align.left) ; setEllipsis(true)}).width(70f)
                defTable.add(
                    getLabel(" = ", newFont, Color.GOLD).apply {
                        setAlignment(Align.center)
                    }
                ).width(20f)
                defTable.add(getLabel(ivList[1].toString(), newFont, Color.GOLD).apply { setAlignment(Align.left) }).width(60f)
            }).row()

            // ATK
            it.add(VisTable().also { atkTable ->
                atkTable.add(getLabel("ATK", newFont, Color.GOLD).apply { setAlignment(Align.left) ;setEllipsis(true)}).width(70f)
                atkTable.add(
                    getLabel(" = ", newFont, Color.GOLD).apply {
                        setAlignment(Align.center)
                    }
                ).width(20f)
                atkTable.add(getLabel(ivList[2].toString(), newFont, Color.GOLD).apply { setAlignment(Align.left) }).width(60f)
            }).row()

            // SPEED
            it.add(VisTable().also { spdTable ->
                spdTable.add(getLabel("SPEED", newFont, Color.GOLD).apply { setAlignment(Align.left) ;setEllipsis(true)}).width(70f)
                spdTable.add(
                    getLabel(" = ", newFont, Color.GOLD).apply {
                        setAlignment(Align.center)
                    }
                ).width(20f)
                spdTable.add(getLabel(ivList[3].toString(), newFont, Color.GOLD).apply { setAlignment(Align.left) }).width(60f)
            }).row()

            // SP.ATK
            it.add(VisTable().also { spAtkTable ->
                spAtkTable.add(getLabel("SP. ATK", newFont, Color.GOLD).apply { setAlignment(Align.left) ; setEllipsis(true)}).width(70f)
                spAtkTable.add(
                    getLabel(" = ", newFont, Color.GOLD).apply {
                        setAlignment(Align.center)
                    }
                ).width(20f)
                spAtkTable.add(getLabel(ivList[4].toString(), newFont, Color.GOLD).apply { setAlignment(Align.left) }).width(60f)
            }).row()

            // SP.DEF
            it.add(VisTable().also { spDefTable ->
                spDefTable.add(getLabel("SP. DEF", newFont, Color.GOLD).apply { setAlignment(Align.left) ; setEllipsis(true)}).width(70f)
                spDefTable.add(
                    getLabel(" = ", newFont, Color.GOLD).apply {
                        setAlignment(Align.center)
                    }
                ).width(20f)
                spDefTable.add(getLabel(ivList[5].toString(), newFont, Color.GOLD).apply { setAlignment(Align.left) }).width(60f)
            }).row()
        }

        mainTable.add(ivTable)

        // This window is built with the no-argument `PBOWindow` constructor and a green
        // background, is titled with the pokemon name, and is added to the stage after it is fully
        // styled.
        PBOWindow().let { window ->
            window.addTitleInCenter(getLabel(pokemonName, "assets/ui/font/audiowide_12_outline.fnt", Color.GOLD), mainTable)
            window.background = getNinePatch("tooltip_green")
            window.center()
            window.add(mainTable)
            applyStyleToNinePatchPopupWindow(window)
            stage.addActor(window)
        }
        // Focus goes to `stage.actors.peek()`, the window added just above.
        stage.keyboardFocus = stage.actors.peek()
    }

    /**
     * Builds one trade log row with the font and colour chosen by `handle`. The eight fixed cells
     * match the first eight header widths; pokemon trades add image, shiny and nature cells, and
     * item trades add only an icon.
     */
    private fun createLogData(tradeLogData: TradeLogData, font: String, color: Color): VisTable {
        return VisTable().apply {
            this.add(getLabel(tradeLogData.date, font, color).apply { setAlignment(1) }).width(100f)
            this.add(
                getLabel(
                    tradeLogData.tradeItemType.toString().lowercase().replaceFirstChar { c ->
                        c.titlecaseChar()
                    },
                    font,
                    color
                ).apply { setAlignment(1) }
            ).width(100f)
            this.add(getLabel(tradeLogData.receiver, font, color).apply { setAlignment(1);setEllipsis(true) }).width(100f)
            this.add(getLabel(tradeLogData.sender, font, color).apply { setAlignment(1);setEllipsis(true) }).width(100f)
            this.add(getLabel(tradeLogData.objectName, font, color).apply { setAlignment(1);setEllipsis(true) }).width(100f)
            this.add(getLabel(tradeLogData.quantity.toString(), font, color).apply { setAlignment(1);setEllipsis(true) }).width(80f)
            this.add(getLabel(tradeLogData.tradedWithSameIp.let {
                when (it) {
                    true -> "Yes"
                    false -> "No"
                }
            }, font, color).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(tradeLogData.tradedWithSameDevice.let {
                when (it) {
                    true -> "Yes"
                    false -> "No"
                }
            }, font, color).apply { setAlignment(1) }).width(100f)
            // Type matching is exact and case-sensitive. Only "POKEMON" and "ITEM" add extra
            // cells, so rows of any other type end after the same-device column.
            if (tradeLogData.tradeItemType == "POKEMON") {
                val pokemonVisImage = VisImage(PokemonUIUtils.getPokemonIcon(tradeLogData.objectName, tradeLogData.isPokemonShiny,tradeLogData.isPokemonAlpha))
                this.add(VisTable().also {
                    it.add(pokemonVisImage)
                })
                this.add(getLabel(tradeLogData.isPokemonShiny.let {
                    when (it) {
                        true -> "Yes"
                        false -> "No"
                    }
                }, font, color).apply { setAlignment(1) }).width(80f)
                this.add(getLabel(tradeLogData.nature, font, color).apply { setAlignment(1) }).width(80f)
                // The listener gets the trade row, the row's font and this service, so the details
                // it opens can use the same font as the row that was clicked.
                pokemonVisImage.addListener(TradeLogDetailsClickListener(tradeLogData, font, this@ModeratorCommandsUIService))
            } else if (tradeLogData.tradeItemType == "ITEM") {
                val itemVisImage = VisImage(ItemUIUtils.getItemIcon(tradeLogData.objectName))
                this.add(itemVisImage)
            }
        }
    }

    /**
     * Shows the player's name, current crew and a select box of previous crews, with a view button
     * to request a chosen crew's storage logs. An empty crew list produces only a notification.
     */
    fun handle(message: PreviousPlayerCrewsResponseMessage) {
        if (message.playerPreviousCrewsList.isNotEmpty()) {

            val mainGroup = FlowGroup(true, 5f).also {
                it.addActor(VisTable().also { rootTable ->

                    val newFont = "assets/ui/font/tc_fonts/tc_default_12.ttf"

                    // Player Name
                    rootTable.add(getLabel("Player Name :", newFont, Color.WHITE).apply { setAlignment(Align.center) ;setEllipsis(true)}).width(100f).row()
                    rootTable.add(getLabel(message.playerName, newFont, Color.GREEN).apply { setAlignment(Align.center) ;setEllipsis(true)}).width(100f).padBottom(10f).row()

                    // Current Crew Name
                    rootTable.add(getLabel("Current Crew :", newFont, Color.WHITE).apply { setAlignment(Align.center) ;setEllipsis(true)}).width(100f).row()
                    rootTable.add(getLabel(message.currentCrewName, newFont, Color.GREEN).apply { setAlignment(Align.center) ;setEllipsis(true)}).width(100f).padBottom(10f).row()

                    // Select Box for previous crew name
                    val selectBox = VisSelectBox<CrewData>().apply {
                        this.style = getDefaultMiniSelectBoxStyle()
                        // Crews are deduplicated by data-class equality on both name and id, so
                        // two crews that share a name but have different ids both stay. The list
                        // is then ordered by CrewDataNameComparator.
                        this.setItems(*message.playerPreviousCrewsList.map {
                            CrewData(it.crewName, it.crewId)
                        }.toSet().sortedWith(CrewDataNameComparator()).toTypedArray())
                    }
                    rootTable.add(selectBox).width(100f).padBottom(10f).row()

                    // View Storage Logs Button Section
                    val viewBtn = VisTable().also { viewBtnTable ->
                        getImageButtonWithoutChecked("fancy_button_green").apply {
                            add(getLabel(crewLocaleService.get("view"), newFont, Color.WHITE))
                            // The listener gets the button, this service, the select box (to read
                            // the chosen `CrewData` when clicked) and the original message.
                            addListener(CrewLogsRequestClickListener(this, this@ModeratorCommandsUIService, selectBox, message))
                        }.run {
                            viewBtnTable.add(this)
                        }
                    }
                    rootTable.add(viewBtn).width(100f).padBottom(5f).row()
                    // The shared, initially hidden loading bar sits under the view button. Adding
                    // it here takes it out of any earlier previous-crews window.
                    rootTable.add(loadingBar)
                })
            }
            val scrollPane = getBasicScrollPane(mainGroup).also { it.setScrollingDisabled(false, false) }
            stage.addActor(PBOWindow(ClientModule.getMapMapManager()).apply {
                background = getNinePatch("tooltip_blue")
                center()
                addTitleInCenter(getLabel(crewLocaleService.get("previous_crews"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD), mainGroup)
                // The window is only 100px wide, matching the 100px cells in `rootTable`.
                add(scrollPane).height(150f).width(100f).expand().pad(20f).row()
                applyStyleToNinePatchPopupWindow(this)
                closeOnEscape()

            })
            stage.keyboardFocus = stage.actors.peek()
            stage.scrollFocus = scrollPane
        } else {
            ClientModule.getClientNotificationService().showNotification("No previous crew logs found for player.")
        }
    }

    /**
     * Builds the trade house window with Sell History and Buy History toggle buttons that both
     * rebuild the same `dataRoot` table, an export button and a title using the player's name.
     */
    fun handle(message: TradeHouseHistoryResponseMessage) {
        val historyWindow = PBOWindow().apply { background = getNinePatch("tooltip_blue") }

        // Create buttons
        val buttonRoot = VisTable()
        val sellButton = getImageButton("fancy_button_green")
        val buyButton = getImageButton("fancy_button_green")

        sellButton.add(getLabel("Sell History", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        buyButton.add(getLabel("Buy History", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))

        buttonRoot.add(sellButton).width(100f)
        buttonRoot.add(buyButton).width(100f)

        val dataRoot = VisTable()

        // A scene2d `ChangeListener` on a button runs whenever its checked state changes, so this
        // fires when the sell button is checked, by a click or by code.
        sellButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                populateWithSellHistory(message, dataRoot)
            }
        })

        buyButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                populateWithBuyHistory(message, dataRoot)
            }
        })

        // With a maximum of one checked button, checking buy makes the group uncheck sell, which
        // also fires sell's listener. Both populate methods can then run, but each clears
        // `dataRoot` first, so the one that runs last decides what is shown.
        val btnGroup = ButtonGroup<VisImageButton>(sellButton, buyButton).also { it.setMaxCheckCount(1) }
        // Checking the sell button here fires its change event, so the window opens already filled
        // with the sell history and not with an empty `dataRoot`.
        btnGroup.buttons[0].isChecked = true

        historyWindow.add(buttonRoot).row()
        historyWindow.add().height(20f).row()
        historyWindow.add(dataRoot).width(480f).height(400f).row()

        // Export Section
        getImageButtonWithoutChecked("fancy_button_green").apply {
            this.add(getLabel("Export", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
            addListener(PlayerTradeHouseLogExportClickListener(this, message))
        }.run {
            historyWindow.add(this)
        }

        // Title
        historyWindow.addTitleInCenter(getLabel("${message.playerName} ${tradeHouseLocalService.get("trade_house_log_table")}", "assets/ui/font/Dosis-Bold.ttf", Color.GOLD), historyWindow)

        applyStyleToNinePatchPopupWindow(historyWindow)
        stage.addActor(historyWindow)
        // `pack` sizes the window to its content before `centerWindow` positions it; centering
        // before packing would use the wrong size.
        historyWindow.pack()
        historyWindow.centerWindow()
        historyWindow.closeDialogWhenClickedOutside()
    }

    /**
     * Clears `dataRoot`, then builds one row per sell entry with the buyer's name shown, and a
     * summary below. The pokemon and item counters are `AtomicInteger` so
     * `createDataTableForTradeHouseHistory` can increase them as a side effect; they are read only
     * after every row is built.
     */
    private fun populateWithSellHistory(message: TradeHouseHistoryResponseMessage, dataRoot: VisTable): VisTable {
        dataRoot.clear()
        var pokeCount = AtomicInteger()
        var itemCount = AtomicInteger()
        var moneyMade = 0
        var mostValuableTrade: TradeHouseHistory? = null

        val historyGroup = FlowGroup(true, 2f).also {
            message.sellHistoryList.forEach { tradeLogData ->
                it.addActor(VisTable().also root@{ root ->
                    root.add(createDataTableForTradeHouseHistory(tradeLogData, pokeCount, itemCount, tradeLogData.buyer)).width(440f)
                })
                // The total adds `itemCost` per entry without multiplying by quantity and is an
                // `Int`. Costs 50, 80 and 80 give 210 F.
                moneyMade += tradeLogData.itemCost
                if (mostValuableTrade == null)
                    mostValuableTrade = tradeLogData
                else {
                    // The strict `>` keeps the first entry among equal highest costs. For costs
                    // 50, 80 and 80, the first 80 entry is reported.
                    if (tradeLogData.itemCost > mostValuableTrade!!.itemCost)
                        mostValuableTrade = tradeLogData
                }
            }
        }
        val mainTable = VisTable()
        mainTable.add(getBasicScrollPane(historyGroup)).width(480f).height(320f)
        mainTable.add().width(2f)

        val dataTable = VisTable().apply {
            this.add(createRow(getLabel(tradeHouseLocalService.get("total_pokemon_sold"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE), getLabel(pokeCount.get().toString(), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))).row()
            this.add(createRow(getLabel(tradeHouseLocalService.get("total_item_sold"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE), getLabel(itemCount.get().toString(), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))).row()
            this.add(createRow(getLabel(tradeHouseLocalService.get("total_money_made"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE), getLabel("$moneyMade F", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))).row()
            // The most expensive row is added only when the list had at least one entry; an empty
            // list leaves the three counters at zero.
            if (mostValuableTrade != null)
                this.add(createRow(getLabel(tradeHouseLocalService.get("most_expensive_item"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE), getLabel("${mostValuableTrade?.itemName}  (${mostValuableTrade?.itemCost} F)", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))).row()
        }

        dataRoot.add(mainTable).row()
        dataRoot.add().height(2f).row()
        dataRoot.add(dataTable).width(100f).center()
        return dataRoot
    }

    /**
     * Mirrors `populateWithSellHistory` over `buyHistoryList`, with the seller shown per row. Here
     * `moneyMade` holds the total spent, summed from `itemCost` the same way.
     */
    private fun populateWithBuyHistory(message: TradeHouseHistoryResponseMessage, dataRoot: VisTable): VisTable {
        dataRoot.clear()
        var pokeCount = AtomicInteger()
        var itemCount = AtomicInteger()
        var moneyMade = 0
        var mostValuableTrade: TradeHouseHistory? = null

        val historyGroup = FlowGroup(true, 2f).also {
            message.buyHistoryList.forEach { tradeLogData ->
                it.addActor(VisTable().also root@{ root ->
                    root.add(createDataTableForTradeHouseHistory(tradeLogData, pokeCount, itemCount, tradeLogData.seller)).width(440f)
                })
                moneyMade += tradeLogData.itemCost
                if (mostValuableTrade == null)
                    mostValuableTrade = tradeLogData
                else {
                    if (tradeLogData.itemCost > mostValuableTrade!!.itemCost)
                        mostValuableTrade = tradeLogData
                }
            }
        }
        val mainTable = VisTable()
        mainTable.add(getBasicScrollPane(historyGroup)).width(480f).height(320f)
        mainTable.add().width(2f)

        val dataTable = VisTable().apply {
            this.add(createRow(getLabel(tradeHouseLocalService.get("total_pokemon_bought"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE), getLabel(pokeCount.get().toString(), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))).row()
            this.add(createRow(getLabel(tradeHouseLocalService.get("total_item_bought"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE), getLabel(itemCount.get().toString(), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))).row()
            this.add(createRow(getLabel(tradeHouseLocalService.get("total_money_spent"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE), getLabel("$moneyMade F", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))).row()
            if (mostValuableTrade != null)
                this.add(createRow(getLabel(tradeHouseLocalService.get("most_expensive_item_buy"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE), getLabel("${mostValuableTrade?.itemName}  (${mostValuableTrade?.itemCost} F)", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))).row()
        }

        dataRoot.add(mainTable).row()
        dataRoot.add().height(2f).row()
        dataRoot.add(dataTable).width(100f).center()
        return dataRoot
    }

    /**
     * Builds one trade house row: date, icon, name, cost, quantity and the other party, with 10px
     * spacers between. It also updates the caller's counters: a pokemon entry adds 1 to
     * `pokeCount` whatever its quantity, and every other entry adds its quantity to `itemCount`.
     * For example, an item sold x3 adds 3.
     */
    private fun createDataTableForTradeHouseHistory(tradeLogData: TradeHouseHistory, pokeCount: AtomicInteger, itemCount: AtomicInteger, sellerOrBuyer: String): VisTable {
        return VisTable().apply {
            val font = "assets/ui/font/Dosis-Bold.ttf"

            this.add(getLabel(formatToClientDate(tradeLogData.date), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)).width(50f)
            this.add().width(10f)

            // Pokemon data is checked first, so a name known to both lookups is treated as a
            // pokemon and gets the clickable details icon.
            if (PokemonUIUtils.hasDataForPokemonName(tradeLogData.itemName)) {
                val listener = TradeHouseHistoryDetailsClickListener(tradeLogData, font, this@ModeratorCommandsUIService)
                val pokemonVisImage = VisImage(PokemonUIUtils.getPokemonIcon(tradeLogData.itemName, false, false)).also { icon ->
                    icon.addListener(listener)
                }
                // Wrapping the image in a `Container` keeps the icon at its own size inside the
                // fixed 60px cell instead of stretching it.
                this.add(Container(pokemonVisImage)).width(60f)
                pokeCount.incrementAndGet()
            } else if (ItemUIUtils.hasDataForItemName(tradeLogData.itemName)) {
                val itemVisImage = ItemUIUtils.getItemIcon(tradeLogData.itemName)
                this.add(Container(VisImage(itemVisImage))).width(60f)
                itemCount.addAndGet(tradeLogData.quantity);
            } else {
                // Entries without known icon data are counted as items
                this.add().width(60f)
                itemCount.addAndGet(tradeLogData.quantity)
            }
            this.add().width(10f)

            this.add(getLabel(tradeLogData.itemName, "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).also { it.setEllipsis(true) }).width(100f)
            this.add().width(10f)

            this.add(getLabel(tradeLogData.itemCost.toString(), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)).width(50f)
            this.add().width(10f)

            this.add(getLabel("x${tradeLogData.quantity}", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)).width(50f)
            this.add().width(10f)

            this.add(getLabel(sellerOrBuyer, "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)).width(50f)
        }
    }

    /**
     * Lays out a summary line as a 90px left-aligned header, a 60px gap and a 90px right-aligned
     * value, 240px in total.
     */
    private fun createRow(header: VisLabel, value: VisLabel): VisTable {
        return VisTable().apply {
            this.add(header).width(90f).left()
            this.add().width(60f)
            this.add(value).width(90f).right()
        }
    }

    /**
     * Opens the dropped-item pickup window when entries exist. Each row compares the dropper's and
     * the picker's addresses to choose its styling.
     */
    fun handle(message: PlayerDroppedItemPickupLogMessage) {
        if (message.droppedItemPickupLogDataListList.isNotEmpty()) {
            val mainGroup = FlowGroup(true, 5f).also {
                it.addActor(createDropLogHeaders())
                message.droppedItemPickupLogDataListList.forEach { droppedItemPickupLogData ->
                    val isIpSame = droppedItemPickupLogData.droppedByIpAddress == droppedItemPickupLogData.pickedByIpAddress
                    val isMacSame = droppedItemPickupLogData.droppedByMacAddress == droppedItemPickupLogData.pickedByMacAddress

                    var font = "assets/ui/font/tc_fonts/tc_default_small.ttf"
                    var color = Color.WHITE

                    // A MAC match is checked first, so a row where both MAC and IP match is red.
                    // Yellow means only the IP matched, and rows with neither stay white in the
                    // small font.
                    if (isMacSame) {
                        font = "assets/ui/font/tc_fonts/tc_default_12.ttf"
                        color = Color.RED
                    } else if (isIpSame) {
                        font = "assets/ui/font/tc_fonts/tc_default_12.ttf"
                        color = Color.YELLOW
                    }
                    it.addActor(createDropLogData(droppedItemPickupLogData, font, color))
                }
            }
            val scrollPane = getBasicScrollPane(mainGroup).also { it.setScrollingDisabled(false, false) }
            stage.addActor(PBOWindow(ClientModule.getMapMapManager()).apply {
                background = getNinePatch("tooltip_blue")
                center()
                addTitleInCenter(getLabel(bagLocaleService.get("drop_log_table"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD), mainGroup)
                add(scrollPane).height(500f).width(500f).expand().pad(20f).row()
                getImageButtonWithoutChecked("fancy_button_green").apply {
                    add(getLabel("Export", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
                    // The export listener receives the button and the whole drop log message.
                    addListener(PlayerDroppedItemPickupLogExportClickListener(this, message))
                }.also {
                    add(it)
                }
                applyStyleToNinePatchPopupWindow(this)
                closeOnEscape()
            })
            stage.keyboardFocus = stage.actors.peek()
            stage.scrollFocus = scrollPane
        } else {
            ClientModule.getClientNotificationService().showNotification("No Drop logs found for player.")
        }
    }

    /**
     * Five 100px headers from the bag locale service, matching the five cells of
     * `createDropLogData` in order.
     */
    private fun createDropLogHeaders(): VisTable {
        return VisTable().apply {
            // date
            this.add(getLabel(bagLocaleService.get("date"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply {
                setAlignment(1)
            }).width(100f)

            // droppedByUserName
            this.add(getLabel(bagLocaleService.get("dropped_by_user"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply {
                setAlignment(1)
                setEllipsis(true)
            }).width(100f)

            // itemName
            this.add(getLabel(bagLocaleService.get("item_name"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply {
                setAlignment(1)
                setEllipsis(true)
            }).width(100f)

            //pickedByUserName
            this.add(getLabel(bagLocaleService.get("picked_by_user"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply {
                setAlignment(1)
                setEllipsis(true)
            }).width(100f)

            // quantity
            this.add(getLabel(bagLocaleService.get("quantity"), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD).apply {
                setAlignment(1)
                setEllipsis(true)
            }).width(100f)
        }
    }

    /**
     * Each cell is 100px wide and centered; all cells except the date ellipsize long text to stay
     * in that width.
     */
    private fun createDropLogData(dropLogData: DroppedItemPickupLogData, font: String, color: Color): VisTable {
        return VisTable().apply {
            this.add(getLabel(dropLogData.date, font, color).apply { setAlignment(1) }).width(100f)
            this.add(getLabel(dropLogData.droppedByUsername, font, color).apply { setAlignment(1);setEllipsis(true) }).width(100f)
            this.add(getLabel(dropLogData.itemName, font, color).apply { setAlignment(1);setEllipsis(true) }).width(100f)
            this.add(getLabel(dropLogData.pickedByUsername, font, color).apply { setAlignment(1);setEllipsis(true) }).width(100f)
            this.add(getLabel(dropLogData.quantity.toString(), font, color).apply { setAlignment(1);setEllipsis(true) }).width(100f)
        }
    }

    /**
     * Used as the select box item type. The select box shows `toString`, so a crew with id 7 and
     * name "Abc" appears as "7: Abc", and being a data class gives the equality used for
     * deduplication.
     */
    internal data class CrewData(val name: String, val crewId: Long) {
        override fun toString(): String {
            return "$crewId: $name"
        }
    }

    /**
     * Builds a `PlayerDataDialog` from the stage and message and gives it keyboard focus.
     */
    fun handle(message: PlayerDataResponseMessage) {
        val dialog = PlayerDataDialog(stage, message)
        stage.keyboardFocus = dialog
    }

    /**
     * Locale services live in the companion object, so they are created once and shared by all
     * instances; each one loads the strings for one UI area, such as ranked, crew manager, trade
     * house or bag.
     */
    companion object {
        private val rankedLocaleService = LocaleService.of("ranked")
        private val crewLocaleService = LocaleService.of("crew_manager")
        private val tradeHouseLocalService = LocaleService.of("tradehouse")
        private val bagLocaleService = LocaleService.of("bag")
    }
}
