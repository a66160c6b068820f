/*
 * Builds a window that shows one player-data response message, split into five tabs. The
 * constructor builds the tab buttons and a fixed-size body area, adds the title, selects the
 * player-info tab and renders it. It then sizes and centres itself and adds itself to the stage.
 * Each tab button's listener sets currentTab and calls showCurrentTab, which clears
 * mainContentTable and rebuilds it from the message; nothing is kept between switches. The list
 * tabs share one layout: either an empty-state label or a vertically scrolling column of cards,
 * where each card is a two-column grid of localized label and value rows.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.widget.AutoScrollPane
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * A tabbed dialog for displaying player data including:
 * - Player Info
 * - Warnings
 * - Bans
 * - Mutes
 * - Captcha Logs
 */
class PlayerDataDialog(
    stage: Stage,
    private val message: NetworkProtocolV2.NetworkMessageV2.PlayerDataResponseMessage
) : PBOWindow() {

    /**
     * The states the body can show. showCurrentTab branches on these values, so a new constant
     * needs its own branch there plus a button and listener in createTabsTable.
     */
    enum class TabType {
        PLAYER_INFO,
        WARNINGS,
        BANS,
        MUTES,
        CAPTCHA
    }

    /**
     * The single body container that every show method fills. showCurrentTab clears it first, so
     * only one tab's content is ever present.
     */
    private val mainContentTable = VisTable()
    /**
     * Written only by the button listeners. It starts at PLAYER_INFO to match the button that init
     * checks.
     */
    private var currentTab: TabType = TabType.PLAYER_INFO
    /**
     * Holds all five tab buttons; createTabsTable limits it to one checked button, so checking one
     * unchecks the previous one.
     */
    private val tabsButtonGroup: ButtonGroup<TextButton> = ButtonGroup()

    /**
     * These are assigned in createTabsTable, which init calls before it reads playerInfoButton;
     * reading any of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var playerInfoButton: TextButton
    private lateinit var warningsButton: TextButton
    private lateinit var bansButton: TextButton
    private lateinit var mutesButton: TextButton
    private lateinit var captchaButton: TextButton

    /**
     * The order matters: the tabs must exist before the initial check, and the body must be filled
     * before pack so the measured heights used for setSize are real.
     */
    init {
        background = V2UI.getBackgroundForDialogsWithTint()

        // Create main layout
        val tabsTable = createTabsTable()
        val contentTable = VisTable()

        contentTable.add().height(12f).row()
        contentTable.add(tabsTable).expandY().top().row()
        contentTable.add().height(12f).row()
        mainContentTable.top()
        // The body is fixed at 780 by 450, so switching between short and long tabs never resizes
        // the window.
        contentTable.add(mainContentTable).width(780f).height(450f).expand().top().center()
        add(contentTable).pad(12f)

        padTop(12f)

        // Header
        val title = "${LocaleService.COMMON["player_data"]}: ${message.username}"
        val titleLabel = title.toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            16,
            V2UI.COLOR_HEADER
        )
        addCenteredTitleWithCloseButtonCommon(titleLabel, -8, 22)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

        closeDialogWhenClickedOutside()

        // Select initial tab
        playerInfoButton.isChecked = true
        showCurrentTab()

        // pack lays out the children so that titleTable.prefHeight and contentTable.prefHeight
        // below hold measured values.
        pack()

        // Manually set dimensions
        val dialogWidth = 860f
        val titleHeight = titleTable.prefHeight
        val padding = 12f
        // The content rows are 12, 104 (two 48 rows of buttons plus the 8 spacer), 12 and 450,
        // giving 578. The height is therefore 590 plus the title height, while the width stays
        // fixed whatever pack chose.
        val dialogHeight = contentTable.prefHeight + titleHeight + padding

        setSize(dialogWidth, dialogHeight)
        centerWindow()

        // The window adds itself to the stage, so constructing it is enough to show it.
        stage.addActor(this)
    }

    private fun createTabsTable(): VisTable {
        val table = VisTable()

        playerInfoButton = createTabButton("player_info")
        // Each list tab shows its count from the message; the player-info tab passes none, so it
        // gets the default of 0 and shows no count.
        warningsButton = createTabButton("warnings", message.warningsCount)
        bansButton = createTabButton("bans", message.bansCount)
        mutesButton = createTabButton("mutes", message.mutesCount)
        captchaButton = createTabButton("captcha", message.captchaLogsCount)

        tabsButtonGroup.setMaxCheckCount(1)
        tabsButtonGroup.add(playerInfoButton)
        tabsButtonGroup.add(warningsButton)
        tabsButtonGroup.add(bansButton)
        tabsButtonGroup.add(mutesButton)
        tabsButtonGroup.add(captchaButton)

        // The group also fires ChangeEvent on the button it unchecks. The isChecked guard skips
        // that event, so the body is rebuilt once per switch rather than twice.
        playerInfoButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                if (playerInfoButton.isChecked) {
                    currentTab = TabType.PLAYER_INFO
                    showCurrentTab()
                }
            }
        })

        warningsButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                if (warningsButton.isChecked) {
                    currentTab = TabType.WARNINGS
                    showCurrentTab()
                }
            }
        })

        bansButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                if (bansButton.isChecked) {
                    currentTab = TabType.BANS
                    showCurrentTab()
                }
            }
        })

        mutesButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                if (mutesButton.isChecked) {
                    currentTab = TabType.MUTES
                    showCurrentTab()
                }
            }
        })

        captchaButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                if (captchaButton.isChecked) {
                    currentTab = TabType.CAPTCHA
                    showCurrentTab()
                }
            }
        })

        // The first row holds four buttons, 4 × 160 plus 3 × 8 = 664 wide. The captcha button sits
        // alone on a second row after an 8-pixel spacer.
        table.add(playerInfoButton).width(160f).height(48f).padRight(8f)
        table.add(warningsButton).width(160f).height(48f).padRight(8f)
        table.add(bansButton).width(160f).height(48f).padRight(8f)
        table.add(mutesButton).width(160f).height(48f).row()
        table.add().height(8f).row()
        table.add(captchaButton).width(160f).height(48f).padRight(8f)

        return table
    }

    /**
     * With a count of 3 the label becomes the localized text followed by " (3)". A count of 0 or
     * below shows the localized text alone.
     */
    private fun createTabButton(labelKey: String, count: Int = 0): TextButton {
        val label = if (count > 0) {
            "${LocaleService.COMMON[labelKey]} ($count)"
        } else {
            LocaleService.COMMON[labelKey]
        }

        return V2UI.SquareTextButtonBuilder().apply {
            text = label
            fontSize = 12
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.INFO
            canBeChecked = true
            useUnderLineForChecked = false
        }.build()
    }

    /**
     * The body is cleared before dispatch because every show method appends to mainContentTable;
     * without the clear, tabs would stack up.
     */
    private fun showCurrentTab() {
        mainContentTable.clear()

        when (currentTab) {
            TabType.PLAYER_INFO -> showPlayerInfo()
            TabType.WARNINGS -> showModerationLogs("warnings", message.warningsList)
            TabType.BANS -> showModerationLogs("bans", message.bansList)
            TabType.MUTES -> showModerationLogs("mutes", message.mutesList)
            TabType.CAPTCHA -> showCaptchaLogs()
        }
    }

    /**
     * The status row is always shown. Every later row appears only when its has check is true, so
     * an unset optional field leaves no row rather than showing an empty value.
     */
    private fun showPlayerInfo() {
        val infoTable = VisTable()
        infoTable.add().height(12f).row()

        val info = message.playerInfo

        // Status
        val statusColor = if (info.isOnline) DialogColors.SUCCESS else DialogColors.TEXT_SECONDARY
        val statusText = if (info.isOnline) "Online" else "Offline"
        addInfoRow(infoTable, "status", statusText, statusColor)

        // Last Online
        if (info.hasLastOnline()) {
            addInfoRow(infoTable, "last_online", info.lastOnline, DialogColors.TEXT_PRIMARY)
        }

        // Account Created
        if (info.hasAccountCreated()) {
            addInfoRow(infoTable, "account_created", info.accountCreated, DialogColors.TEXT_PRIMARY)
        }

        // Last Login IP
        if (info.hasLastLoginIpHashed()) {
            addInfoRow(infoTable, "last_ip", info.lastLoginIpHashed, DialogColors.WARNING)
        }

        // Last Login MAC
        if (info.hasLastLoginMacHashed()) {
            addInfoRow(infoTable, "last_mac", info.lastLoginMacHashed, DialogColors.WARNING)
        }

        // Last Login Country
        if (info.hasLastLoginCountry()) {
            addInfoRow(infoTable, "country", info.lastLoginCountry, DialogColors.TEXT_PRIMARY)
        }

        // Horizontal scrolling is disabled because every row is built at 740 wide, inside the 760
        // pane.
        val scrollPane = AutoScrollPane(infoTable.top())
        scrollPane.setScrollingDisabled(true, false)
        mainContentTable.add(scrollPane).width(760f).height(430f)
    }

    /**
     * Each row is its own nested table, so the 200 label column and the 400 wrapping value column
     * line up across rows regardless of the outer table's columns.
     */
    private fun addInfoRow(table: VisTable, labelKey: String, value: String, valueColor: Color) {
        val row = VisTable()
        val labelText = LocaleService.COMMON[labelKey]
        val label = labelText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER)
        row.add(label).width(200f).left()

        val valueLabel = value.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, valueColor)
        valueLabel.setWrap(true)
        row.add(valueLabel).width(400f).left()

        table.add(row).width(740f).padBottom(8f).row()
    }

    /**
     * The empty text inserts the raw type key, for example "No bans found", rather than a
     * localized string. In both branches the wrapper gets the 760 by 430 cell, so the body size
     * does not depend on whether there are entries.
     */
    private fun showModerationLogs(type: String, logs: List<NetworkProtocolV2.NetworkMessageV2.ModerationLogEntry>) {
        val contentTable = VisTable()
        contentTable.top()

        if (logs.isEmpty()) {
            val emptyLabel = "No ${type} found".toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_SECONDARY
            )
            emptyLabel.setAlignment(Align.center)
            contentTable.add(emptyLabel).center().width(400f).pad(40f)
        } else {
            val scrollTable = VisTable()
            scrollTable.top()

            logs.forEach { log ->
                val logCard = createModerationLogCard(log)
                scrollTable.add(logCard).width(740f).padBottom(12f).row()
            }

            // Scroll bars stay visible instead of fading, so long lists show that they can be
            // scrolled.
            val scrollPane = V2UI.getScrollPane(scrollTable)
            scrollPane.setScrollingDisabled(true, false)
            scrollPane.setFadeScrollBars(false)

            contentTable.add(scrollPane).width(760f).height(430f)
        }

        mainContentTable.add(contentTable).width(760f).height(430f)
    }

    /**
     * The header spans both columns because the addCardRow rows below use two cells each. Date and
     * reason are always listed, while duration, channel and status appear only when the entry has
     * them.
     */
    private fun createModerationLogCard(log: NetworkProtocolV2.NetworkMessageV2.ModerationLogEntry): VisTable {
        val card = VisTable()
        card.pad(12f)

        // Action & moderator
        val actionText = "${log.action} by ${log.moderator}"
        val actionLabel = actionText.toPBOLabel("assets/ui/font/toxigenesis.ttf", 14, DialogColors.SECONDARY_HEADER)
        card.add(actionLabel).left().colspan(2).row()
        card.add().height(8f).row()

        addCardRow(card, "date", log.timestamp)
        addCardRow(card, "reason", log.reason)

        if (log.hasDuration()) {
            addCardRow(card, "duration", log.duration)
        }

        if (log.hasChannel()) {
            addCardRow(card, "channel", log.channel)
        }

        if (log.hasStatus()) {
            addCardRow(card, "status", log.status)
        }

        return card
    }

    /**
     * A passed log gets a SUCCESS-coloured "Captcha Passed" title, and a failed one an
     * ERROR-coloured "Captcha Failed" title. Date and attempts are always listed, and challenge is
     * appended only when present.
     */
    private fun showCaptchaLogs() {
        showGenericLogList("captcha_logs", message.captchaLogsList) { log ->
            val statusColor = if (log.passed) DialogColors.SUCCESS else DialogColors.ERROR
            val statusText = if (log.passed) "Passed" else "Failed"

            createSimpleLogCard(
                "Captcha ${statusText}",
                listOf(
                    "date" to log.timestamp,
                    "attempts" to log.attemptNumber.toString()
                ) + if (log.hasChallenge()) listOf("challenge" to log.challenge) else emptyList(),
                statusColor
            )
        }
    }

    /**
     * Lays out the same empty-state or scrolling-card structure as showModerationLogs, but leaves
     * building each card to cardBuilder, which runs once per element in list order.
     */
    private fun <T> showGenericLogList(type: String, logs: List<T>, cardBuilder: (T) -> VisTable) {
        val contentTable = VisTable()
        contentTable.top()

        if (logs.isEmpty()) {
            val emptyLabel = "No ${type} found".toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_SECONDARY
            )
            emptyLabel.setAlignment(Align.center)
            contentTable.add(emptyLabel).center().width(400f).pad(40f)
        } else {
            val scrollTable = VisTable()
            scrollTable.top()

            logs.forEach { log ->
                val logCard = cardBuilder(log)
                scrollTable.add(logCard).width(740f).padBottom(12f).row()
            }

            val scrollPane = V2UI.getScrollPane(scrollTable)
            scrollPane.setScrollingDisabled(true, false)
            scrollPane.setFadeScrollBars(false)

            contentTable.add(scrollPane).width(760f).height(430f)
        }

        mainContentTable.add(contentTable).width(760f).height(430f)
    }

    /**
     * Fields are rendered in list order, each pair as a localized key and its raw value. The title
     * colour defaults to the header colour unless the caller passes one.
     */
    private fun createSimpleLogCard(
        title: String,
        fields: List<Pair<String, String>>,
        titleColor: Color = DialogColors.SECONDARY_HEADER
    ): VisTable {
        val card = VisTable()
        card.pad(12f)

        val titleLabel = title.toPBOLabel("assets/ui/font/toxigenesis.ttf", 14, titleColor)
        card.add(titleLabel).left().colspan(2).row()
        card.add().height(8f).row()

        fields.forEach { (labelKey, value) ->
            addCardRow(card, labelKey, value)
        }

        return card
    }

    /**
     * Adds two cells to the caller's table and ends the row, so the card forms a 150 plus 460
     * grid. The value wraps within its 460 width instead of widening the card.
     */
    private fun addCardRow(table: VisTable, labelKey: String, value: String) {
        val labelText = LocaleService.COMMON[labelKey]
        val label = labelText.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)
        table.add(label).width(150f).left()

        val valueLabel = value.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_PRIMARY)
        valueLabel.setWrap(true)
        table.add(valueLabel).width(460f).left().row()
    }
}
